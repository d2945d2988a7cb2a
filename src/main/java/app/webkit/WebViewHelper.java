package app.webkit;

import android.content.pm.PackageInfo;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;

/** WebView provider lookups below API 26. */
public final class WebViewHelper {

    public static final int apiLevel = Build.VERSION.SDK_INT;

    private WebViewHelper() {
    }

    /** The loaded WebView provider package, from the hidden WebViewFactory (API 21 to 25). */
    public static PackageInfo fetchPackageInfo() throws ClassNotFoundException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        return (PackageInfo) Class.forName("android.webkit.WebViewFactory").getMethod("getLoadedPackageInfo").invoke(null);
    }
}
