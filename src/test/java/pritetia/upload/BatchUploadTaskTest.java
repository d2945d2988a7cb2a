package pritetia.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;

import app.access.SessionInfo;

import com.pelvilia.receiver.player.exolegacy.CastReceiverSupport;

import dev.pritetia.EncryptedEventBatch;
import dev.pritetia.Identity;
import dev.pritetia.Source;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BatchUploadTaskTest {

    private static EventEnvelope event(Source source, String id) {
        return new EventEnvelope("1", id, "2026-01-01T00:00:00Z", "2026-01-01T00:00:00Z", source,
                new Identity("anon", "device", null), new SessionInfo(1L, "s1", "2026-01-01T00:00:00Z"),
                "playback", "start", Collections.emptyMap(), "operational");
    }

    @Test
    public void aFailedUploadIsRetriedWithTheSameBatchAndASentOneMakesRoomForNewEvents() {
        Source source = new Source("app", "receiver", "sdk", "1", "test", "android", "1.0");
        ArrayDeque<EventEnvelope> queue = new ArrayDeque<>();
        queue.add(event(source, "e1"));
        List<EncryptedEventBatch> sent = new ArrayList<>();
        boolean[] failNext = {true};
        BatchUploader uploader = batch -> {
            sent.add(batch);
            if (failNext[0]) {
                failNext[0] = false;
                throw new java.io.IOException("offline");
            }
        };
        GeometryInfo owner = new GeometryInfo(new CastReceiverSupport((Object) queue),
                new GeometryInfo.Config(source, new EncryptionKey("k1", new byte[32]), uploader));

        new BatchUploadTask(owner).call();
        new BatchUploadTask(owner).call();
        assertEquals(2, sent.size());
        assertEquals(sent.get(0).batchId, sent.get(1).batchId);

        queue.add(event(source, "e2"));
        new BatchUploadTask(owner).call();
        assertEquals(3, sent.size());
        assertNotEquals(sent.get(1).batchId, sent.get(2).batchId);
        assertEquals(0, queue.size());
    }
}
