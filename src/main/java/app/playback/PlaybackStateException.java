package app.playback;

public final class PlaybackStateException extends IllegalStateException {

	public final String message;
	/** Whether the failure may be recovered from. */
	public boolean recoverable = true;
	/** The state report attached by the device loop. */
	public ImageDiskCache report;

	/**
	 * Keeps the message in a field so that onFailure can report it as lastFailure.
	 */
	public PlaybackStateException(final String message) {
		super(message);
		this.message = message;
	}
}
