package app.cast.dispatch;

/**
 * The host a media-session batch is dispatched to (EncryptedPayload kind 9 holds it with a copy
 * of the sessions). Its callers only hold it, so it declares no members.
 */
public interface DispatchHost {
}
