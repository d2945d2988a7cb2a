package receiver.support;

import static org.junit.Assert.assertEquals;

import app.cache.net.PlaybackError;
import app.capability.MediaType;

import org.junit.Test;

public class ReceiverSupportTest {
    @Test
    public void classifyUrlHostSeparatesInternetLanAndOther() {
        assertEquals(1, ReceiverSupport.classifyUrlHost("https://cdn.example.com/v.m3u8"));
        assertEquals(1, ReceiverSupport.classifyUrlHost("http://172.32.0.1/v.mp4"));
        assertEquals(2, ReceiverSupport.classifyUrlHost("http://192.168.1.20:8080/v.mp4"));
        assertEquals(2, ReceiverSupport.classifyUrlHost("rtsp://10.0.0.5/live"));
        assertEquals(2, ReceiverSupport.classifyUrlHost("http://user@172.20.3.4/a"));
        assertEquals(2, ReceiverSupport.classifyUrlHost("http://[fe80::1%25wlan0]:80/a"));
        assertEquals(2, ReceiverSupport.classifyUrlHost("http://[::1]/a"));
        assertEquals(2, ReceiverSupport.classifyUrlHost("http://nas.local/a"));
        assertEquals(2, ReceiverSupport.classifyUrlHost("http://nas/a"));
        assertEquals(3, ReceiverSupport.classifyUrlHost("rtsp://cam.example.com/live"));
        assertEquals(3, ReceiverSupport.classifyUrlHost("file:///sdcard/v.mp4"));
        assertEquals(3, ReceiverSupport.classifyUrlHost("http:///a"));
        assertEquals(3, ReceiverSupport.classifyUrlHost(""));
        assertEquals(3, ReceiverSupport.classifyUrlHost(null));
    }

    @Test
    public void playerEventsMapToPhasesAndPhasesToOverlays() {
        assertEquals(7, ReceiverSupport.stateForPlayerEvent(4));
        assertEquals(17, ReceiverSupport.stateForPlayerEvent(10));
        assertEquals(1, ReceiverSupport.stateForPlayerEvent(42));
        assertEquals(2, ReceiverSupport.overlayFor("s1", MediaType.VIDEO, 16, 1).code);
        assertEquals(3, ReceiverSupport.overlayFor("s1", MediaType.VIDEO, 9, 1).code);
        assertEquals(4, ReceiverSupport.overlayFor("s1", MediaType.VIDEO, 17, 1).code);
        assertEquals(PlaybackError.DEFAULT, ReceiverSupport.overlayFor("s1", MediaType.VIDEO, 14, 1));
    }
}
