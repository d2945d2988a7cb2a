package app.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Application;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccessLinkStateStoreTest {

    @Test
    public void stateSurvivesANewStoreAndBadSizesAreRefused() throws Exception {
        File dir = Files.createTempDirectory("state").toFile();
        AccessLinkStateStore store = new AccessLinkStateStore(dir);
        assertNull(store.read());
        store.write("{\"links\":[]}");
        assertEquals("{\"links\":[]}", new AccessLinkStateStore(dir).read());
        try {
            store.write("");
            fail("empty state written");
        } catch (IOException expected) {
        }
        try {
            store.write(new String(new char[1048577]).replace('\0', 'x'));
            fail("oversized state written");
        } catch (IOException expected) {
        }
        assertEquals("{\"links\":[]}", store.read());
    }
}
