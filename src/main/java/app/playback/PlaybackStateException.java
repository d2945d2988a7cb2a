package app.playback;

public final class PlaybackStateException extends IllegalStateException {

	public final String message;

	/**
	 * Keeps the message in a field so that onFailure can report it as lastFailure.
	 */
	public PlaybackStateException(final String message) {
		super(message);
		this.message = message;
	}
}
