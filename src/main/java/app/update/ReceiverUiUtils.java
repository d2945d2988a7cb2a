package app.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.cache.net.SessionConfig;
import app.cast.dispatch.CanvasState;
import app.install.InstallSourceGate;
import com.pelvilia.receiver.player.exolegacy.CastReceiverSupport;
import app.capability.SourceOptions;
import app.cast.timer.DeadlineLatch;
import app.task.ListenerAdapter;
import com.jalrobex.labi.cast.receiver.MainActivity;
import com.jalrobex.labi.cast.receiver.R;

/** Static helpers of the home screen: views in stage pixels, dialog parts, JSON maps, names and files. */
public final class ReceiverUiUtils {
    /** Serialises the update checks that go through fetchWithCache. */
    public static final Object LOCK = new Object();

    /** The preset device names offered beside the custom one. */
    public static final String[] ROOM_NAMES = {"客厅的电视", "卧室的电视", "书房的电视", "会议室的电视", "儿童房的电视"};

    /** The longest device name, in units: a Chinese character counts two, an English letter or digit one. */
    public static final int MAX_NAME_UNITS = 20;

    private ReceiverUiUtils() {}

    // ---- stage views (sizes in pixels of the 1920x1080 stage) ----

    public static TextView createTextViewPx(Context context, String text, int px, boolean bold) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
        view.setIncludeFontPadding(false);
        if (bold) view.getPaint().setFakeBoldText(true);
        return view;
    }

    public static FrameLayout.LayoutParams createFrameParams(int left, int top, int width, int height) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.leftMargin = left;
        params.topMargin = top;
        return params;
    }

    public static LinearLayout createHorizontalRow(Context context, int gravity) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(gravity);
        return row;
    }

    public static GradientDrawable createRoundedBackground(int fill, int radius, int strokeColor, int strokeWidth) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(radius);
        if (strokeWidth > 0) drawable.setStroke(strokeWidth, strokeColor);
        return drawable;
    }

    /** Sets the text only when it differs, so an unchanged status causes no relayout. */
    public static void setTextIfChanged(TextView view, String text) {
        String value = text == null ? "" : text;
        if (!value.contentEquals(view.getText())) view.setText(value);
    }

    // ---- dialog parts (sizes in dp) ----

    public static int dp(Context context, int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics()));
    }

    public static LinearLayout createCardLayout(Context context, int width, Theme theme) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(context, 24);
        card.setPadding(padding, padding, padding, dp(context, 18));
        card.setMinimumWidth(width > 0 ? width : 0);
        card.setBackground(createRoundedBackground(theme.panelColor, dp(context, 14), theme.borderColor, dp(context, 1)));
        return card;
    }

    public static LinearLayout createContainer(Activity activity, int width, Theme theme) {
        return createCardLayout(activity, width, theme);
    }

    public static TextView createTitle(Activity activity, String text, int sp, boolean bold, int color) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        if (bold) view.getPaint().setFakeBoldText(true);
        view.setPadding(0, 0, 0, dp(activity, 10));
        return view;
    }

    public static TextView createTitle(Activity activity, String text, Theme theme) {
        return createTitle(activity, text, 22, true, theme.titleColor);
    }

    public static TextView createTitleText(Activity activity, String text, Theme theme) {
        return createTitle(activity, text, theme);
    }

    public static TextView titleView(Activity activity, String text, Theme theme) {
        return createTitle(activity, text, theme);
    }

    public static TextView createMessage(Activity activity, String text, Theme theme) {
        TextView view = createTitle(activity, text, 16, false, theme.bodyColor);
        view.setLineSpacing(0f, 1.15f);
        view.setPadding(0, dp(activity, 4), 0, dp(activity, 16));
        return view;
    }

    public static TextView createMessageText(Activity activity, String text, Theme theme) {
        return createMessage(activity, text, theme);
    }

    public static TextView messageView(Activity activity, String text, Theme theme) {
        return createMessage(activity, text, theme);
    }

    public static TextView createBodyText(Activity activity, String text, Theme theme) {
        TextView view = createTitle(activity, text, 14, false, theme.secondaryTextColor);
        view.setPadding(0, 0, 0, dp(activity, 10));
        return view;
    }

    public static LinearLayout createButtonRow(Activity activity) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(activity, 8), 0, 0);
        return row;
    }

    public static LinearLayout buttonRow(MainActivity activity) {
        return createButtonRow(activity);
    }

    public static LinearLayout createActionRow(MainActivity activity) {
        return createButtonRow(activity);
    }

    public static LinearLayout.LayoutParams buttonLayoutParams(Activity activity) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(activity, 46), 1f);
        params.setMargins(dp(activity, 6), 0, dp(activity, 6), 0);
        return params;
    }

    public static LinearLayout.LayoutParams createButtonParams(MainActivity activity) {
        return buttonLayoutParams(activity);
    }

    /** A focusable button whose colours follow focus through the given theme source. */
    public static TextView createButton(Activity activity, String text, boolean primary, ListenerAdapter themeSource) {
        TextView button = createTitle(activity, text, 17, true, 0);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(activity, 18), dp(activity, 10), dp(activity, 18), dp(activity, 10));
        button.setFocusable(true);
        button.setFocusableInTouchMode(true);
        button.setClickable(true);
        button.setTag(primary);
        applyButtonStyle(button, false, themeSource.getState());
        button.setOnFocusChangeListener(new FocusStyleListener(button, themeSource));
        return button;
    }

    /** Focused buttons take the focused colours; a primary button (tag true) keeps its fill otherwise. */
    public static void applyButtonStyle(TextView button, boolean focused, Theme theme) {
        Theme t = theme == null ? Theme.current() : theme;
        boolean primary = Boolean.TRUE.equals(button.getTag());
        int fill = focused ? t.focusedButtonColor : (primary ? t.buttonColor : t.panelColor);
        int border = focused ? t.focusedButtonBorderColor : t.buttonBorderColor;
        int radius = dp(button.getContext(), 10);
        button.setBackground(createRoundedBackground(fill, radius, border, dp(button.getContext(), focused ? 2 : 1)));
        button.setTextColor(focused ? t.focusedButtonTextColor : (primary ? t.buttonTextColor : t.textColor));
    }

    /** Makes the dialog window transparent around the layout's own card and sizes it. */
    public static void applyTransparentWindow(Window window, LinearLayout layout, int width) {
        if (window == null) return;
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(width == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : width, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
    }

    /** Draws a QR matrix black on white with a four-module quiet zone, a few pixels per module. */
    public static Bitmap renderQrBitmap(boolean[][] modules) {
        int count = modules == null ? 0 : modules.length;
        int quiet = 4;
        int scale = 8;
        int side = (count + quiet * 2) * scale;
        int[] pixels = new int[side * side];
        for (int y = 0; y < side; y++) {
            int row = y / scale - quiet;
            for (int x = 0; x < side; x++) {
                int col = x / scale - quiet;
                boolean dark = row >= 0 && row < count && col >= 0 && col < count && modules[row][col];
                pixels[y * side + x] = dark ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, side, side, Bitmap.Config.ARGB_8888);
    }

    /** Remote keys: 1 left, 2 right, 3 up, 4 down; 5 for any key the caller leaves to the system. */
    public static int toRemoteKeyIndex(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return 1;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return 2;
            case KeyEvent.KEYCODE_DPAD_UP:
                return 3;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return 4;
            default:
                return 5;
        }
    }

    // ---- strings and names ----

    public static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    public static String normalize(String value) {
        return trimOrEmpty(value).toLowerCase(Locale.ROOT);
    }

    public static String firstNonBlank(String first, String second) {
        return trimOrEmpty(first).length() > 0 ? first : second;
    }

    public static boolean isHttpsUrl(String value) {
        String url = trimOrEmpty(value);
        return url.regionMatches(true, 0, "https://", 0, 8) && url.length() > 8;
    }

    /** The update and short-link server. */
    public static String getDefaultServerUrl() {
        return "https://cast.example";
    }

    public static String updateHint(String serviceName) {
        String name = trimOrEmpty(serviceName);
        return name.isEmpty() ? "请前往应用市场更新" : "请前往" + name + "更新";
    }

    public static String publishModeMessage(PublishMode mode) {
        return "已切换为" + mode.getDisplayName();
    }

    /** The name's length in units: a character outside ASCII counts two. */
    public static int nameUnits(String name) {
        int units = 0;
        for (int i = 0; i < name.length(); i++) {
            units += name.charAt(i) < 0x80 ? 1 : 2;
        }
        return units;
    }

    public static String normalizeDeviceName(String name) {
        return trimOrEmpty(name).replaceAll("\\s+", " ");
    }

    public static boolean isValidDeviceName(String name) {
        String value = normalizeDeviceName(name);
        if (value.isEmpty() || nameUnits(value) > MAX_NAME_UNITS) return false;
        for (int i = 0; i < value.length(); i++) {
            if (Character.isISOControl(value.charAt(i))) return false;
        }
        return true;
    }

    /** The hint under the name field: what is left, or what is wrong. */
    public static String validateDeviceName(String name) {
        String value = normalizeDeviceName(name);
        if (value.isEmpty()) return "请输入设备名称";
        if (!isValidDeviceName(value)) return invalidNameMessage(value);
        int left = MAX_NAME_UNITS - nameUnits(value);
        return "还可输入 " + (left / 2) + " 个中文字符";
    }

    public static String invalidNameMessage(String name) {
        String value = normalizeDeviceName(name);
        if (value.isEmpty()) return "设备名称不能为空";
        if (nameUnits(value) > MAX_NAME_UNITS) return "设备名称过长：最多 10 个中文字符";
        return "设备名称包含不支持的字符";
    }

    // ---- JSON maps ----

    /** Parses a JSON object into maps and lists of plain values; null when the text is not an object. */
    public static Map<String, Object> parseJsonObject(String text) {
        if (text == null || text.trim().isEmpty()) return null;
        try {
            return toMap(new JSONObject(text));
        } catch (JSONException e) {
            return null;
        }
    }

    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new LinkedHashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toPlain(object.get(key)));
        }
        return map;
    }

    public static Object toPlain(Object value) throws JSONException {
        if (value instanceof JSONObject) return toMap((JSONObject) value);
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) list.add(toPlain(array.get(i)));
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    public static Map getMapValue(String key, Map map) {
        Object value = map == null ? null : map.get(key);
        return value instanceof Map ? (Map) value : null;
    }

    public static String getStringValue(String key, Map map) {
        Object value = map == null ? null : map.get(key);
        return value instanceof String ? (String) value : "";
    }

    public static boolean getBooleanValue(Map map, String key, boolean fallback) {
        Object value = map == null ? null : map.get(key);
        return value instanceof Boolean ? (Boolean) value : fallback;
    }

    public static int getIntValue(Map map, String key, int fallback) {
        Object value = map == null ? null : map.get(key);
        if (value instanceof Integer || value instanceof Long) {
            long number = ((Number) value).longValue();
            if (number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE) return (int) number;
        }
        return fallback;
    }

    public static long getLongValue(Map map, String key, long fallback) {
        Object value = map == null ? null : map.get(key);
        return value instanceof Integer || value instanceof Long ? ((Number) value).longValue() : fallback;
    }

    // ---- system ----

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable(Context context) {
        return isNetworkConnected(context);
    }

    /** A download can go on only with a network. */
    public static boolean canProceed(MainActivity activity) {
        return isNetworkConnected(activity);
    }

    public static boolean isBatteryUnrestricted(Context context) {
        if (Build.VERSION.SDK_INT < 23) return true;
        PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return manager != null && manager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /** Starts the intent only when an activity takes it. */
    public static boolean startIfResolvable(Context context, Intent intent) {
        PackageManager manager = context.getPackageManager();
        if (manager == null || intent.resolveActivity(manager) == null) return false;
        try {
            context.startActivity(intent);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Where a downloaded update package is kept until it is installed (the file UpdateApkProvider serves). */
    public static File getUpdateApkFile(Context context) {
        return UpdateApkProvider.apkFile(context);
    }

    public static void deleteUpdateApkFile(Context context) {
        File file = getUpdateApkFile(context);
        if (file.exists()) file.delete();
    }

    /** Deletes the package and anything else left in its folder (a partial download). */
    public static void deleteUpdateFile(Context context) {
        File dir = getUpdateApkFile(context).getParentFile();
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) return;
        for (File file : files) file.delete();
    }

    /** A cached answer may be reused until its TTL has passed since it was fetched. */
    public static boolean isCacheFresh(CanvasState cached, CastSession session, long now) {
        if (cached == null || session == null || !session.cacheHit || cached.fetchedAt <= 0L) return false;
        long age = now - cached.fetchedAt;
        return age >= 0L && age < Math.max(1L, session.nextTtlSeconds) * 1000L;
    }

    /** Where the update manifest of this app, platform and channel is published. */
    public static String updateManifestUrl(String deviceType, String productId) {
        return ReceiverEnvironment.baseUrl() + "/" + ReceiverEnvironment.getAppId() + "/update/manifest."
                + deviceType + "." + productId + ".json";
    }

    /**
     * Fetches the update manifest over HTTPS (policy-checked, no redirects, at most 64 KiB),
     * caches it through the support object and decides on it. When the server cannot be reached,
     * the cached manifest answers instead, marked failOpen with the error.
     */
    public static CastSession fetchWithCache(InstallSourceGate writer, CastReceiverSupport support, int currentVersion,
            String deviceType, String productId, long now, boolean storeBuild, boolean forced) {
        AppUpdater updater = (AppUpdater) support.delegate;
        String accepted = updater.store.acceptedRevision();
        try {
            String json = fetchText(updateManifestUrl(deviceType, productId), 65536);
            AppUpdateManifest manifest = AppUpdateManifest.parse(json, deviceType, productId);
            support.cacheUpdateManifest(now, json);
            return CastSession.fromManifest(manifest, currentVersion, accepted, false, false, "");
        } catch (Exception e) {
            String error = e.getClass().getSimpleName();
            CastSession cached = CastSession.fromHost(updater.store.readUpdateManifest(), currentVersion, accepted, deviceType, productId);
            return new CastSession((AppUpdateManifest) cached.manifest, (UpdateDecision) cached.decision,
                    CastSession.RETRY_TTL_SECONDS, cached.cacheHit, true, error);
        }
    }

    public static String fetchText(String url, int maxBytes) throws java.io.IOException {
        javax.net.ssl.HttpsURLConnection connection = receiver.support.ReceiverSupport.openHttpsConnection(
                new java.net.URL(url), "GET", NetworkPolicy.RECEIVER_POLICY);
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        connection.setRequestProperty("Accept", "application/json");
        try {
            int code = connection.getResponseCode();
            if (code != 200) throw new java.io.IOException("HTTP " + code);
            try (java.io.InputStream input = connection.getInputStream()) {
                java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    if (output.size() + read > maxBytes) throw new java.io.IOException("manifest too large");
                    output.write(buffer, 0, read);
                }
                return new String(output.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }

    /** The receiver's settings as the runtime takes them: the device name the user chose or the device's own, the publish mode, the video-end hold, enhancement and the legal state. */
    public static SessionConfig createReceiverConfig(Context context, LegalAcceptanceStore store) {
        SessionConfig config = new SessionConfig();
        String name = trimOrEmpty(store.prefs.getString("custom_device_name", ""));
        if (name.isEmpty()) {
            try {
                name = DeviceIdentity.deviceId(context);
            } catch (Throwable e) {
                name = "蜡笔投屏";
            }
        }
        config.setName(name);
        // The runtime's video-end hold: 1 auto, 2 exit, 3 stay, in EndAction's order.
        config.pollCount = store.videoEndBehavior().ordinal() + 1;
        config.cacheEnabled = store.isVideoQualityEnhancementEnabled();
        // The publish mode (1 LAN, 3 directed) as the receiver's visibility, as VisibilityTask sets it.
        config.concurrency = store.lanSearchMode().getPriority();
        // The player setting as the receiver's preferred route (build() feeds it to retryCount): 5 SYSTEM, 3 LEGACY_EXO.
        config.scanLimit = store.preferredPlayerRoute() == PlayerType.SYSTEM ? 5 : 3;
        // The consent state the runtime admits by, read afresh (as ConsentInitializer refreshes it).
        LegalManager.getCache(context).reload();
        config.streamType = LegalManager.getCache(context);
        return config;
    }

    /** The brand bar of the playback screen: shown only once consent is given. */
    public static SourceOptions buildMediaConfig(Context context, boolean allowed) {
        DeadlineLatch spec = new DeadlineLatch(2);
        spec.closed = allowed;
        spec.state = R.drawable.logo_home;
        spec.lock = context.getString(R.string.app_name);
        return new SourceOptions(spec);
    }
}
