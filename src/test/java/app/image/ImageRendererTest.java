package app.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.capability.MediaSourceBuilder;
import app.capability.MediaType;
import app.capability.PlaybackRequest;
import app.capability.PlaybackSession;
import app.capability.SessionFlags;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A photo cast to the session is fetched from the sender over HTTP and shown on the renderer's view. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImageRendererTest {

    private static void chunk(DataOutputStream out, String type, byte[] data) throws Exception {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    /** A 4x3 red RGB PNG. */
    private static byte[] png() throws Exception {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < 3; y++) {
                z.write(0);
                for (int x = 0; x < 4; x++) {
                    z.write(new byte[] {(byte) 200, 40, 40});
                }
            }
        }
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream ihdr = new DataOutputStream(header);
        ihdr.writeInt(4);
        ihdr.writeInt(3);
        ihdr.write(new byte[] {8, 2, 0, 0, 0});
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return file.toByteArray();
    }

    /** Serves the PNG to every request, counting them. */
    private static ServerSocket sender(AtomicInteger requests) throws Exception {
        return sender(requests, png(), "image/png");
    }

    private static ServerSocket sender(AtomicInteger requests, byte[] body, String type) throws Exception {
        ServerSocket server = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
        Thread sender = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    InputStream in = socket.getInputStream();
                    // Reads the request head up to the blank line.
                    int state = 0;
                    while (state < 4) {
                        int c = in.read();
                        if (c < 0) break;
                        state = (c == '\r' || c == '\n') ? state + 1 : 0;
                    }
                    requests.incrementAndGet();
                    OutputStream out = socket.getOutputStream();
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                            + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    out.write(body);
                    out.flush();
                } catch (Exception dropped) {
                    // A renderer shut down mid-fetch drops its connection; the sender goes on serving the next one.
                }
            }
        });
        sender.setDaemon(true);
        sender.start();
        return server;
    }

    private static final SessionFlags LIVE = new SessionFlags() {
        @Override public boolean isStarted() { return true; }
        @Override public boolean isReady() { return true; }
    };

    private static ImageRenderer renderer() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout container = new FrameLayout(context);
        ImageView view = new ImageView(context);
        container.addView(view);
        return new ImageRenderer(container, view, ImageLogger.DEFAULT_SINK);
    }

    /** SetAVTransportURI and then Play, which arrives on the sender's connection thread. */
    private static void cast(PlaybackSession session, ServerSocket server, String name) throws InterruptedException {
        cast(session, server, name, "image/png");
    }

    private static void cast(PlaybackSession session, ServerSocket server, String name, String type) throws InterruptedException {
        MediaSourceBuilder photo = new MediaSourceBuilder();
        photo.uri = "http://127.0.0.1:" + server.getLocalPort() + "/" + name;
        photo.type = MediaType.IMAGE;
        photo.mimeType = type;
        session.prepare(PlaybackRequest.fromSource(photo.build()), 1.0F, false, LIVE, LIVE);
        Thread play = new Thread(() -> session.play(LIVE, false));
        play.start();
        play.join();
    }

    private static void awaitShown(ImageView view) throws Exception {
        for (int i = 0; i < 200 && view.getDrawable() == null; i++) {
            Thread.sleep(25L);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(view.getDrawable());
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    @Test
    public void castPhotoIsFetchedAndShown() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        try (ServerSocket server = sender(requests)) {
            ImageRenderer renderer = renderer();
            PlaybackSession session = new PlaybackSession();
            session.setImageRenderer(renderer);
            cast(session, server, "photo.png");
            awaitShown(renderer.imageView);
            assertEquals(1, requests.get());
        }
    }

    /** An extended WebP (VP8X: here a 1x1 picture with alpha) is shown like any other photo. */
    @Test
    public void extendedWebpPhotoIsShown() throws Exception {
        byte[] webp = java.util.Base64.getDecoder().decode("UklGRkoAAABXRUJQVlA4WAoAAAAQAAAAAAAAAAAAQUxQSAwAAAARBxAR/Q9ERP8DAABWUDggGAAAABQBAJ0BKgEAAQAAAP4AAA3AAP7mtQAAAA==");
        try (ServerSocket server = sender(new AtomicInteger(), webp, "image/webp")) {
            ImageRenderer renderer = renderer();
            PlaybackSession session = new PlaybackSession();
            session.setImageRenderer(renderer);
            cast(session, server, "photo.webp", "image/webp");
            awaitShown(renderer.imageView);
        }
    }

    /** A second photo opens the player screen again: its views are rebuilt, and the new renderer shows the photo. */
    @Test
    public void photoCastWhileTheScreenIsRebuiltShowsOnTheNewRenderer() throws Exception {
        try (ServerSocket server = sender(new AtomicInteger())) {
            PlaybackSession session = new PlaybackSession();
            ImageRenderer first = renderer();
            session.setImageRenderer(first);
            cast(session, server, "one.png");
            awaitShown(first.imageView);
            cast(session, server, "two.png");
            // CastReceiver.attachToView: the old views go, then the new renderer comes.
            session.setImageRenderer(null);
            ImageRenderer second = renderer();
            session.setImageRenderer(second);
            awaitShown(second.imageView);
            assertEquals("/two.png", android.net.Uri.parse(second.currentItem.uri).getPath());
            assertEquals(5, session.playbackStage);
        }
    }
}
