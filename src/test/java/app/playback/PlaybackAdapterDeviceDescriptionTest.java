package app.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import cast.extension.CastLogSink;
import cast.extension.RegistryEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The DLNA device description that GET /device.xml serves (PlayerHandle builds the kind 16 adapter). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PlaybackAdapterDeviceDescriptionTest {

    @Test
    public void describesTheRendererWithItsLiveServicesOnly() {
        CastLogSink registry = new CastLogSink(0);
        long now = SystemClock.elapsedRealtime();
        registry.sinkState = new RegistryEntry[] {
                new RegistryEntry("urn:x:serviceId:Live", "urn:x:service:Live:1", "/control/live", "/event/live", "/scpd/live.xml", 0L),
                new RegistryEntry("urn:x:serviceId:Old", "urn:x:service:Old:1", "/control/old", "/event/old", "/scpd/old.xml", now - 1),
        };
        String xml = new PlaybackAdapter(16, registry, "1234-abcd", "Tom & Jerry <TV>").buildDeviceDescription();

        assertTrue(xml.startsWith("<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\""));
        assertTrue(xml.contains("<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"));
        assertTrue(xml.contains("<friendlyName>Tom &amp; Jerry &lt;TV&gt;</friendlyName>"));
        assertTrue(xml.contains("<UDN>uuid:1234-abcd</UDN>"));
        int avTransport = xml.indexOf("<serviceType>urn:schemas-upnp-org:service:AVTransport:1</serviceType>");
        int live = xml.indexOf("<serviceType>urn:x:service:Live:1</serviceType>");
        int rendering = xml.indexOf("<serviceType>urn:schemas-upnp-org:service:RenderingControl:1</serviceType>");
        assertTrue(avTransport > 0 && live > avTransport && rendering > live);
        assertFalse("an expired registration is left out", xml.contains("urn:x:service:Old:1"));
        assertTrue(xml.contains("<serviceType>urn:schemas-upnp-org:service:ConnectionManager:1</serviceType>"));
        assertTrue(xml.contains("<serviceType>urn:schemas-pelvilia-com:service:CastExtension:2</serviceType>"));
        assertEquals(xml.length() - "</serviceList></device></root>".length(), xml.lastIndexOf("</serviceList></device></root>"));
    }
}
