package app.cache.net;

/**
 * One AirPlay URL-playback command for the external video worker: 1 play a URL from a start
 * fraction, 2 set the rate, 3 seek to seconds, 4 stop, 5 show a photo; with the sender's request
 * id, the command's value and the URL.
 */
public final class LoadOptions {
    public final int command;
    public final long id;
    public final double value;
    public final String url;

    public LoadOptions(int command, long id, double value, String url) {
        this.command = command;
        this.id = id;
        this.value = value;
        this.url = url == null ? "" : url;
    }
}
