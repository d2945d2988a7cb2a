package app.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Self-update, system installer fallback: the downloaded package reaches the installer through a content URI. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UpdateApkProviderTest {

    @Test
    public void servesTheDownloadedPackageReadOnlyAndNothingElse() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        File apk = UpdateApkProvider.apkFile(context);
        apk.getParentFile().mkdirs();
        byte[] bytes = {0x50, 0x4b, 3, 4, 42};
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(bytes);
        }
        UpdateApkProvider provider = Robolectric.buildContentProvider(UpdateApkProvider.class)
                .create(context.getPackageName() + ".update").get();
        Uri uri = UpdateApkProvider.uriFor(context, apk);
        assertEquals("content://" + context.getPackageName() + ".update/update.apk", uri.toString());
        assertEquals(UpdateApkProvider.APK_TYPE, provider.getType(uri));
        // The stream closes the descriptor (closing the ParcelFileDescriptor itself needs
        // reflection that Robolectric cannot do on this JVM).
        ParcelFileDescriptor fd = provider.openFile(uri, "r");
        try (FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
            byte[] read = new byte[bytes.length];
            assertEquals(bytes.length, in.read(read));
            assertArrayEquals(bytes, read);
        }
        assertRefused(provider, uri, "w");
        assertRefused(provider, uri.buildUpon().path("other.apk").build(), "r");
        apk.delete();
        assertRefused(provider, uri, "r");
    }

    private static void assertRefused(UpdateApkProvider provider, Uri uri, String mode) {
        try {
            provider.openFile(uri, mode);
            fail("opened " + uri + " in mode " + mode);
        } catch (FileNotFoundException expected) {
        }
    }
}
