package common;

import app.capability.CanvasState;
import cast.extension.SoapUtils;
import com.pelvilia.receiver.airplay.ImageGroup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The control client of a legacy bridge (PlaybackSession's image canvas on a remote CastExtension:2
 * renderer): sends SOAP actions to the renderer's control URL and keeps the image group and canvas
 * the remote side last reported. lock guards group and canvas.
 */
public final class ControlClient {
    public static final String SERVICE_TYPE = "urn:schemas-pelvilia-com:service:CastExtension:2";
    public final Object lock = new Object();
    public final String controlUrl;
    public ImageGroup group;
    public CanvasState canvas = CanvasState.EMPTY;

    public ControlClient(String controlUrl) {
        this.controlUrl = controlUrl;
    }

    public static void sendAsync(final ControlClient client, final String action, final String body) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                client.send(action, body);
            }
        }, "ControlClient-" + action).start();
    }

    public final ImageGroup currentGroup() {
        synchronized (lock) {
            return group;
        }
    }

    public final CanvasState canvasState() {
        synchronized (lock) {
            return canvas;
        }
    }

    /** Posts the action with the given argument XML; an I/O failure comes back as a SOAP fault. */
    public final String send(String action, String body) {
        String envelope = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + " xmlns:u=\""
                + SERVICE_TYPE + "\">" + body + "</u:" + action + "></s:Body></s:Envelope>";
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(controlUrl).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            connection.setRequestProperty("SOAPACTION", "\"" + SERVICE_TYPE + "#" + action + "\"");
            byte[] bytes = envelope.getBytes(StandardCharsets.UTF_8);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = stream.read(buffer)) > 0; ) {
                        response.write(buffer, 0, n);
                    }
                }
            }
            return response.toString("UTF-8");
        } catch (IOException | RuntimeException e) {
            return SoapUtils.buildFault("501", String.valueOf(e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
