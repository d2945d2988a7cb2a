package app.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Projection invites: one live request, later senders wait for confirmation, a closed receiver refuses. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ProjectionSessionTest {

    private static ReceiverEndpoint invite(String requestId) {
        return new ReceiverEndpoint(requestId, "phone-" + requestId, "Phone", "video", "Title", "", "video", 8000L);
    }

    @Test
    public void aSecondSenderWaitsForConfirmationWhileTheFirstIsLive() {
        ProjectionSession projections = new ProjectionSession();
        ReceiverReadiness ready = ReceiverReadiness.readyForeground();

        RequestRecord first = projections.startProjection(invite("r1"), ready, null, null, null);
        assertEquals(RequestState.ACCEPTED_PREPARING_UI, first.state);

        RequestRecord second = projections.startProjection(invite("r2"), ready, null, null, null);
        assertEquals(RequestState.WAITING_PREEMPT_CONFIRM, second.state);
        assertSame(second, projections.startProjection(invite("r2"), ready, null, null, null));
        assertEquals("r1", projections.getCurrentRequest().deviceId);
    }

    @Test
    public void aReceiverThatIsNotOpenRefusesTheInvite() {
        ProjectionSession projections = new ProjectionSession();
        RequestRecord refused = projections.startProjection(invite("r1"), ReceiverReadiness.create(), null, null, null);
        assertEquals(RequestState.REJECTED_NOT_READY, refused.state);
    }
}
