/*
 * Finishes an exit-confirmation batch once the user answers. Under the queue lock it first checks
 * that the queue is still waiting on this exact batch and that the sink, identity and navigation
 * generation are unchanged. Accepted answers commit through the page listener outside the lock,
 * and the receipt is then recorded under the lock again. createConnection reuses the same three
 * fields with different types.
 */
package app.system;

import android.content.Context;

import java.io.IOException;

import app.cache.net.SessionHandle;
import app.playback.TimedSink;
import com.pelvilia.receiver.airplay.MdnsInterface;

public final class DispatchConfirmation {
    public final Object queue;
    public final Object command;
    public final Object sink;

    public DispatchConfirmation(Object queue, Object command, Object sink) {
        super();
        this.queue = queue;
        this.command = command;
        this.sink = sink;
    }

    public void complete(boolean accepted) {
        NavigationQueue queue = (NavigationQueue)this.queue;
        CommandBatch batch = (CommandBatch)this.command;
        TimedSink sink = (TimedSink)this.sink;
        synchronized(queue) {
            // A second answer, or one arriving after close or after a newer confirmation, finds a
            // different or null awaitingConfirm and is ignored.
            if(queue.awaitingConfirm != batch) {
                return;
            }

            queue.awaitingConfirm = null;
            if(queue.closed || queue.sink != sink || !queue.identityChecker.isReady() || batch.command.timestamp != queue.navGeneration) {
                queue.completeEntry(batch, "stale", "staleIdentity");
                return;
            }

            if(!accepted) {
                queue.completeEntry(batch, "boundary", "userCancelled");
                return;
            }

        }

        // The commit runs outside the lock, so other threads can use the queue while the page call
        // is in progress.
        boolean committed;
        try {
            WebPageSession page = (WebPageSession)sink.target;
            if(page.isActive()) {
                SessionHandle listener = page.listener;
                committed = listener != null && listener.commit(sink.timeOffset);
            }
            else {
                committed = false;
            }
        }
        catch(RuntimeException exception) {
            synchronized(queue) {
                queue.completeEntry(batch, "failed", "engineUnavailable");
            }

            return;
        }

        synchronized(queue) {
            // A successful commit is reported as stopped with an empty reason; a false commit or
            // an inactive page is reported as stale with staleIdentity.
            queue.completeEntry(batch, committed ? "stopped" : "stale", (committed ? "" : "staleIdentity"));
        }
    }

    public MdnsInterface createConnection() throws IOException {
        return new MdnsInterface(((Context)this.queue), ((byte[])this.command), ((String)this.sink));
    }
}
