/*
 * Runs one SSDP notification batch, ssdp:alive or ssdp:byebye, in one of two modes. In mode 0 it
 * checks that the publisher's generation still matches its own. It then builds a NOTIFY for each
 * search target on each endpoint, sends them per endpoint through owner.logSink, and logs and
 * records a BatchSummary. In any other mode it runs under the owner's lock: it prunes finished
 * tasks, then either submits the QueuedNotifyTask held in tag to owner.notifyExecutor or records
 * why it was not sent. Every path reports to the listener through SsdpNotifier.recordNotify.
 */
package cast.extension;

import app.cast.CastLog;
import com.pelvilia.receiver.player.exolegacy.CastReceiverSupport;
import com.pelvilia.receiver.player.exolegacy.ReceiverConstants;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import rtp.h264.BatchSummary;
import options.SendOptions;

public final class NotifyTask implements Runnable {

	/**
	 * 0 sends the batch directly; any other value submits tag to the owner's executor.
	 */
	public final int mode;

	public final SsdpNotifier owner;

	/**
	 * The generation this batch was created for; it is compared with the publisher's or notifier's
	 * current generation before any work is done.
	 */
	public final long generation;

	public final SessionDiagnostics listener;

	public final SessionDiagnostics targets;

	public final String notificationSubtype;

	public final String notificationType;

	/**
	 * In mode 0 this is a String label passed to describeEvent; in any other mode it must be a
	 * QueuedNotifyTask.
	 */
	public final Object tag;

	public NotifyTask(
		SsdpNotifier owner,
		long generation,
		SessionDiagnostics listener,
		SessionDiagnostics targets,
		String notificationSubtype,
		String notificationType,
		Object tag,
		int mode
	) {
		this.mode = mode;
		this.owner = owner;
		this.generation = generation;
		this.listener = listener;
		this.targets = targets;
		this.notificationSubtype = notificationSubtype;
		this.notificationType = notificationType;
		this.tag = tag;
	}

