/*
 * Runs SSDP notify work on two single-thread daemon executors: one with an eight-slot queue for
 * immediate tasks, and one scheduler for delayed tasks whose futures are kept in delayedFutures.
 * Both use AbortPolicy, which throws RejectedExecutionException on rejection. setGeneration
 * discards everything queued or scheduled for an older generation and reports each dropped queued
 * notify through recordNotify. recordNotify updates the publisher's discovery health and releases
 * any waiting ReadyGate. statsJson exposes the queue sizes, the active generation and the drop and
 * reject counters.
 */
package cast.extension;

import app.cast.CastLog;
import app.cast.DaemonThreadFactory;
import com.pelvilia.receiver.player.exolegacy.CastReceiverSupport;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import rtp.h264.BatchSummary;
import options.SendOptions;

public final class SsdpNotifier {
    public final ThreadPoolExecutor notifyExecutor;
    public final ScheduledThreadPoolExecutor delayedExecutor;
    public final ArrayList<ScheduledFuture<?>> delayedFutures = new ArrayList<>();
    public final CastReceiverSupport logSink;
    public final CastLog clock;
    public final CastReceiverSupport fallbackSink;
    public final SendOptions taskTimer;
    /**
     * Long.MIN_VALUE means no generation has been set yet.
     */
    public long activeGeneration = Long.MIN_VALUE;
    public long droppedTaskCount;
    public long rejectedTaskCount;
    public SsdpNotifier(CastReceiverSupport logSink, CastLog clock, CastReceiverSupport fallbackSink, SendOptions taskTimer) {
        this.notifyExecutor = new ThreadPoolExecutor(
                1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(8),
                new DaemonThreadFactory(4, "cast-ssdp-notify"), new ThreadPoolExecutor.AbortPolicy());
        this.delayedExecutor = new ScheduledThreadPoolExecutor(
                1, new DaemonThreadFactory(4, "cast-ssdp-notify-delay"), new ThreadPoolExecutor.AbortPolicy());
        this.logSink = logSink;
        this.clock = clock;
        this.fallbackSink = fallbackSink;
        this.taskTimer = taskTimer;
    }

    public static String describeEvent(SessionDiagnostics activeInterfaces,
            String notificationSubtype, String reason, long generation, String thread) {
        // A null or blank reason becomes unknown, and inner spaces become dashes; for example "
        // link up " becomes link-up.
        String safeReason = reason != null && reason.trim().length() != 0
                ? reason.trim().replace(' ', '-') : "unknown";
        String signature = activeInterfaces == null ? "" : (String) activeInterfaces.state;
        return "reason=" + safeReason + " subtype=" + notificationSubtype
                + " generation=" + generation + " signature=" + (signature == null ? "" : signature)
                + " callerThread=" + (thread == null ? "" : thread);
    }

    public static BatchSummary createNotifyEvent(SessionDiagnostics endpoints, String subtype, String type,
            long generation, String reason) {
        // endpoints.owner must be a List and endpoints.state a String; null endpoints give a count
        // of 0 and an empty signature.
        int count = endpoints == null ? 0 : ((List<?>) endpoints.owner).size();
        return new BatchSummary(subtype, type, generation,
                endpoints == null ? "" : (String) endpoints.state, count, 0, 0, 0, count, 0L, reason);
    }

