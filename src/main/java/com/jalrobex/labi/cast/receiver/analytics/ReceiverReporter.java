/*
 * Contract for receiver analytics. Callers reach the process-wide instance through ReporterHolder,
 * which ReporterLauncher fills; startSession resets the state that trackReceiverReady reads.
 */
package com.jalrobex.labi.cast.receiver.analytics;

import info.AppInfo;

import analytics.AnalyticsListener2;

import app.update.ShortLinkStore;

import android.content.ContextWrapper;

import java.util.concurrent.Future;

public interface ReceiverReporter {
    void trackCommand(String commandName);
    void startSession();
    void initialize(ContextWrapper contextWrapper, AppInfo appInfo, ShortLinkStore shortLinkStore, AnalyticsListener2 analyticsListener);
    void close();
    void trackNewIntent(boolean fromProjection);
    void trackScreenViewed(String screenName);
    void trackAppOpened();
    Future flush();
    void trackReceiverReady(ConnectionState connectionState);
}
