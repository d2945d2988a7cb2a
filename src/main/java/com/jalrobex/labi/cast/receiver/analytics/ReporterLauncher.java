/*
 * Installs and initializes the process-wide reporter. The first call builds
 * PriteTiaReceiverReporterFactory through reflection. It falls back to the disabled reporter if
 * that throws, yields something that is not a factory, or returns null. Later calls reuse whatever
 * was installed.
 */
package com.jalrobex.labi.cast.receiver.analytics;

import info.AppInfo;

import analytics.AnalyticsListener2;

import app.update.ShortLinkStore;

import android.content.ContextWrapper;

import java.lang.reflect.Constructor;

public abstract class ReporterLauncher {
    public static void launch(ContextWrapper contextWrapper, AppInfo appInfo, ShortLinkStore shortLinkStore, AnalyticsListener2 analyticsListener) {
        ReceiverReporter reporter;
        synchronized (ReporterHolder.LOCK) {
            if (!ReporterHolder.initialized) {
                ReceiverReporter createdReporter;
                try {
                    Constructor<?> constructor = PriteTiaReceiverReporterFactory.class.getDeclaredConstructor();
                    Object factory = constructor.newInstance();
                    if (factory instanceof ReporterFactory) {
                        createdReporter = ((ReporterFactory) factory).create();
                        if (createdReporter == null) {
                            createdReporter = PriteTiaReceiverReporter.DISABLED_REPORTER;
                        }
                    } else {
                        createdReporter = PriteTiaReceiverReporter.DISABLED_REPORTER;
                    }
                } catch (Throwable initFailure) {
                    createdReporter = PriteTiaReceiverReporter.DISABLED_REPORTER;
                }
                    // initialized is set even on fallback, so a failed creation is not retried.
                    ReporterHolder.reporter = createdReporter;
                    ReporterHolder.initialized = true;
            }
            reporter = ReporterHolder.reporter;
        }

        // initialize runs outside LOCK, so slow setup does not block getReporter; if it throws,
        // reporting is disabled for good.
        try {
            reporter.initialize(contextWrapper, appInfo, shortLinkStore, analyticsListener);
        } catch (Throwable startFailure) {
            ReporterHolder.resetReporter();
        }
    }
}
