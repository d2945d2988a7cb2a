package controller;

/**
 * The native controller-authority API (version 1). Its callers reach the operations through the
 * JNI implementation itself, so the type only marks what a ControllerAuthorityClient holds.
 */
public interface ControllerAuthorityNativeApi {
}
