package app.player.ui;

import app.capability.CapabilityInfo;
import app.system.WebViewProbeResult;

import com.pelvilia.receiver.webpage.WebPageModule;

/**
 * The background WebView probe WebPageModule.refresh queues on its refresh executor (kind 1):
 * probes, then publishes the result unless the service was stopped meanwhile, and lets the next
 * refresh queue a probe again.
 */
public final class TaskRunnable implements Runnable {
    public final WebPageModule module;
    /** elapsedRealtimeNanos when the probe was queued. */
    public final long queuedNanos;
    public final int kind;

    public TaskRunnable(WebPageModule module, long queuedNanos, int kind) {
        this.module = module;
        this.queuedNanos = queuedNanos;
        this.kind = kind;
    }

    @Override
    public void run() {
        WebPageModule m = module;
        WebViewProbeResult result;
        try {
            result = WebViewProbeResult.probeWebView(m.appContext, m.admissionPolicy);
        } catch (Throwable t) {
            result = WebViewProbeResult.failed();
        }
        synchronized (m) {
            // A stop publishes its own state; a probe that finishes after it is dropped.
            if (!m.serviceReset) {
                m.status = result;
                m.capabilityState = new CapabilityInfo(result.supported, result.toJson());
            }
            m.refreshStarted = false;
        }
    }
}
