package app.cache.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.cast.ReceiverReadiness;
import app.update.ConsentInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The admission gate: until the user agrees to the current legal terms, a sender is told to ask for consent. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ReceiverAdmissionTest {

    @Test
    public void aFreshInstallAsksForLegalConsentBeforeAProjection() {
        ConsentInitializer.refreshProjectionAdmission(RuntimeEnvironment.getApplication());
        ReceiverReadiness admission = ReceiverRuntime.INSTANCE.getSenderStatus();
        assertEquals("LEGAL_CONSENT_REQUIRED", admission.actionType);
        assertTrue(admission.needsUserAction);
    }
}
