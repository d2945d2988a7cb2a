package app.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.runtime.control.CapabilityRegistry;
import app.runtime.control.RequestContext;
import app.runtime.control.RuntimeCommand;
import com.jalrobex.labi.cast.receiver.MainActivity;

import org.json.JSONObject;
import org.junit.Test;

public class CommandRouterProtocolTest {

    private static RuntimeCommand command(String capabilityId, String name, String payload) {
        return new RuntimeCommand(new RequestContext(4L, 9L, "m-1", capabilityId, "op-1", "session-1"), name, 0L, payload);
    }

    @Test
    public void aControllerActsOnlyUnderItsOwnId() throws Exception {
        RuntimeCommand end = command("runtime.core.v2", "runtime.core.execute.v2",
                "{\"actor\":{\"controllerId\":\"phone-a\"},\"command\":{\"type\":\"END\"}}");
        assertTrue(CommandRouter.isControllerAuthorized(end, "phone-a"));
        assertFalse(CommandRouter.isControllerAuthorized(end, "phone-b"));
        assertTrue(CommandRouter.isEndCommand(end, new JSONObject((String) end.text)));
        // Capabilities outside the controller list are never a controller's to send.
        assertFalse(CommandRouter.isControllerAuthorized(command("runtime.media.v1", "runtime.media.apply.v1",
                "{\"controllerId\":\"phone-a\"}"), "phone-a"));
    }

    @Test
    public void aCapabilityWithoutProviderAnswersUnavailable() throws Exception {
        // The surface router is never reached on this path; the settings-picker role stands in for it.
        CommandRouter surfaces = new CommandRouter((MainActivity) null, null, null, null);
        CommandRouter controllers = new CommandRouter(CapabilityRegistry.EMPTY, null, null, null, surfaces);
        String reply = CommandRouter.encodeResult(controllers.dispatchByCapability(
                command("runtime.play.v1", "runtime.play.event.v1", "{}")), null);
        JSONObject response = new JSONObject(reply);
        assertEquals("UNAVAILABLE", response.getString("outcome"));
        assertEquals("m-1", response.getJSONObject("identity").getString("messageId"));
    }
}
