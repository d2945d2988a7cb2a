/*
 * Keeps the LAN projection receiver running as a foreground service. Each create and start command
 * runs startBackgroundSession. That method checks legal acceptance and shows the notification
 * once. It then either waits for TaskRunner to go idle by posting releaseTask, or binds the shared
 * ReceiverRuntime, registers a BackgroundSession and starts the runtime. Refusal, failure and
 * destruction all end in releaseSession, which hands teardown to TaskRunner, and stopSelfSafely,
 * which stops the service at most once.
 */
package com.jalrobex.labi.cast.receiver;

import app.playback.ChannelStopTask;

import app.cache.net.ReceiverRuntime;

import lifecycle.ForegroundCompat;
import lifecycle.SessionCleanupTask;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import com.pelvilia.receiver.airplay.ActionRunnable;

import app.update.ReceiverUiUtils;
import app.update.ProjectionStartTask;
import app.update.ResourceReleaser;
import app.update.LegalAcceptanceStore;
import app.update.ErrorReporter;
import app.update.TaskRunner;

import session.BackgroundSession;

public final class ProjectionDiscoveryService extends Service {
    public static final int DEFAULT_FLAGS = 0;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted on the main-thread handler while TaskRunner is busy; every path that binds or stops
     * the session removes it first.
     */
    public final ChannelStopTask releaseTask = new ChannelStopTask(28, this);
    public ReceiverRuntime castSession;
    public BackgroundSession serviceSession;
    /**
     * sessionStarted is true only between binding castSession and releaseSession;
     * notificationShown stops later start commands from rebuilding the notification.
     */
    public boolean sessionStarted;
    public boolean notificationShown;
    public boolean releaseScheduled;
    /**
     * destroyed and stopped are never cleared, so once either is set, startBackgroundSession
     * always takes the release-and-stop branch.
     */
    public boolean destroyed;
    public boolean stopped;
    /**
     * Set to three seconds after the first wait is scheduled, and written only there.
     */
    public long releaseDeadline;

    @Override
    public final IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service is driven only through start
        // commands.
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        startBackgroundSession();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // 1 is START_STICKY and 2 is START_NOT_STICKY, so the system restarts the service after a
        // kill only when the receiver actually started.
        return startBackgroundSession() ? 1 : 2;
    }

    @Override
    public final void onDestroy() {
        // The flag is set before cleanup so that a later start command cannot rebuild the session.
        destroyed = true;
        releaseScheduled = false;
        handler.removeCallbacks(releaseTask);
        releaseSession();
        super.onDestroy();
    }

    public final void startForegroundNotification() {
        Notification notification;
        // API 26 and up need a channel whose id matches the builder's; importance 2 keeps the
        // notification low.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService("notification");
            if (manager != null) {
                NotificationChannel channel = new NotificationChannel("labi_projection_discovery", "蜡笔投屏接收服务", 2);
                manager.createNotificationChannel(channel);
            }

            notification = (new Notification.Builder(this, "labi_projection_discovery")).setContentTitle("蜡笔投屏").setContentText("正在监听局域网投屏请求").setSmallIcon(this.getApplicationInfo().icon).build();
        } else {
            notification = (new Notification.Builder(this)).setContentTitle("蜡笔投屏").setContentText("正在监听局域网投屏请求").setSmallIcon(this.getApplicationInfo().icon).build();
        }

        if (Build.VERSION.SDK_INT >= 29) {
            ForegroundCompat.startForeground(this, notification);
        } else {
            this.startForeground(1001, notification);
        }

    }

    public final boolean startBackgroundSession() {
        try {
            LegalAcceptanceStore legalStore = new LegalAcceptanceStore(this);
            // A refusal here also tears down an existing session, so revoking acceptance between
            // commands stops the receiver.
            if (!destroyed && !stopped && legalStore.hasValidAcceptance()) {
                if (!sessionStarted) {
                    if (!notificationShown) {
                        startForegroundNotification();
                        notificationShown = true;
                    }

                    // While TaskRunner has work, binding is deferred: the first call posts
                    // releaseTask after 100 ms, and later calls return false while it is pending.
                    if (!TaskRunner.isIdle()) {
                        if (!releaseScheduled) {
                            releaseScheduled = true;
                            releaseDeadline = SystemClock.elapsedRealtime() + 3000L;
                            // postDelayed returns false when the main looper is quitting, and the
                            // service then stops instead of waiting.
                            if (!handler.postDelayed(releaseTask, 100L)) {
                                releaseScheduled = false;
                                ErrorReporter.logError("background-release-scheduling", (Throwable) null);
                                stopSelfSafely();
                                return false;
                            }
                        }

                        return false;
                    }

                    releaseScheduled = false;
                    handler.removeCallbacks(releaseTask);
                    castSession = ReceiverRuntime.INSTANCE;
                    sessionStarted = true;
                    // The runtime is a process-wide singleton, so its flag and state change happen
                    // under its own monitor.
                    synchronized (castSession) {
                        castSession.backgroundServiceActive = true;
                        castSession.notifyState("background-service-started");
                    }
                }

                if (serviceSession == null) {
                    serviceSession = new BackgroundSession(this, "background-service");
                }

                // This runs on every successful start command, including repeats, so start is
                // invoked again each time.
                castSession.releasePlaybackListener("background-service", serviceSession);
                castSession.start(this, ReceiverUiUtils.createReceiverConfig(this, legalStore));
                return true;
            } else {
                releaseSession();
                stopSelfSafely();
                return false;
            }
        } catch (RuntimeException | LinkageError error) {
            ErrorReporter.logError("background-service-start", error);
            releaseScheduled = false;
            handler.removeCallbacks(releaseTask);
            releaseSession();
            stopSelfSafely();
            return false;
        }
    }

    public final void stopSelfSafely() {
        releaseScheduled = false;
        handler.removeCallbacks(releaseTask);
        if (!stopped) {
            stopped = true;
            stopSelf();
        }

    }

    public final void releaseSession() {
        // Fields are copied and cleared before teardown is submitted, so a second call finds
        // runtime null and does nothing.
        ReceiverRuntime runtime = castSession;
        BackgroundSession session = serviceSession;
        boolean sessionStarted = this.sessionStarted;
        this.castSession = null;
        this.serviceSession = null;
        this.sessionStarted = false;
        if (runtime != null) {
            Runnable stopTask = new ProjectionStartTask(session, runtime);
            // The captured sessionStarted tells cleanup whether this service had marked the
            // runtime active; both tasks go to TaskRunner together, stop task first.
            Runnable cleanupTask = new SessionCleanupTask(sessionStarted, runtime);
            TaskRunner.submit(new ResourceReleaser(new Runnable[]{stopTask, cleanupTask}), new ActionRunnable(2));
        }
    }
}
