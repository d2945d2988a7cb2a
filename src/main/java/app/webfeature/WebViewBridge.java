package app.webfeature;

import com.pelvilia.receiver.player.exolegacy.CastReceiverSupport;

import java.lang.reflect.Method;

import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;

import player.legacy.LegacyPlayerUtils;

/**
 * The installed WebView APK's support-library provider, loaded once on first use. A WebView
 * without the support glue gives a provider that reports no features.
 */
public final class WebViewBridge {

    public static final CastReceiverSupport provider = load();

    private WebViewBridge() {
    }

    private static CastReceiverSupport load() {
        Object factory;
        try {
            factory = LegacyPlayerUtils.newProxy(WebViewProviderFactoryBoundaryInterface.class,
                    LegacyPlayerUtils.loadWebViewProviderFactory());
        } catch (ClassNotFoundException e) {
            // An old WebView APK without the glue layer.
            factory = LegacyPlayerUtils.newProxy(WebViewProviderFactoryBoundaryInterface.class,
                    WebViewBridge::noFeatures);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        return new CastReceiverSupport(factory);
    }

    /** The handler of a WebView APK that supports none of the support-library features. */
    static Object noFeatures(Object proxy, Method method, Object[] args) {
        if (method.getName().equals("getSupportedFeatures")) {
            return new String[0];
        }
        throw new UnsupportedOperationException("This WebView APK has no support-library glue");
    }
}
