package app.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import app.capability.MediaSourceBuilder;
import app.capability.MediaSource2;
import app.image.TempFileHandle;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The photo disk cache: a fetched photo is kept under its source and served again until it expires. */
public class ImageDiskCacheTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aFetchedPhotoIsServedFromDiskUntilItsLifetimeEnds() throws Exception {
        File dir = folder.newFolder("cast-sdk-image-cache");
        ImageDiskCache cache = new ImageDiskCache(dir);
        MediaSourceBuilder builder = new MediaSourceBuilder();
        builder.uri = "http://media.invalid/photo.jpg";
        builder.cacheEnabled = true;
        MediaSource2 source = builder.build();
        File download = folder.newFile("image-1.download");
        Files.write(download.toPath(), new byte[] {1, 2, 3, 4});
        long now = System.currentTimeMillis();

        assertNull("nothing is cached before the first fetch", cache.open(source, now, "image/jpeg"));
        TempFileHandle stored = cache.openExisting(source, download, now, "image/jpeg");
        assertNotNull(stored);
        assertEquals(dir, stored.file.getParentFile());
        assertEquals(stored.file, cache.open(source, now + 60_000L, "image/jpeg").file);
        assertNull("past the 30-minute lifetime the photo is fetched again",
                cache.open(source, now + 60_000L + 1_800_001L, "image/jpeg"));
    }
}
