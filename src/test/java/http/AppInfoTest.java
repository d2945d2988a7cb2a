package http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The raw HTTP responses of the DLNA server (pairing pages, SOAP, GENA). */
public class AppInfoTest {
    @Test
    public void contentLengthCountsUtf8BytesOfTheBody() {
        // The pairing pages are Chinese: 3 bytes per character.
        String message = AppInfo.ok("text/html; charset=utf-8", "允许").build();
        assertTrue(message.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(message.contains("\r\nContent-Length: 6\r\n"));
        assertTrue(message.endsWith("\r\n\r\n允许"));
    }

    @Test
    public void addedHeadersFollowAndAnEmptyTypeSendsNoContentType() {
        AppInfo response = new AppInfo(200, "OK", "", "");
        response.addHeader("SID", "uuid:1");
        response.addHeader("TIMEOUT", "Second-300");
        String message = response.build();
        assertFalse(message.contains("Content-Type"));
        assertTrue(message.contains("\r\nSID: uuid:1\r\nTIMEOUT: Second-300\r\nConnection: close\r\n\r\n"));
        assertEquals(404, AppInfo.notFound().status);
    }
}
