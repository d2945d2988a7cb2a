package app.playback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimeStretchProcessorTest {

    /** One second of a 440 Hz stereo tone at 48 kHz, pushed in 480-frame chunks. */
    private static int stretch(TimeStretchProcessor processor, float speed, short[] firstOut) {
        processor.start();
        processor.setSpeed(speed);
        short[] chunk = new short[480 * 2];
        short[] out = new short[48000 * 2];
        int produced = 0;
        for (int frame = 0; frame < 48000; frame += 480) {
            for (int i = 0; i < 480; i++) {
                short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * (frame + i) / 48000.0));
                chunk[2 * i] = value;
                chunk[2 * i + 1] = value;
            }
            processor.writeSamples(chunk, 480);
            int read;
            while ((read = processor.readSamples(out, 4800)) > 0) {
                if (produced == 0 && firstOut != null) {
                    System.arraycopy(out, 0, firstOut, 0, firstOut.length);
                }
                produced += read;
            }
        }
        return produced;
    }

    @Test
    public void doubleSpeedHalvesTheFramesAndNormalSpeedPassesThrough() {
        TimeStretchProcessor processor = new TimeStretchProcessor(2);
        int fast = stretch(processor, 2.0f, null);
        // Whole pitch chunks are consumed, so up to one chunk of input may still be held back.
        assertTrue("fast=" + fast, fast > 24000 - 1476 && fast <= 24000 + 1476);

        short[] firstOut = new short[480 * 2];
        int normal = stretch(processor, 1.0f, firstOut);
        assertEquals(48000, normal);
        short[] expected = new short[480 * 2];
        for (int i = 0; i < 480; i++) {
            short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 48000.0));
            expected[2 * i] = value;
            expected[2 * i + 1] = value;
        }
        assertArrayEquals(expected, firstOut);
    }
}