	/**
	 * For each endpoint in targets.owner, one NOTIFY per identity is built and the whole list is
	 * sent in one call, repeated as owner.taskTimer sets. The per-endpoint counts are added into
	 * batch totals, and a single summary is logged and recorded at the end.
	 */
	private void sendNotifies() {
		CastReceiverSupport fallbackSink = owner.fallbackSink;
		// Without a fallback sink there is no publisher to compare against, so the generation
		// check is skipped and the batch is sent.
		if (fallbackSink != null) {
			SsdpPublisher publisher = (SsdpPublisher) fallbackSink.delegate;
			long currentGeneration;
			// The publisher's generation is read under its monitor so that a recent change is
			// seen.
			synchronized (publisher) {
				currentGeneration = publisher.generation;
			}
			// A newer publisher generation makes this batch obsolete.
			if (currentGeneration != generation) {
				SsdpNotifier.recordNotify(listener, SsdpNotifier.createNotifyEvent(targets, notificationSubtype, notificationType, generation, "stale-generation"));
				CastLog castLog = owner.clock;
				String event = "ssdp:byebye".equals(notificationSubtype) ? "byebye-skipped" : "alive-skipped";
				String description = SsdpNotifier.describeEvent(targets, notificationSubtype, notificationType, generation, (String) tag);
				StringBuilder message = new StringBuilder();
				message.append(description);
				message.append(" workerThread=");
				message.append(Thread.currentThread().getName());
				message.append(" skipReason=stale-generation");
				castLog.debug("dlna-ssdp", event, message.toString());
				return;
			}
		}
		SessionDiagnostics notifyListener = listener;
		SessionDiagnostics targets = this.targets;
		long generation = this.generation;
		long startMs = System.currentTimeMillis();
		// A null targets means no endpoints, so the loop ends at once and records a summary with
		// zero endpoints.
		List endpoints = targets == null ? Collections.emptyList() : (List) targets.owner;
		Iterator iterator = endpoints.iterator();
		int attempts = 0;
		String lastError = "";
		int successes = 0;
		int failures = 0;
		int skipped = 0;
		while (true) {
			if (!iterator.hasNext()) {
				CastLog clock = owner.clock;
				String state;
				if (targets == null) {
					state = "";
				} else {
					state = (String) targets.state;
				}
				BatchSummary summary = new BatchSummary(
					notificationSubtype,
					notificationType,
					generation,
					state,
					endpoints.size(),
					attempts,
					successes,
					failures,
					skipped,
					System.currentTimeMillis() - startMs,
					lastError
				);
				String description = SsdpNotifier.describeEvent(
					targets,
					notificationSubtype,
					notificationType,
					generation,
					(String) tag
				);
				StringBuilder message = new StringBuilder(description);
				message.append(" workerThread=");
				message.append(Thread.currentThread().getName());
				message.append(" endpoints=");
				message.append(summary.endpoints);
				message.append(" attempts=");
				message.append(summary.attempts);
				message.append(" success=");
				message.append(summary.successes);
				message.append(" failure=");
				message.append(summary.failures);
				message.append(" skipped=");
				message.append(summary.skipped);
				message.append(" durationMs=");
				message.append(summary.durationMs);
				message.append(" lastError=");
				ReceiverConstants.appendAndLog(message, summary.lastError, clock, "dlna-ssdp", "notify-batch");
				SsdpNotifier.recordNotify(notifyListener, summary);
				return;
			}
			DeviceEndpoint endpoint = (DeviceEndpoint) iterator.next();
			LocalInterface localInterface = endpoint.endpoint;
			ArrayList messages = new ArrayList();
			// Every endpoint gets one message per identity from searchTargets(). With three
			// identities and two endpoints, six NOTIFYs are built.
			Iterator identities = SessionDiagnostics.searchTargets().iterator();
			StringBuilder notify;
			String descriptionUrl = endpoint.descriptionUrl;
			while (true) {
				if (!identities.hasNext()) {
					SendOptions sendOptions = owner.taskTimer;
					int burstCount = sendOptions.repeatCount;
					int burstIntervalMs = sendOptions.repeatDelayMs;
					FetchResult result = owner.logSink.sendSsdpSearch(
						localInterface,
						messages,
						notificationSubtype,
						notificationType,
						burstCount,
						burstIntervalMs
					);
					// The result's statusCode, sizeOrCount and errorCount are read as attempt,
					// success and failure counts.
					attempts += result.statusCode;
					successes += result.sizeOrCount;
					failures += result.errorCount;
					String body = result.body;
					// A fromCache result is a skipped send: it counts one skip, and its body, the
					// skip reason, becomes lastError. A result that is neither skipped nor usable
					// adds one failure only when it reported none, so a failed endpoint counts at
					// least one failure.
					if (result.fromCache) {
						skipped++;
						lastError = body;
					} else if (!result.isUsable()) {
						if (result.errorCount == 0) {
							failures++;
						}
						StringBuilder sb = new StringBuilder();
						sb.append(result.exceptionName());
						sb.append(": ");
						sb.append(result.exceptionMessage());
						lastError = sb.toString();
					}
					notify = new StringBuilder();
					notify.append(SsdpNotifier.describeEvent(targets, notificationSubtype, notificationType, generation, (String) tag));
					notify.append(" workerThread=");
					notify.append(Thread.currentThread().getName());
					notify.append(" interface=");
					notify.append(endpoint.deviceName);
					notify.append(" address=");
					notify.append(endpoint.hostAddress);
					notify.append(" location=");
					notify.append(descriptionUrl);
					notify.append(" sendAttempts=");
					notify.append(result.statusCode);
					notify.append(" sendSuccess=");
					notify.append(result.sizeOrCount);
					notify.append(" sendFailure=");
					notify.append(result.errorCount);
					notify.append(" durationMs=");
					notify.append(result.elapsedMs);
					String endpointMessage = notify.toString();
					if (result.fromCache) {
						String skippedEvent = "ssdp:byebye".equals(notificationSubtype) ? "byebye-skipped" : "alive-skipped";
						StringBuilder sb2 = new StringBuilder(endpointMessage);
						sb2.append(" skipReason=");
						sb2.append(body);
						owner.clock.debug("dlna-ssdp", skippedEvent, sb2.toString());
					} else if (result.isUsable()) {
						String burstEvent = "ssdp:byebye".equals(notificationSubtype) ? "byebye-burst" : "alive-burst";
						owner.clock.debug("dlna-ssdp", burstEvent, endpointMessage);
					} else {
						String failedEvent = "ssdp:byebye".equals(notificationSubtype) ? "byebye-failed" : "alive-failed";
						StringBuilder sb3 = new StringBuilder(endpointMessage);
						sb3.append(" exceptionClass=");
						sb3.append(result.exceptionName());
						sb3.append(" message=");
						sb3.append(result.exceptionMessage());
						owner.clock.warn("dlna-ssdp", failedEvent, sb3.toString());
					}
					// Leaves the message loop and continues with the next endpoint.
					break;
				}
				DeviceIdentity identity = (DeviceIdentity) identities.next();
				StringBuilder builder = new StringBuilder();
				// The standard SSDP multicast group and port. Only ssdp:alive carries
				// CACHE-CONTROL (1800 s), LOCATION and SERVER; a byebye carries only NT, NTS and
				// USN.
				builder.append("NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\n");
				if ("ssdp:alive".equals(notificationSubtype)) {
					builder.append("CACHE-CONTROL: max-age=");
					builder.append(1800);
					builder.append("\r\nLOCATION: ");
					builder.append(descriptionUrl);
					builder.append("\r\nSERVER: ");
					builder.append("Android/4.4 UPnP/1.0 PelviLia/0.1");
					builder.append("\r\n");
				}
				builder.append("NT: ");
				builder.append(identity.uuidOrDefault(endpoint.usn));
				builder.append("\r\nNTS: ");
				builder.append(notificationSubtype);
				builder.append("\r\nUSN: ");
				builder.append(identity.toUsn(endpoint.usn));
				builder.append("\r\n");
				// The blank line ends the header block; a NOTIFY has no body.
				builder.append("\r\n");
				messages.add(builder.toString());
			}
		}
	}

