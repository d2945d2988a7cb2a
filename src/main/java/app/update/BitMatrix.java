package app.update;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.io.InputStream;

import app.capability.DecoderInfo;

/**
 * Kind 0: a square of QR modules; modules holds the dark/light value, reserved the function
 * patterns that data placement and masking skip. Kind 1: an opened image stream and its MIME
 * type. Kind 2: the device's video decoders (avcDecoder, hevcDecoder), probed once. Kind 3: the
 * home screen waiting for a manual republish. Kind 4: an image-interaction link (engine,
 * sessionQueue). Kind 5: the legal dialogs (controller, factory).
 * Kind 6: a pair with a flag (entry/document, endpoint/state).
 */
public final class BitMatrix implements app.capability.PlaybackPosition {
    public final int kind;
    public Object modules;
    public Object reserved;
    public Object stream;
    public Object contentType;
    public Object avcDecoder;
    public Object hevcDecoder;

    public Object activity;
    public Object taskQueue;
    public Object engine;
    public Object sessionQueue;
    public Object controller;
    public Object factory;
    public Object entry;
    public Object document;
    public Object endpoint;
    public Object state;
    public boolean flag;

    private static BitMatrix detected;

    /** Kind 3: the answer to a manual republish from the settings menu, delivered on the listener's queue. */
    public BitMatrix(RepublishListener listener, app.queue.TaskQueue queue) {
        this.kind = 3;
        this.activity = listener;
        this.taskQueue = queue;
    }

    /** Kind 3: hands the outcome to the listener on its queue. */
    public void onRepublished(final boolean published) {
        final RepublishListener listener = (RepublishListener) activity;
        ((app.queue.TaskQueue) taskQueue).post(new Runnable() {
            @Override
            public void run() {
                listener.onRepublished(published);
            }
        });
    }

    /** Kind 1: an opened image stream and its MIME type. */
    public BitMatrix(InputStream stream, String contentType) {
        this.kind = 1;
        this.stream = stream;
        this.contentType = contentType;
    }

    /** Kind 4: an image-interaction link: the sync engine and the session's sample queue. */
    public BitMatrix(fenribex.FenriBexEngine engine, app.task.SampleDataQueue sessionQueue) {
        this.kind = 4;
        this.engine = engine;
        this.sessionQueue = sessionQueue;
    }

    /** Kind 5: the legal document dialogs and the settings controller they report to. */
    public BitMatrix(LegalDialogController controller, CastSettingsController factory) {
        this.kind = 5;
        this.controller = controller;
        this.factory = factory;
    }

    /**
     * Kind 6: a pair read back together, with a flag: a stored legal entry and its document pair
     * (entry, document), or a projection snapshot of the current request and its state (endpoint,
     * state). Both views name the same two values.
     */
    public BitMatrix(Object first, Object second, boolean flag) {
        this.kind = 6;
        this.entry = first;
        this.document = second;
        this.endpoint = first;
        this.state = second;
        this.flag = flag;
    }

    /** Kind 2: the H.264 and H.265 decoders. */
    public static BitMatrix decoders(DecoderInfo avcDecoder, DecoderInfo hevcDecoder) {
        return new BitMatrix(2, avcDecoder, hevcDecoder);
    }

    private BitMatrix(int kind, Object avcDecoder, Object hevcDecoder) {
        this.kind = kind;
        this.avcDecoder = avcDecoder;
        this.hevcDecoder = hevcDecoder;
    }

    /** No decoder known: both unsupported. */
    public static BitMatrix defaults() {
        return decoders(unsupported("video/avc"), unsupported("video/hevc"));
    }

    /** The decoders this device has for H.264 and H.265, probed on first use. */
    public static synchronized BitMatrix detect() {
        if (detected == null) {
            try {
                detected = decoders(probe("video/avc"), probe("video/hevc"));
            } catch (RuntimeException | LinkageError e) {
                detected = defaults();
            }
        }
        return detected;
    }

    public static DecoderInfo unsupported(String mime) {
        return new DecoderInfo(mime, false, false, "", 0, 0, 0);
    }

    /** The first decoder for the type, preferring one that is not a software codec. */
    public static DecoderInfo probe(String mime) {
        MediaCodecInfo chosen = null;
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder()) continue;
            for (String type : info.getSupportedTypes()) {
                if (!type.equalsIgnoreCase(mime)) continue;
                if (chosen == null || (isSoftware(chosen.getName()) && !isSoftware(info.getName()))) chosen = info;
            }
        }
        if (chosen == null) return unsupported(mime);
        MediaCodecInfo.VideoCapabilities video = chosen.getCapabilitiesForType(mime).getVideoCapabilities();
        int width = video == null ? 0 : video.getSupportedWidths().getUpper();
        int height = video == null ? 0 : video.getSupportedHeights().getUpper();
        int fps = video == null ? 0 : video.getSupportedFrameRates().getUpper().intValue();
        return new DecoderInfo(mime, true, !isSoftware(chosen.getName()), chosen.getName(), width, height, fps);
    }

    public static boolean isSoftware(String name) {
        String lower = name.toLowerCase(java.util.Locale.ROOT);
        return lower.startsWith("omx.google.") || lower.startsWith("c2.android.") || lower.contains(".sw.");
    }

    public BitMatrix(int size) {
        this.kind = 0;
        this.modules = new boolean[size][size];
        this.reserved = new boolean[size][size];
    }

    /** Sets a function-pattern module and marks it reserved; (x, y) is column and row. */
    public static void setModule(BitMatrix matrix, int x, int y, boolean dark) {
        ((boolean[][]) matrix.modules)[y][x] = dark;
        ((boolean[][]) matrix.reserved)[y][x] = true;
    }

    /** Kind 6 as a seek handle (token, scope): ready while both are; other kinds are never ready. */
    @Override
    public boolean isReady() {
        return kind == 6 && entry instanceof app.capability.SessionFlags && document instanceof app.capability.SessionFlags
                && ((app.capability.SessionFlags) entry).isReady() && ((app.capability.SessionFlags) document).isReady();
    }

    @Override
    public boolean isStarted() {
        return isReady();
    }

    /** Kind 6 as a seek handle: the token's position; 0 for other kinds. */
    @Override
    public long getPosition() {
        return kind == 6 && entry instanceof app.capability.PlaybackPosition
                ? ((app.capability.PlaybackPosition) entry).getPosition() : 0L;
    }
}
