package com.jalrobex.labi.cast.receiver;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.cache.net.ReceiverRuntime;
import app.legal.ProductSource;
import app.system.StorageIsolationMode;
import app.update.AppInitTask;
import app.update.AppUpdateStore;
import app.update.ConsentInitializer;
import app.update.ErrorReporter;
import app.update.LegalAcceptanceStore;
import app.update.LegalManager;
import app.update.LegalUrls;
import app.update.NetworkPolicy;
import app.update.ReceiverEnvironment;
import app.update.ShortLinkStore;
import com.jalrobex.labi.cast.receiver.analytics.AnalyticsSupport;
import com.jalrobex.labi.cast.receiver.analytics.ReporterHolder;
import com.jalrobex.labi.cast.receiver.analytics.ReporterLauncher;
import com.pelvilia.receiver.player.iosusb.IosUsbStartTask;
import com.pelvilia.receiver.webpage.WebPageModule;

/**
 * The process start: runs the startup steps 0 to 9 in order (crash handler, trust pins, consent
 * state, debug bootstrap, reporter, analytics, launcher, runtime preview, reporting session). A failing step is
 * logged and the next one still runs.
 */
public class LabiReceiverApplication extends Application {
    /** Manifest flag that asks for the Screen Runtime preview at start; off unless the build sets it. */
    public static final String RUNTIME_PREVIEW_KEY = "com.jalrobex.labi.cast.receiver.RUNTIME_PREVIEW";
    /** Where the product's legal documents are published (the bundled copy answers for it first). */
    public static final String LEGAL_ORIGIN = "https://legal.example";

    @Override
    public void onCreate() {
        super.onCreate();
        for (int step = 0; step <= 9; step++) {
            try {
                new AppInitTask(this, step).run();
            } catch (RuntimeException | LinkageError error) {
                ErrorReporter.logError("startup-step-" + step, error);
            }
        }
        try {
            installReceiverBrowser(this);
        } catch (RuntimeException | LinkageError error) {
            ErrorReporter.logError("startup-browser", error);
        }
    }

    /**
     * Installs the web page engine in the receiver runtime (only allowed before its first start) and
     * switches on its image interaction stream, then registers the iOS USB attach listener once on
     * the main thread.
     */
    public static void installReceiverBrowser(LabiReceiverApplication application) {
        ReceiverRuntime.INSTANCE.installBrowser(WebPageModule.get(application, StorageIsolationMode.APP_EXCLUSIVE, null));
        ReceiverRuntime.INSTANCE.enableFenriBex();
        new Handler(Looper.getMainLooper()).post(new IosUsbStartTask(application, ReceiverRuntime.INSTANCE, 0));
    }

    /** Loads the pinned trust configuration that the legal and update fetches check. */
    public static void runStartupStep1(LabiReceiverApplication application) {
        NetworkPolicy.installTrustPins(application);
    }

    /**
     * Records the legal source, opens the legal documents of this product (the bundled release
     * first, then the product's legal site) and starts the refresh of the consent state.
     */
    public static void runStartupStep3(LabiReceiverApplication application) {
        LegalManager.markLegalSourceSeen(application);
        LegalManager.init(application, new ProductSource(LEGAL_ORIGIN, ReceiverEnvironment.getAppId(),
                LegalUrls.defaultLocale(), LegalUrls.releaseDate, LegalUrls.releaseDate, LegalUrls.releaseDate));
        ConsentInitializer.initialize(application);
    }

    /** Builds the analytics reporter once per process. */
    public static void runStartupStep5(LabiReceiverApplication application) {
        ShortLinkStore shortLinks = new ShortLinkStore(new LegalAcceptanceStore(application));
        ReporterLauncher.launch(application, AnalyticsSupport.getMetadata(), shortLinks, null);
    }

    /** Starts the update analytics, fed by the update store. */
    public static void runStartupStep6(LabiReceiverApplication application) {
        ReceiverEnvironment.startAnalytics(application, new AppUpdateStore(application));
    }

    /** Starts the receiver launcher of the runtime controller. */
    public static void runStartupStep7(LabiReceiverApplication application) {
        ReceiverEnvironment.startLauncher(application);
    }

    /** Installs the Screen Runtime preview when the build asks for it. */
    public static void runStartupStep8(LabiReceiverApplication application) {
        if (isRuntimePreviewRequested(application)) {
            ReceiverEnvironment.installRuntimePreview(application);
        }
    }

    /** Starts the reporting session, once the reporter exists. */
    public static void runStartupStep9(LabiReceiverApplication application) {
        ReporterHolder.getReporter().startSession();
    }

    public static boolean isRuntimePreviewRequested(LabiReceiverApplication application) {
        try {
            ApplicationInfo info = application.getPackageManager()
                    .getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            return metaData != null && metaData.getBoolean(RUNTIME_PREVIEW_KEY, false);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
