/*
 * A Runnable that delegates to a NotifyTask and also carries its targets, notification types,
 * generation and listener. NotifyTask's queue mode reads these fields to report a rejected submit
 * without opening the wrapped task.
 */
package cast.extension;

public final class QueuedNotifyTask implements Runnable {

	public final SsdpNotifier owner;

	public final NotifyTask task;

	public final SessionDiagnostics targets;

	public final String notificationSubtype;

	public final String notificationType;

	public final long generation;

	public final SessionDiagnostics listener;

	public QueuedNotifyTask(
		SsdpNotifier owner,
		NotifyTask task,
		SessionDiagnostics targets,
		String notificationSubtype,
		String notificationType,
		long generation,
		SessionDiagnostics listener
	) {
		this.owner = owner;
		this.task = task;
		this.targets = targets;
		this.notificationSubtype = notificationSubtype;
		this.notificationType = notificationType;
		this.generation = generation;
		this.listener = listener;
	}

	@Override
	public void run() {
		// All work, including the generation check, happens inside the wrapped task.
		task.run();
	}
}
