package app.access;

import static org.junit.Assert.assertEquals;

import app.capability.MediaSource2;
import app.capability.MediaType;

import org.junit.Test;

public class CastSessionOwnerTest {

    @Test
    public void didlItemBecomesMediaSource() {
        String didl = "<DIDL-Lite><item><dc:title>Evening News</dc:title>"
                + "<upnp:class>object.item.videoItem</upnp:class>"
                + "<res protocolInfo=\"http-get:*:video/mp4:*\" duration=\"0:03:05.500\">x</res></item></DIDL-Lite>";
        MediaSource2 media = CastSessionOwner.fromDidl(didl).resolveMedia("http://media.test/clips/news.mp4?t=1");
        assertEquals(MediaType.VIDEO, media.type);
        assertEquals("video/mp4", media.mimeType);
        assertEquals("Evening News", media.title);
        // The declared duration (H:MM:SS.fff) travels with the source.
        assertEquals(185500L, media.durationMs);
    }

    @Test
    public void uriPathDecidesOverDeclaredTypes() {
        // A playlist path wins over an audio MIME; the UPnP class only counts when the MIME says nothing.
        String audioDidl = "<item><upnp:class>object.item.audioItem.musicTrack</upnp:class>"
                + "<res protocolInfo=\"http-get:*:audio/mpeg:*\">x</res></item>";
        assertEquals(MediaType.HLS, CastSessionOwner.fromDidl(audioDidl).resolveMedia("http://media.test/live/index.m3u8").type);
        String photoDidl = "<item><upnp:class>object.item.imageItem.photo</upnp:class>"
                + "<res protocolInfo=\"http-get:*:*:*\">x</res></item>";
        assertEquals(MediaType.IMAGE, CastSessionOwner.fromDidl(photoDidl).resolveMedia("http://media.test/view?id=7").type);
    }
}
