package com.pelvilia.receiver.webpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebPageModuleTest {

    @Test
    public void admissionRefusesNonWebAndThisDevicesOwnAddresses() {
        // The storage policy the application assembles the module with (the module is one per
        // process, so another test may have assembled it already).
        WebPageModule module = WebPageModule.getForAppExclusiveStorage(RuntimeEnvironment.getApplication());
        assertEquals("urlRejected", module.admissionReason("ftp://example.com/page"));
        assertEquals("urlRejected", module.admissionReason("http://127.0.0.1:8080/"));
        assertNotEquals("urlRejected", module.admissionReason("https://example.com/page"));
    }
}