    public static void recordNotify(SessionDiagnostics listener, BatchSummary summary) {
        DiscoveryStatus2 health = ((SsdpPublisher) listener.state).sentLog;
        String nts = summary.notificationType;
        String event = summary.notificationType + ":" + summary.notificationSubtype;
        synchronized (health) {
            health.lastEvent = event == null ? "" : event;
            // The health generation only moves forward, and an empty signature never overwrites a
            // stored one.
            health.generation = Math.max(health.generation, summary.generation);
            if (summary.signature.length() > 0) {
                health.signature = summary.signature;
            }
            // Alive and byebye timestamps update on every attempt, but their success counters
            // update only on success.
            if ("ssdp:alive".equals(nts)) {
                health.lastAliveAtMs = System.currentTimeMillis();
                if (summary.isSuccess()) {
                    health.aliveSuccessCount++;
                }
            } else if ("ssdp:byebye".equals(nts)) {
                health.lastByebyeAtMs = System.currentTimeMillis();
                if (summary.isSuccess()) {
                    health.byebyeSuccessCount++;
                }
            }
            // Failures take precedence over skips for lastError; a summary with neither clears it.
            if (summary.failures > 0) {
                health.failureCount++;
                health.lastError = summary.errorText;
            } else if (summary.skipped > 0) {
                health.skippedCount++;
                health.lastError = summary.errorText;
            } else {
                health.lastError = "";
            }
        }
        ReadyGate gate = (ReadyGate) listener.owner;
        if (gate != null) {
            // ready is written before countDown, so a thread released from the latch sees the
            // result.
            gate.ready = summary.isSuccess();
            gate.latch.countDown();
        }
    }

    // Switching generations drops all delayed and queued tasks of the previous one.
    public void setGeneration(long newGeneration) {
        if (activeGeneration == newGeneration) {
            return;
        }
        // The first call only records the generation and drops nothing.
        if (activeGeneration != Long.MIN_VALUE) {
            droppedTaskCount += cancelPendingTasks();
            // The queue is copied before clearing so the removed tasks can still be reported;
            // cancelled delayed tasks and cleared queued tasks both add to droppedTaskCount.
            ArrayList<Runnable> pendingTasks = new ArrayList<>(notifyExecutor.getQueue());
            notifyExecutor.getQueue().clear();
            droppedTaskCount += pendingTasks.size();
            for (Runnable rawTask : pendingTasks) {
                // Only QueuedNotifyTask entries get a superseded-generation summary, which also
                // releases their ready gates.
                if (rawTask instanceof QueuedNotifyTask) {
                    QueuedNotifyTask task = (QueuedNotifyTask) rawTask;
                    BatchSummary summary = createNotifyEvent(task.targets, task.notificationSubtype,
                            task.notificationType, task.generation, "superseded-generation");
                    recordNotify(task.listener, summary);
                }
            }
        }
        activeGeneration = newGeneration;
    }

    public int cancelPendingTasks() {
        int cancelled = 0;
        for (ScheduledFuture<?> future : delayedFutures) {
            // cancel(false) does not interrupt a running task, and only tasks actually cancelled
            // here are counted.
            if (!future.isDone() && future.cancel(false)) {
                cancelled++;
            }
        }
        delayedFutures.clear();
        // purge removes the cancelled tasks from the scheduler's queue right away.
        delayedExecutor.purge();
        return cancelled;
    }

    public void pruneFinishedTasks() {
        // Walking backwards keeps the indexes of unvisited entries valid after each removal.
        for (int i = delayedFutures.size() - 1; i >= 0; i--) {
            if (delayedFutures.get(i).isDone() || delayedFutures.get(i).isCancelled()) {
                delayedFutures.remove(i);
            }
        }
    }

    public synchronized int delayedTaskCount() {
        pruneFinishedTasks();
        return delayedFutures.size();
    }

    public synchronized String statsJson() {
        // Both capacities are reported as 8, and an unset generation is shown as 0.
        return "{\"queuedTaskCount\":" + notifyExecutor.getQueue().size()
                + ",\"queueCapacity\":8"
                + ",\"delayedTaskCount\":" + delayedTaskCount()
                + ",\"delayedTaskCapacity\":8"
                + ",\"activeGeneration\":" + (activeGeneration == Long.MIN_VALUE ? 0 : activeGeneration)
                + ",\"droppedTaskCount\":" + droppedTaskCount
                + ",\"rejectedTaskCount\":" + rejectedTaskCount + "}";
    }

    public synchronized void shutdownNow() {
        cancelPendingTasks();
        // The delayed executor is stopped with interruption, while the notify executor stops
        // accepting work but still runs what is already queued.
        delayedExecutor.shutdownNow();
        notifyExecutor.shutdown();
    }
}
