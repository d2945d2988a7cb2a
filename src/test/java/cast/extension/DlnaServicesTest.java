package cast.extension;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import app.capability.PlaybackSession;
import app.task2.SystemPlayer;
import app.cache.net.ReceiverRuntime;
import app.cast.CastReceiver;
import app.cast.ReceiverSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The DLNA stack as PlayerHandle builds it: SOAP actions through its dispatch, device.xml and GENA
 * over its HTTP server, an SSDP search answered by the responder, and the re-announce on screen wake.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DlnaServicesTest {
    private static final String RENDERING = "urn:schemas-upnp-org:service:RenderingControl:1";
    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String CONNECTION = "urn:schemas-upnp-org:service:ConnectionManager:1";
    private static final String EXTENSION = "urn:schemas-pelvilia-com:service:CastExtension:2";

    private PlayerHandle handle;
    private SoapUtils soap;

    @Before
    public void setUp() {
        handle = new PlayerHandle(RuntimeEnvironment.getApplication(), new PlaybackSession(), false, null, null, null);
        handle.prepare();
        soap = handle.routeState.soapUtils;
    }

    @After
    public void tearDown() {
        handle.release();
    }

    @Test
    public void renderingControlReportsTheVolumeItWasSet() {
        soap.dispatch(RENDERING + "#SetVolume",
                "<InstanceID>0</InstanceID><Channel>Master</Channel><DesiredVolume>40</DesiredVolume>");
        String reply = soap.dispatch(RENDERING + "#GetVolume", "<InstanceID>0</InstanceID><Channel>Master</Channel>");
        assertTrue(reply, reply.contains("<CurrentVolume>40</CurrentVolume>"));
    }

    @Test
    public void connectionManagerListsSinkProtocols() {
        String reply = soap.dispatch(CONNECTION + "#GetProtocolInfo", "");
        assertTrue(reply, reply.contains("<Sink>http-get:"));
    }

    @Test
    public void avTransportReportsTheUriItWasGiven() {
        soap.dispatch(AV_TRANSPORT + "#SetAVTransportURI",
                "<InstanceID>0</InstanceID><CurrentURI>http://127.0.0.1:8080/a.mp4</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>");
        String reply = soap.dispatch(AV_TRANSPORT + "#GetMediaInfo", "<InstanceID>0</InstanceID>");
        assertTrue(reply, reply.contains("<CurrentURI>http://127.0.0.1:8080/a.mp4</CurrentURI>"));
    }

    @Test
    public void playAfterStopReplaysTheCurrentUri() throws InterruptedException {
        String uri = "http://media.test/music/song.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(uri)),
                new ShadowMediaPlayer.MediaInfo(120_000, 0));
        SystemPlayer player = new SystemPlayer(RuntimeEnvironment.getApplication());
        handle.session.setAdapter(player);
        soap.dispatch(AV_TRANSPORT + "#SetAVTransportURI",
                "<InstanceID>0</InstanceID><CurrentURI>" + uri + "</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>");
        soap.dispatch(AV_TRANSPORT + "#Play", "<InstanceID>0</InstanceID><Speed>1</Speed>");
        settle(player);
        soap.dispatch(AV_TRANSPORT + "#Stop", "<InstanceID>0</InstanceID>");
        for (int i = 0; i < 200 && handle.session.getPlaybackState() != 8; i++) {
            settle(player);
        }
        String play = soap.dispatch(AV_TRANSPORT + "#Play", "<InstanceID>0</InstanceID><Speed>1</Speed>");
        settle(player);
        String reply = soap.dispatch(AV_TRANSPORT + "#GetTransportInfo", "<InstanceID>0</InstanceID>");
        assertTrue(play + reply, reply.contains("<CurrentTransportState>PLAYING</CurrentTransportState>"));
    }

    private static void settle(SystemPlayer player) throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(player.handlerThread.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    @Test
    public void castExtensionAnswersOnlyOnTheAdvertisedServiceType() {
        String reply = soap.dispatch(EXTENSION + "#GetCapabilities", "");
        assertTrue(reply, reply.contains("<u:GetCapabilitiesResponse xmlns:u=\"" + EXTENSION + "\">"));
        String other = soap.dispatch("urn:schemas-example-com:service:CastExtension:2#GetCapabilities", "");
        assertTrue(other, other.contains("<errorCode>401</errorCode>"));
    }

    @Test
    public void imageGroupUpdateWithoutAShownGroupIsRefusedAsNotSet() {
        String reply = soap.dispatch(EXTENSION + "#UpdateImageGroup", "<GroupId>g1</GroupId><ExpectedQueueRevision>1</ExpectedQueueRevision>");
        assertTrue(reply, reply.contains("<errorCode>402</errorCode>") && reply.contains("image group is not set."));
    }

    @Test
    public void deviceDescriptionIsServedOverHttp() throws Exception {
        handle.httpServer.start();
        URL url = new URL("http://127.0.0.1:" + handle.httpServer.getPort() + "/device.xml");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(3000);
        String body;
        try (InputStream in = connection.getInputStream()) {
            body = new String(readAll(in), StandardCharsets.UTF_8);
        }
        assertTrue(body, body.contains(AV_TRANSPORT) && body.contains(RENDERING) && body.contains(EXTENSION));
    }

    @Test
    public void subscriberGetsTheInitialEvent() throws Exception {
        handle.httpServer.start();
        try (ServerSocket callback = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
             Socket http = new Socket("127.0.0.1", handle.httpServer.getPort())) {
            callback.setSoTimeout(5000);
            http.setSoTimeout(5000);
            OutputStream out = http.getOutputStream();
            out.write(("SUBSCRIBE /event/avtransport HTTP/1.1\r\nHOST: 127.0.0.1\r\nCALLBACK: <http://127.0.0.1:"
                    + callback.getLocalPort() + "/notify>\r\nNT: upnp:event\r\nTIMEOUT: Second-300\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.flush();
            String reply = readHead(http.getInputStream());
            assertTrue(reply, reply.startsWith("HTTP/1.1 200") && reply.contains("SID: uuid:"));
            try (Socket notify = callback.accept()) {
                notify.setSoTimeout(5000);
                String head = readHead(notify.getInputStream());
                assertTrue(head, head.startsWith("NOTIFY /notify HTTP/1.1") && head.contains("SEQ: 0"));
            }
        }
    }

    @Test
    public void ssdpAnswersASearchWithTheDescriptionUrl() throws Exception {
        Inet4Address loopback = (Inet4Address) InetAddress.getByName("127.0.0.1");
        final SsdpResponder responder = new SsdpResponder(new LocalInterface(NetworkInterface.getByInetAddress(loopback), loopback),
                "test-udn", 49152, null, null, null, null);
        final MulticastSocket socket = new MulticastSocket(new InetSocketAddress(loopback, 0));
        responder.running = true;
        Thread loop = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    responder.receiveLoop(socket);
                } catch (IOException ignored) {
                }
            }
        });
        loop.start();
        try (DatagramSocket searcher = new DatagramSocket(0, loopback)) {
            searcher.setSoTimeout(5000);
            byte[] search = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 0\r\n"
                    + "ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n").getBytes(StandardCharsets.UTF_8);
            searcher.send(new DatagramPacket(search, search.length, loopback, socket.getLocalPort()));
            DatagramPacket answer = new DatagramPacket(new byte[2048], 2048);
            searcher.receive(answer);
            String text = new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8);
            assertTrue(text, text.startsWith("HTTP/1.1 200 OK") && text.contains("LOCATION: http://127.0.0.1:49152/device.xml")
                    && text.contains("ST: urn:schemas-upnp-org:device:MediaRenderer:1"));
        } finally {
            responder.running = false;
            socket.close();
        }
    }

    @Test
    public void pairingPageOffersTheClaimForAnIssuedTicket() throws Exception {
        ReceiverSettings settings = new ReceiverSettings();
        settings.bufferCount = 2;
        PlayerHandle directed = new PlayerHandle(RuntimeEnvironment.getApplication(), new PlaybackSession(), false, null, null, null);
        directed.settings = settings;
        try {
            directed.prepare();
            directed.httpServer.start();
            String ticket = (String) directed.advertiser.buildResponse("", true).location;
            URL url = new URL("http://127.0.0.1:" + directed.httpServer.getPort() + "/pair/v2/open?ticket=" + ticket);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(3000);
            String page;
            try (InputStream in = connection.getInputStream()) {
                page = new String(readAll(in), StandardCharsets.UTF_8);
            }
            assertTrue(page, page.contains("action=\"/pair/v2/claim\"") && page.contains("value=\"" + ticket + "\""));
        } finally {
            directed.release();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** A rename stops the stack and builds it again; the old stack's listeners leave the session. */
    @Test
    public void aRebuiltStackLeavesOnlyItsOwnListenersOnTheSession() {
        int registered = handle.session.listeners.snapshot().size();
        UpnpEventPublisher oldEvents = handle.ssdp;
        handle.shutdown();
        handle.prepare();
        java.util.ArrayList now = handle.session.listeners.snapshot();
        assertTrue(now.toString(), now.size() == registered && !now.contains(oldEvents) && now.contains(handle.ssdp));
    }

    @Test
    public void deviceIsPublishedUnderTheReceiversNameAndId() {
        ReceiverSettings settings = new ReceiverSettings();
        settings.setDeviceName("Living Room");
        settings.setSessionId("0b9c5d1e-2f3a-4b5c-8d6e-7f8091a2b3c4");
        ReceiverRuntime runtime = new ReceiverRuntime();
        runtime.runtimeShell = new CastReceiver(RuntimeEnvironment.getApplication(), settings, new PlaybackSession());
        PlayerHandle started = new PlayerHandle(RuntimeEnvironment.getApplication(), new PlaybackSession(), false, runtime, null, null);
        try {
            started.prepare();
            String xml = started.routeState.playbackAdapter.buildDeviceDescription();
            assertTrue(xml, xml.contains("<friendlyName>Living Room</friendlyName>")
                    && xml.contains("<UDN>uuid:0b9c5d1e-2f3a-4b5c-8d6e-7f8091a2b3c4</UDN>"));
        } finally {
            started.release();
        }
    }

    private static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0) {
            head.append((char) c);
            if (head.length() >= 4 && head.substring(head.length() - 4).equals("\r\n\r\n")) {
                break;
            }
        }
        return head.toString();
    }
}
