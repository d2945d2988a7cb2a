/*
 * A Runnable whose run does nothing, for places that require a task.
 */
package cast.extension;

public final class NoOpTask implements Runnable {

	public NoOpTask() {}

	@Override
	public void run() {}
}
