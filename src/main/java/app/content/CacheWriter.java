package app.content;

import android.text.Html;

/** Turns a legal document's HTML into the plain text the dialog shows. */
public final class CacheWriter {
    private CacheWriter() {}

    public static String render(String html) {
        if (html == null) return "";
        CharSequence text = android.os.Build.VERSION.SDK_INT >= 24
                ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(html);
        return text.toString().trim();
    }
}
