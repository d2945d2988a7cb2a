package auth;

/**
 * The credentials an RTSP URI carries in its user info ("user:password@host"), which the RTSP client
 * answers an authentication challenge with.
 */
public final class Authenticator {
    public final String username;
    public final String password;

    public Authenticator(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
