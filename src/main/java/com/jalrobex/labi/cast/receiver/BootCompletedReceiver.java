package com.jalrobex.labi.cast.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.system.AndroidCompat;
import app.update.ErrorReporter;
import app.update.LegalAcceptanceStore;

/**
 * Boot autostart (开机自启动): after the device boots, starts the background discovery service
 * when the setting is on; with it off nothing starts. The service itself checks the consent.
 */
public final class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        if (!new LegalAcceptanceStore(context).isBootAutostartEnabled()) return;
        Intent start = new Intent(context, ProjectionDiscoveryService.class);
        start.setAction("com.jalrobex.labi.cast.receiver.action.START_BACKGROUND");
        try {
            AndroidCompat.startForegroundService(context, start);
        } catch (RuntimeException error) {
            ErrorReporter.logError("boot-autostart", error);
        }
    }
}
