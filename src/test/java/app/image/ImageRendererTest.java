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

    @Test
    public void castPhotoIsFetchedAndShown() throws Exception {
        byte[] body = png();
        AtomicInteger requests = new AtomicInteger();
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
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nContent-Length: " + body.length
                            + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    out.write(body);
                    out.flush();
                } catch (Exception closed) {
                    return;
                }
            }
        });
        sender.setDaemon(true);
        sender.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            FrameLayout container = new FrameLayout(context);
            ImageView view = new ImageView(context);
            container.addView(view);
            ImageRenderer renderer = new ImageRenderer(container, view, ImageLogger.DEFAULT_SINK);
            PlaybackSession session = new PlaybackSession();
            session.setImageRenderer(renderer);
            SessionFlags live = new SessionFlags() {
                @Override public boolean isStarted() { return true; }
                @Override public boolean isReady() { return true; }
            };
            MediaSourceBuilder photo = new MediaSourceBuilder();
            photo.uri = "http://127.0.0.1:" + server.getLocalPort() + "/photo.png";
            photo.type = MediaType.IMAGE;
            photo.mimeType = "image/png";
            session.prepare(PlaybackRequest.fromSource(photo.build()), 1.0F, false, live, live);
            session.play(live, false);
            for (int i = 0; i < 200 && view.getDrawable() == null; i++) {
                Thread.sleep(25L);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(1, requests.get());
            assertNotNull(view.getDrawable());
            assertEquals(View.VISIBLE, view.getVisibility());
        } finally {
            server.close();
        }
    }
}
