package com.pelvilia.receiver.logging;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.cast.CastLog;
import app.log.LogEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CastLoggingTest {

    @Test
    public void theFirstLogInstallsTheSinkAndPersistentLinesReachItsBuffer() {
        String marker = "marker-" + System.nanoTime();
        CastLog.instance.warn("test", "install", "before");
        assertSame(CastLogging.logTarget, CastLog.backend);

        CastLog.backend.applyConfig(false, CastLog.filter, true, 2000);
        CastLog.instance.warn("test", "sink", marker);
        assertTrue(CastLog.backend.flush());
        boolean found = false;
        synchronized (CastLogging.sink) {
            for (LogEntry entry : CastLogging.sink.entries) found |= entry.message.contains(marker);
        }
        assertTrue(found);
        CastLog.backend.applyConfig(false, CastLog.filter, false, 2000);
    }
}
