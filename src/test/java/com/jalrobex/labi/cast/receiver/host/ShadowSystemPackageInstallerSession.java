package com.jalrobex.labi.cast.receiver.host;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part (for the launcher and the tests that name it): the system's answer to a third-party app's
 * package-installer session commit. Robolectric's session succeeds at once; the system, for an app without
 * INSTALL_PACKAGES, answers STATUS_PENDING_USER_ACTION with the installer's confirmation
 * (android.content.pm.action.CONFIRM_INSTALL for the session) as EXTRA_INTENT.
 */
@Implements(PackageInstaller.Session.class)
public class ShadowSystemPackageInstallerSession extends ShadowPackageInstaller.ShadowSession {
    public static final String ACTION_CONFIRM_INSTALL = "android.content.pm.action.CONFIRM_INSTALL";

    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
        int sessionId = ReflectionHelpers.getField(this, "sessionId");
        Intent confirm = new Intent(ACTION_CONFIRM_INSTALL).putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId);
        Intent status = new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
                .putExtra(Intent.EXTRA_INTENT, confirm);
        try {
            statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0, status, null, null);
        } catch (IntentSender.SendIntentException e) {
            throw new IllegalStateException(e);
        }
    }
}
