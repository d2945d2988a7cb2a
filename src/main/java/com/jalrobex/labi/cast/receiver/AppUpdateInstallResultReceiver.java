package com.jalrobex.labi.cast.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import app.update.AppUpdateStore;

/**
 * Receives the result of a package-installer session. A confirmation the system needs is shown
 * at once; any other result is stored for the attempt, and the home screen reads it on resume.
 */
public class AppUpdateInstallResultReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(confirm);
                } catch (RuntimeException e) {
                    status = PackageInstaller.STATUS_FAILURE;
                }
            }
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) return;
        }
        String attemptId = intent.getStringExtra("app_update_attempt_id");
        if (attemptId == null || attemptId.isEmpty()) return;
        new AppUpdateStore(context).store.recordInstallResult(attemptId, statusCode(status));
    }

    /** The code AppUpdater.handleInstallerStatus takes for a PackageInstaller status. */
    public static String statusCode(int status) {
        switch (status) {
            case PackageInstaller.STATUS_SUCCESS:
                return "success";
            case PackageInstaller.STATUS_PENDING_USER_ACTION:
                return "pending_user_action";
            case PackageInstaller.STATUS_FAILURE_STORAGE:
                return "storage";
            case PackageInstaller.STATUS_FAILURE_BLOCKED:
                return "blocked";
            case PackageInstaller.STATUS_FAILURE_CONFLICT:
                return "conflict";
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                return "incompatible";
            case PackageInstaller.STATUS_FAILURE_INVALID:
                return "invalid";
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                return "aborted";
            default:
                return "failure";
        }
    }
}
