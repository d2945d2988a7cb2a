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
 * Kind 6: a pair with a flag (entry/document, endpoint/state); as a playlist parser, a wrapped
 * loader.Parser and the stream keys it was given. Kind 7: a pointer overlay's coordinate mapper
 * through a playback session's viewport.
 */
public final class BitMatrix implements app.capability.PlaybackPosition, loader.Parser, pointer.PointMapper {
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
    public app.capability.PlaybackSession session;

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

    /** Kind 3: a notice for the home screen (a delivered status line), shown on its queue. */
    public void deliver(final String message) {
        final com.jalrobex.labi.cast.receiver.MainActivity home = (com.jalrobex.labi.cast.receiver.MainActivity) activity;
        ((app.queue.TaskQueue) taskQueue).post(new Runnable() {
            @Override
            public void run() {
                home.showNotice(message, true);
            }
        });
    }

    public void notifyMessage(String message) {
        deliver(message);
    }

    /** As a future (short-link resolution): completes once with the value and wakes its waiters. */
    public synchronized void resolve(String value) {
        if (flag) return;
        flag = true;
        state = value;
        notifyAll();
    }

    /** Kind 7: maps pointer positions on the shared frame through the session's viewport. */
    public BitMatrix(app.capability.PlaybackSession session) {
        this.kind = 7;
        this.session = session;
    }

    /** Kind 6 as a playlist parser: the wrapped parser's result; the stream keys are only kept. */
    @Override
    public Object parse(android.net.Uri uri, loader.SpecLoader input) throws java.io.IOException {
        return ((loader.Parser) entry).parse(uri, input);
    }

    /**
     * Kind 7: the frame is fitted (letterboxed) into the overlay at the session's video aspect
     * (edges swapped for 90/270 degree rotation); an unknown video size fills the overlay.
     */
    @Override
    public android.graphics.PointF mapPoint(String id, long startTime, long endTime, float x, float y, int width, int height) {
        if (width <= 0 || height <= 0) return null;
        float left = 0F, top = 0F, shownWidth = width, shownHeight = height;
        app.capability.VideoFormat size = session == null ? null : session.videoSize;
        if (size != null && size.width > 0 && size.height > 0) {
            boolean rotated = size.rotationDegrees == 90 || size.rotationDegrees == 270;
            float frameWidth = size.width * (size.pixelWidthHeightRatio > 0F ? size.pixelWidthHeightRatio : 1F);
            float aspect = rotated ? size.height / frameWidth : frameWidth / size.height;
            if ((float) width / height > aspect) {
                shownWidth = height * aspect;
                left = (width - shownWidth) / 2F;
            } else {
                shownHeight = width / aspect;
                top = (height - shownHeight) / 2F;
            }
        }
        return new android.graphics.PointF(left + x * shownWidth, top + y * shownHeight);
    }

    /** Whether the frame's centre maps inside the overlay. */
    @Override
    public boolean isInside(String id, long startTime, long endTime, int width, int height) {
        android.graphics.PointF point = mapPoint(id, startTime, endTime, 0.5F, 0.5F, width, height);
        return point != null && point.x >= 0F && point.x <= width && point.y >= 0F && point.y <= height;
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

    /** The supported codecs of a kind-2 matrix as a JSON array, e.g. ["h264","h265"]. */
    public String supportedCodecList() {
        StringBuilder list = new StringBuilder("[");
        if (avcDecoder != null && ((DecoderInfo) avcDecoder).supported) {
            list.append("\"h264\"");
        }
        if (hevcDecoder != null && ((DecoderInfo) hevcDecoder).supported) {
            list.append(list.length() > 1 ? "," : "").append("\"h265\"");
        }
        return list.append(']').toString();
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

    /**
     * Kind 8: an emsg encoder for DASH event samples; stream is its output buffer of the given
     * initial capacity, reused for every message. The flag is kept in flag.
     */
    public BitMatrix(int capacity, boolean flag) {
        this.kind = 8;
        this.stream = new java.io.ByteArrayOutputStream(capacity);
        this.flag = flag;
    }

    /**
     * Kind 8: the scheme id and the value as NUL-terminated UTF-8, the duration in ms and the id as
     * 64-bit big-endian numbers, then the message bytes (what decoding.MetadataDecoder reads).
     */
    public byte[] encode(event.EventMessage message) {
        java.io.ByteArrayOutputStream out = (java.io.ByteArrayOutputStream) stream;
        out.reset();
        try {
            java.io.DataOutputStream data = new java.io.DataOutputStream(out);
            data.write(message.schemeIdUri.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            data.writeByte(0);
            data.write((message.value == null ? "" : message.value).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            data.writeByte(0);
            data.writeLong(message.durationMs);
            data.writeLong(message.id);
            data.write(message.messageData);
            data.flush();
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        return out.toByteArray();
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
