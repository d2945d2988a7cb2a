package http;

import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * One HTTP/1.1 response of the DLNA server: status, reason, content type, body and extra
 * headers. build() gives the whole message as written to the socket, with the UPnP SERVER
 * header, the UTF-8 byte length of the body and "Connection: close". An empty content type
 * sends no Content-Type header.
 */
public final class AppInfo {
    public static final String SERVER = "Android/4.4 UPnP/1.0 PelviLia/0.1";

    public final int status;
    public final String reason;
    public final String mimeType;
    public final String body;
    public final ArrayList<String> headers = new ArrayList<>();

    public AppInfo(int status, String reason, String mimeType, String body) {
        this.status = status;
        this.reason = reason == null ? "" : reason;
        this.mimeType = mimeType == null ? "" : mimeType;
        this.body = body == null ? "" : body;
    }

    public static AppInfo ok(String mimeType, String body) {
        return new AppInfo(200, "OK", mimeType, body);
    }

    public static AppInfo ofText(String mimeType, String body) {
        return ok(mimeType, body);
    }

    public static AppInfo notFound() {
        return new AppInfo(404, "Not Found", "text/plain; charset=utf-8", "Not Found");
    }

    /** Header lines are sent in the order they were added, after the fixed ones. */
    public void addHeader(String name, String value) {
        headers.add(name + ": " + (value == null ? "" : value));
    }

    public String build() {
        StringBuilder message = new StringBuilder("HTTP/1.1 ").append(status).append(' ').append(reason).append("\r\n");
        message.append("SERVER: ").append(SERVER).append("\r\n");
        if (mimeType.length() > 0) message.append("Content-Type: ").append(mimeType).append("\r\n");
        message.append("Content-Length: ").append(body.getBytes(Charset.forName("UTF-8")).length).append("\r\n");
        for (String header : headers) message.append(header).append("\r\n");
        return message.append("Connection: close\r\n\r\n").append(body).toString();
    }

    public String render() {
        return build();
    }
}
