package app.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

import app.cache.net.EndpointHolder;
import app.cache.net.LanEndpoint;
import app.cache.net.ReceiverRuntime;
import com.jalrobex.labi.cast.receiver.LabiReceiverApplication;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InterfaceOwnerTest {

    @Test
    public void theOwnerKeepsOneAirPlayHostPerLanEndpointAndStopsThemOnClose() throws Exception {
        LabiReceiverApplication app = new LabiReceiverApplication();
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(app, RuntimeEnvironment.getApplication());
        ReceiverRuntime runtime = new ReceiverRuntime();
        InterfaceOwner owner = new InterfaceOwner(app, runtime);
        List<LanEndpoint> endpoints = runtime.listNetworkInterfaces();
        owner.startThread();

        Map<String, EndpointHolder> holders = (Map<String, EndpointHolder>) owner.interfaceController.secondary;
        List<MirrorSession> sessions = new ArrayList<>();
        for (long deadline = System.currentTimeMillis() + 5000L; System.currentTimeMillis() < deadline; Thread.sleep(20L)) {
            if (holders.size() >= endpoints.size()) break;
        }
        Thread.sleep(100L);
        assertEquals(endpoints.size(), holders.size());
        for (LanEndpoint endpoint : endpoints) {
            EndpointHolder holder = holders.get(endpoint.address);
            assertTrue(endpoint.matches(holder.endpoint));
            assertEquals(endpoint.id, holder.session.receiverName);
            assertTrue(holder.session.hostThread.isAlive());
            sessions.add(holder.session);
        }

        owner.close();
        owner.ownerThread.join(3000L);
        assertFalse(owner.ownerThread.isAlive());
        for (MirrorSession session : sessions) {
            assertTrue(session.stopRequested);
            session.hostThread.join(3000L);
            assertTrue(session.closed);
        }
    }
}
