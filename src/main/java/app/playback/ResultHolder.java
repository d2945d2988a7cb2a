package app.playback;

/** The result of a finished step, such as the file an update download wrote. */
public final class ResultHolder {

    public final Object value;

    public ResultHolder(Object value) {
        this.value = value;
    }
}
