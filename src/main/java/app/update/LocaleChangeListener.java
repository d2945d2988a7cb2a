/*
 * Keeps the legal coordinator's locale in step with system configuration changes. Any English
 * locale maps to "en-US" and every other language to "zh-CN", and after that the shared legal
 * cache is flushed.
 */
package app.update;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public final class LocaleChangeListener implements ComponentCallbacks {
    public final Context context;

    public LocaleChangeListener(Context context) { this.context = context; }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        Coordinator coordinator = LegalManager.manager;
        // Does nothing until LegalManager has a coordinator.
        if (coordinator == null || configuration == null) return;
        Locale locale = configuration.locale;
        if (locale == null) return;
        coordinator.updateLocale("en".equalsIgnoreCase(locale.getLanguage()) ? "en-US" : "zh-CN", null);
        LegalManager.getCache(context).flushCaches();
    }

    @Override
    public void onLowMemory() {}
}
