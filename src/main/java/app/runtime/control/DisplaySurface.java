package app.runtime.control;

/**
 * A display surface a named payload is bound to (EncryptedPayload kind 5 holds one with its
 * trimmed name). Its callers only hold it, so it declares no members.
 */
public interface DisplaySurface {
}
