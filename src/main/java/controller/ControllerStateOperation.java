package controller;

/** One controller-authority operation against a native handle, answering the native JSON response. */
public interface ControllerStateOperation {
    String execute(long handle);
}
