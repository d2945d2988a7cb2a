/*
 * Polls a projection session every 100 ms for up to 5 s until the record for an external id is
 * ready to receive or terminal, and reports the outcome together with the last record seen.
 */
package cast.extension;

import app.cast.ProjectionSession;
import app.cast.RequestRecord;
import app.cast.RequestState;
import app.player.ui.PlaybackControlHolder;

public final class PollUntilReady {
    public static final ControlService SENTINEL = new ControlService(11);

    public final PlaybackControlHolder awaitReady(ProjectionSession session, String externalId) {
        if (session == null || externalId == null || externalId.length() == 0) {
            // Result codes in this method: 1 ready, 2 terminal or bad input, 3 deadline reached, 4
            // interrupted.
            return new PlaybackControlHolder(2, (Object) null);
        }
        long poll = 100L;
        long timeout = 5000L;
        long now = System.currentTimeMillis();
        long budget = Math.max(0L, timeout);
        // The deadline saturates at Long.MAX_VALUE instead of overflowing.
        long deadline = Long.MAX_VALUE;
        if (!(now > Long.MAX_VALUE - budget)) {
            deadline = now + budget;
        }
        RequestRecord last = null;
        while (System.currentTimeMillis() < deadline) {
            // The sleep comes before each poll, so the first check happens after about 100 ms.
            try { Thread.sleep(Math.max(0L, Math.max(1L, poll))); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return new PlaybackControlHolder(4, last); }
            last = session.stateFor(externalId);
            // A null record does not end the loop; polling continues until the deadline.
            if (last != null && last.state == RequestState.READY_TO_RECEIVE) {
                return new PlaybackControlHolder(1, last);
            }
            if (last != null && last.isTerminal()) {
                return new PlaybackControlHolder(2, last);
            }
        }
        return new PlaybackControlHolder(3, last);
    }
}