	@Override
	public void run() {
		// Mode 0 sends on the calling thread. Any other mode only decides whether to hand tag to
		// the worker pool.
		switch (mode) {
			case 0: {
				sendNotifies();
				return;
			}
			default: {
				SsdpNotifier ssdpNotifier = owner;
				// Pruning, the generation check and the submit happen as one step with respect to
				// any other code that locks the owner.
				synchronized (ssdpNotifier) {
					owner.pruneFinishedTasks();
					SsdpNotifier notifier = owner;
					long currentGeneration = notifier.activeGeneration;
					long generation = this.generation;
					// If the active generation has moved on, this queued batch is superseded: it
					// is counted in droppedTaskCount and reported, not sent.
					if (currentGeneration != generation) {
						notifier.droppedTaskCount += 1L;
						SsdpNotifier.recordNotify(listener, SsdpNotifier.createNotifyEvent(targets, notificationSubtype, notificationType, generation, "superseded-generation"));
					} else {
						QueuedNotifyTask task = (QueuedNotifyTask) tag;
						try {
							notifier.notifyExecutor.execute(task);
						} catch (RejectedExecutionException e) {
							notifier.rejectedTaskCount += 1L;
							BatchSummary summary = SsdpNotifier.createNotifyEvent(task.targets, task.notificationSubtype, task.notificationType, task.generation, "worker-capacity");
							SsdpNotifier.recordNotify(task.listener, summary);
						}
					}
				}
				return;
			}
		}
	}
}
