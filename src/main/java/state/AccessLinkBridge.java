package state;

/** The native Access Link registry (API version 3) as AccessLinkClient and its requests use it. */
public interface AccessLinkBridge {
    int apiVersion();

    long createRegistry();

    long restoreRegistry(String request);

    String snapshot(long handle, String request);

    String createLink(long handle, String request);

    String revokeLink(long handle, String request);

    String resume(long handle, String request);

    String exchange(long handle, String request);

    void destroy(long handle);
}
