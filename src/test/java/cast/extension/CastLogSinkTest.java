package cast.extension;

import static org.junit.Assert.assertEquals;

import app.cast.CastLog;
import app.log.LogBuffer;
import app.log.LogEntry;
import app.options.CastOptions;
import com.pelvilia.receiver.logging.CastLogging;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Logging sinks: the program's log reaches the persistent sink (what the debug page reads), where
 * repeats of one debug line that differ only in request id or timings are folded into one entry,
 * while warnings stay separate.
 */
public class CastLogSinkTest {

    @Test
    public void repeatedDebugLinesFoldInThePersistentSinkAndWarningsStaySeparate() throws Exception {
        CastLog.install(CastLogging.logTarget, CastLogging.sink);
        CastLogging.logTarget.applyConfig(false, CastOptions.defaults(), true, 500);
        CastLog log = new CastLog(true);
        log.debug("sink-test", "request", "requestId=41 durationMs=12");
        log.debug("sink-test", "request", "requestId=42 durationMs=17");
        log.warn("sink-test", "slow", "requestId=43");
        log.warn("sink-test", "slow", "requestId=44");

        List<LogEntry> mine = new ArrayList<>();
        for (long deadline = System.currentTimeMillis() + 5000L; System.currentTimeMillis() < deadline; Thread.sleep(20L)) {
            mine = entries(CastLogging.sink);
            if (mine.size() >= 3) break;
        }
        assertEquals(3, mine.size());
        assertEquals("the two debug lines are one entry", 2, mine.get(0).repeatCount);
        assertEquals(1, mine.get(1).repeatCount);
        assertEquals(1, mine.get(2).repeatCount);
    }

    private static List<LogEntry> entries(LogBuffer buffer) {
        List<LogEntry> mine = new ArrayList<>();
        synchronized (buffer) {
            for (LogEntry entry : buffer.entries) {
                if (entry.message.contains("sink-test")) mine.add(entry);
            }
        }
        return mine;
    }
}
