/*
 * Holds twelve overlay card settings, nine of them typed Object so they can carry either Strings
 * or the source objects from the card and remote packages, depending on which constructor built
 * the card. The String constructors turn null into empty strings, the no-argument constructor
 * fills display defaults, and the copy constructor rejects empty required values. The static
 * factories fill the String constructors positionally, either from legal and environment helpers
 * or from a network monitor's nested caches.
 */
package app.update;

import app.card.AccentColorSource;
import app.card.AnchorSource;
import app.card.BackgroundColorSource;
import app.card.BackgroundSource;
import app.card.CardSizeSource;
import app.card.TextColorSource;
import app.card.UserSource;
import app.castplayer.NetworkMonitor;
import app.legal.AppConfig;
import app.legal.LegalCache;
import app.meta.AppInfo;
import app.playback.ContentSource;
import app.remote.ServerSource;

public final class OverlayCard {
    public String messageId;
    public Object serverUrl;
    public Object content;
    public Object anchor;
    public Object background;
    public long displayMillis;
    public int opacity;
    public Object backgroundColor;
    public Object textColor;
    public Object accentColor;
    public Object cardSize;
    public Object userId;

    public OverlayCard(
        String messageId,
        String serverUrl,
        String content,
        String anchor,
        String background,
        long displayMillis,
        int opacity,
        String backgroundColor,
        String textColor,
        String accentColor
    ) {
        // Delegates with empty cardSize and userId, so a card made here fails the copy
        // constructor's cardSize check.
        this(messageId, serverUrl, content, anchor, background, displayMillis, opacity, backgroundColor, textColor, accentColor, "", "");
    }

    public OverlayCard(
        String messageId,
        String serverUrl,
        String content,
        String anchor,
        String background,
        long displayMillis,
        int opacity,
        String backgroundColor,
        String textColor,
        String accentColor,
        String cardSize,
        String userId
    ) {
        // value maps each null argument to an empty string, so these fields are never null after
        // this constructor.
        this.messageId = value(messageId);
        this.serverUrl = value(serverUrl);
        this.content = value(content);
        this.anchor = value(anchor);
        this.background = value(background);
        this.displayMillis = displayMillis;
        this.opacity = opacity;
        this.backgroundColor = value(backgroundColor);
        this.textColor = value(textColor);
        this.accentColor = value(accentColor);
        this.cardSize = value(cardSize);
        this.userId = value(userId);
    }

    /**
     * Copies a card, validating that every required field is set.
     */
    public OverlayCard(OverlayCard source) {
        String messageId = source.messageId;
        // Checks run in field order, so the first empty value names the exception, and a null or
        // empty messageId fails first.
        requireNonEmpty(messageId, "messageId");
        this.messageId = messageId;
        // Each field must already hold a String or null, since a source object stored by the
        // source-typed constructor makes the cast throw ClassCastException; serverUrl is copied
        // without a check.
        serverUrl = (String) source.serverUrl;
        String content = (String) source.content;
        requireNonEmpty(content, "content");
        this.content = content;
        String anchor = (String) source.anchor;
        requireNonEmpty(anchor, "anchor");
        this.anchor = anchor;
        displayMillis = source.displayMillis;
        String background = (String) source.background;
        requireNonEmpty(background, "background");
        this.background = background;
        opacity = source.opacity;
        String backgroundColor = (String) source.backgroundColor;
        requireNonEmpty(backgroundColor, "backgroundColor");
        this.backgroundColor = backgroundColor;
        String textColor = (String) source.textColor;
        requireNonEmpty(textColor, "textColor");
        this.textColor = textColor;
        String accentColor = (String) source.accentColor;
        requireNonEmpty(accentColor, "accentColor");
        this.accentColor = accentColor;
        String cardSize = (String) source.cardSize;
        requireNonEmpty(cardSize, "cardSize");
        this.cardSize = cardSize;
        String userId = (String) source.userId;
        requireNonEmpty(userId, "userId");
        this.userId = userId;
    }

    public OverlayCard() {
        // Leaves messageId, content and userId null, so copying a default card throws 'messageId
        // is required.'
        serverUrl = "";
        anchor = "topRight";
        displayMillis = 30000L;
        background = "opaque";
        opacity = 90;
        backgroundColor = "#CC000000";
        textColor = "#FFFFFF";
        accentColor = "#4C8DFF";
        cardSize = "normal";
    }

    public OverlayCard(long displayMillis, int opacity, ServerSource serverUrl, String messageId, ContentSource content,
            AnchorSource anchor, BackgroundSource background, BackgroundColorSource backgroundColor,
            TextColorSource textColor, AccentColorSource accentColor, CardSizeSource cardSize, UserSource userId) {
        this.displayMillis = displayMillis;
        this.opacity = opacity;
        // Stores the source objects themselves rather than resolved strings; messageId is the only
        // String argument.
        this.serverUrl = serverUrl;
        this.messageId = messageId;
        this.content = content;
        this.anchor = anchor;
        this.background = background;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.accentColor = accentColor;
        this.cardSize = cardSize;
        this.userId = userId;
    }

    public static OverlayCard create(String language) {
        // Arguments fill the ten-argument constructor in order, so the platform lands in content,
        // the analytics channel in anchor, the release date in background and the two legal URLs
        // in textColor and accentColor, with zero timing and opacity; language only selects those
        // two URLs.
        return new OverlayCard("100002", LegalUrls.urlOrDefault("https://service.example", "https://service.example"),
                ReceiverEnvironment.platform(), ReceiverEnvironment.analyticsChannelId(), LegalUrls.releaseDate, 0L, 0, "",
                LegalUrls.userAgreementUrl(language), LegalUrls.privacyPolicyUrl(language));
    }

    public static OverlayCard fromPayload(NetworkMonitor state, int progress, long viewId) {
        // Expects state.first to be a LegalCache whose host is an AppConfig and whose config and
        // store are LegalCaches hosting AppInfo values; any other shape throws ClassCastException.
        LegalCache store = (LegalCache) state.first;
        AppConfig identity = (AppConfig) store.host;
        String appId = identity.appId;
        AppInfo first = (AppInfo) ((LegalCache) store.config).host;
        String firstValue = first.url;
        AppInfo second = (AppInfo) ((LegalCache) store.store).host;
        String secondValue = second.url;
        String firstDetail = (String) first.sha256;
        String secondDetail = (String) second.sha256;
        // Positional mapping sends viewId to displayMillis, progress to opacity, the two AppInfo
        // urls to textColor and accentColor, and their sha256 values to cardSize and userId.
        return new OverlayCard(appId, identity.productDomain, identity.platform, identity.channel, identity.requiredRevision, viewId, progress, identity.buildTag, firstValue, secondValue, firstDetail, secondDetail);
    }

    public static void requireNonEmpty(String value, String name) {
        // A null or empty value throws, with the field name leading the message, such as 'content
        // is required.'
        if (value == null || value.length() == 0) throw new IllegalArgumentException(name.concat(" is required."));
    }

    private static String value(String s) {
        return s == null ? "" : s;
    }

    /**
     * value must be non-null; isHexColor(7, "#4C8DFF") is true, while a different length, a
     * missing leading '#', or a character such as 'G' gives false, and both letter cases are
     * accepted.
     */
    public static boolean isHexColor(int length, String value) {
        if (value.length() != length || value.charAt(0) != '#') {
            return false;
        }
        for (int index = 1; index < value.length(); index++) {
            char current = value.charAt(index);
            if ((current < '0' || current > '9') && (current < 'a' || current > 'f')
                && (current < 'A' || current > 'F')) {
                return false;
            }
        }
        return true;
    }
}
