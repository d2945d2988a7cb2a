/*
 * Handles the SOAP actions of a danmaku-and-card overlay extension service. handleCommand picks
 * the action, pulls arguments out of the request XML and validates them, then returns either a
 * response body or an Accepted=0 reply with a reason code. Pushes are validated outside the lock.
 * Under lock they then check options, pass admission through the shared SsdpMessage, and hand off
 * to the sink through a TaskRunner posted to its handler. The LoadLimiter in state holds the
 * current options and the card table that cancel, list and state queries read. Each method reads
 * sink into a local once per call.
 */
package cast.extension;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.access.CastSessionOwner;
import app.cast.CaptionStyle;
import app.cast.CastLog;
import app.cast.TaskRunner;
import app.overlay.DanmakuOverlayView;
import app.overlay.OverlayBackend;
import app.overlay.OverlayRootView;
import app.update.OverlayCard;
import com.pelvilia.receiver.airplay.AirPlayStatusCodes;
import com.pelvilia.receiver.player.exolegacy.ReceiverConstants;
import com.jalrobex.labi.cast.receiver.analytics.ConnectionState;
import java.util.ArrayList;
import java.util.Map;
import app.settings.DanmakuOptions;
import app.settings.LoadLimiter;
import app.state.OverlaySink;

/**
 * 弹幕 + 卡片叠加层 Extension Service 的命令处理：解析 SOAP 参数、校验、准入，并把结果转交渲染端。
 */
public final class OverlayCommandHandler {

    /**
     * Passed to every SoapUtils.buildResponse call, so all replies from this handler name the same
     * service type.
     */
    private static final String SERVICE_TYPE = "urn:schemas-pelvilia-com:service:CastExtension:2";

    /** 渲染端；为 null 时所有推送都以 disabled 拒绝。 */
    public volatile OverlaySink sink;
    public final CastLog logger;
    /**
     * Monitor that makes the options check, admission, card table change and sink hand-off of one
     * push, cancel or option patch a single step.
     */
    public final Object lock;
    /**
     * Volatile and read into a local at the start of each use, so one call works against a single
     * LoadLimiter even if the field is reassigned.
     */
    public volatile LoadLimiter state;
    /**
     * Shared by both push paths for the recent-id check, the per-user acquire with the "overlay"
     * key and the global acquire.
     */
    public final SsdpMessage admission;
    public final ControlService clock;

    /**
     * Starts with a fresh LoadLimiter and SsdpMessage and no sink, so every push is refused as
     * disabled until sink is assigned.
     */
    public OverlayCommandHandler() {
        final ControlService defaultClock = SsdpMessage.DEFAULT_CLOCK;
        final LoadLimiter initialState = new LoadLimiter();
        final SsdpMessage initialAdmission = new SsdpMessage();
        logger = new CastLog(false);
        lock = new Object();
        state = initialState;
        admission = initialAdmission;
        clock = defaultClock;
    }

    /** 是否为本服务支持的动作。 */
    public static boolean isOverlayAction(final String action) {
        // The five names here must match the branches of handleCommand; an action accepted here
        // but not dispatched there ends in invalidActionError.
        return "PushOverlayMessage".equals(action) || "SetOverlayOptions".equals(action)
                || "GetOverlayState".equals(action) || "CancelOverlayMessage".equals(action)
                || "ListOverlayCards".equals(action);
    }

    /** 转义 JSON 字符串中的双引号与反斜杠。 */
    @NonNull
    public static String escapeJson(@Nullable final String text) {
        // Null and empty both give an empty string. Only the two characters are prefixed with a
        // backslash, so the input a"b\c becomes a\"b\\c.
        if (text != null && text.length() != 0) {
            final StringBuilder builder = new StringBuilder(text.length());
            for (int i = 0; i < text.length(); i++) {
                final char ch = text.charAt(i);
                if (ch != '"' && ch != '\\') {
                    builder.append(ch);
                } else {
                    builder.append('\\');
                    builder.append(ch);
                }
            }
            return builder.toString();
        }
        return "";
    }

    @NonNull
    public static String describeOptions(@NonNull final DanmakuOptions options) {
        // Builds the options fragment shared by getState and applyOptions. Booleans are written as
        // 1 or 0 and numbers in decimal, so enabled options with opacity 90 begin
        // <DanmakuEnabled>1</DanmakuEnabled><Opacity>90</Opacity>, in the fixed element order of
        // this chain.
        final StringBuilder builder = new StringBuilder("<DanmakuEnabled>").append(options.enabled ? "1" : "0")
                .append("</DanmakuEnabled><Opacity>").append(options.opacity)
                .append("</Opacity><Density>").append(options.density)
                .append("</Density><DisplayArea>").append(options.displayArea)
                .append("</DisplayArea><ShowNickname>").append(options.showNickname ? "1" : "0")
                .append("</ShowNickname><FontScale>").append(options.fontScale)
                .append("</FontScale><SpeedFactor>").append(options.speedFactor)
                .append("</SpeedFactor><CardEnabled>");
        // Appends the CardEnabled flag and its closing tag to builder and returns the finished
        // string.
        return ReceiverConstants.appendTwoAndGet(options.cardEnabled ? "1" : "0", "</CardEnabled>", builder);
    }

    /** 去掉所有 ISO 控制字符。 */
    @NonNull
    public static String stripControlChars(@Nullable final String text) {
        // Character.isISOControl covers U+0000 to U+001F and U+007F to U+009F, so tabs and
        // newlines are removed too: a tab b newline becomes ab. Null gives an empty string.
        if (text != null && text.length() != 0) {
            final StringBuilder builder = new StringBuilder(text.length());
            for (int i = 0; i < text.length(); i++) {
                final char ch = text.charAt(i);
                if (!Character.isISOControl(ch)) {
                    builder.append(ch);
                }
            }
            return builder.toString();
        }
        return "";
    }

    /** 命令分发入口，返回 SOAP response 或 SOAP fault 的 XML 串。 */
    @NonNull
    public String handleCommand(@NonNull final String action, @NonNull final String args) {
        if ("PushOverlayMessage".equals(action)) {
            // 两类消息：card 为卡片，danmaku 为弹幕；其余 MessageType（含缺失）一律 invalidPayload
            final String messageType = DlnaUtils.extractXmlElement(args, "MessageType");
            // Id, user and timestamp are read before the type is checked, so even an
            // invalidPayload reply can echo the id and log the user.
            final String probeId = DlnaUtils.extractXmlElement(args, "MessageId");
            final String probeUserId = DlnaUtils.extractXmlElement(args, "UserId");
            final String probeTs = DlnaUtils.extractXmlElement(args, "Timestamp");
            final boolean cardKind = "card".equals(messageType);
            // All three of id, user and timestamp must be non-empty as well; an empty one falls
            // through to invalidPayload below.
            if (("danmaku".equals(messageType) || cardKind)
                    && probeId.length() != 0 && probeUserId.length() != 0 && probeTs.length() != 0) {
                final long sentAtMs;
                try {
                    // Surrounding whitespace is trimmed. A non-numeric value, or one outside the
                    // long range, throws and is refused as invalidPayload.
                    sentAtMs = Long.parseLong(probeTs.trim());
                } catch (final NumberFormatException e) {
                    return rejectMessage(action, probeId, probeUserId, "invalidPayload");
                }
                // 发送时间与本机时钟相差超过 30 秒即拒绝
                if (Math.abs(System.currentTimeMillis() - sentAtMs) > 30000L) {
                    // For example, with now at 1,000,000 and a sent time of 960,000, the
                    // difference is 40,000 ms and the message is refused. A sent time of 975,000
                    // differs by 25,000 and passes. Timestamps ahead of the local clock count the
                    // same way.
                    return rejectMessage(action, probeId, probeUserId, "invalidTimestamp");
                }
                // The type is known to be card or danmaku here; only the danmaku path receives the
                // parsed sent time.
                if (cardKind) {
                    return pushCard(action, args, probeId, probeUserId);
                }
                return pushDanmaku(action, args, probeId, probeUserId, sentAtMs);
            }
            return rejectMessage(action, probeId, probeUserId, "invalidPayload");
        } else if ("SetOverlayOptions".equals(action)) {
            return setOptions(action, args);
        } else if ("GetOverlayState".equals(action)) {
            return getState(action);
        } else if ("CancelOverlayMessage".equals(action)) {
            return cancelMessage(action, args);
        } else if ("ListOverlayCards".equals(action)) {
            return listCards(action);
        }
        // Any action not named above gets the generic invalid-action fault instead of an
        // Accepted=0 reply.
        return DlnaUtils.invalidActionError();
    }

    /** 取消一张卡片；只有确实从状态中移除时才通知渲染端。 */
    @NonNull
    public String cancelMessage(@NonNull final String action, @NonNull final String args) {
        final String msgId = DlnaUtils.extractXmlElement(args, "MessageId");
        final OverlayCard found;
        synchronized (lock) {
            final LoadLimiter current = state;
            // An empty id skips removal, so found stays null and the reply is Cancelled=0.
            if (msgId.length() == 0) {
                found = null;
            } else {
                // Removal happens under lock, so it cannot interleave with pushCard admitting a
                // card into the same LoadLimiter.
                found = current.removeCard(msgId);
            }
            if (found != null) {
                final OverlaySink currentSink = sink;
                if (currentSink != null) {
                    try {
                        // A sink that is not an OverlayRootView throws ClassCastException here,
                        // which the catch below logs. The card stays removed and the reply still
                        // reports Cancelled=1.
                        final OverlayRootView root = (OverlayRootView) currentSink;
                        if (msgId.length() != 0) {
                            // The cancel is handed to root.handler as a TaskRunner carrying the id
                            // and 15, the same pattern pushCard uses with 14 and applyOptions with
                            // 16.
                            root.handler.post(new TaskRunner(root, msgId, 15));
                        }
                    } catch (final RuntimeException e) {
                        logger.log(4, "dlna-cast-extension", "overlay.card.cancel-sink-failed",
                                "msgId=" + msgId + " error=" + e.getClass().getSimpleName(), e);
                    }
                }
            }
        }
        // Logging and reply building run after the lock is released; found is already fixed by
        // then.
        logger.debug("dlna-cast-extension", "overlay.card.cancelled",
                AirPlayStatusCodes.concatBuilder("msgId=", msgId, " cancelled=").append(found != null ? "1" : "0")
                        .toString());
        return SoapUtils.buildResponse(action, SERVICE_TYPE,
                "<Cancelled>" + (found != null ? "1" : "0") + "</Cancelled>");
    }

    @NonNull
    public String getState(@NonNull final String action) {
        // The reply is the options fragment, then ActiveDanmakuCount taken from the LoadLimiter's
        // limit field under its monitor, then ActiveCardCount from countActiveCards at the current
        // time.
        final DanmakuOptions options = state.getOptions();
        final String optionsXml = describeOptions(options);
        final LoadLimiter current = state;
        final int activeDanmakuCount;
        synchronized (current) {
            activeDanmakuCount = current.limit;
        }
        return SoapUtils.buildResponse(action, SERVICE_TYPE,
                optionsXml
                + "<ActiveDanmakuCount>" + activeDanmakuCount
                + "</ActiveDanmakuCount><ActiveCardCount>"
                + state.countActiveCards(System.currentTimeMillis()) + "</ActiveCardCount>");
    }

    /** 列出当前未过期的卡片，以 JSON 数组（XML 转义后）放入 {@code <Cards>}。 */
    @NonNull
    public String listCards(@NonNull final String action) {
        // state and the clock are read once, so the prune and every remaining-time figure use the
        // same LoadLimiter and the same instant.
        final LoadLimiter current = state;
        final long nowMs = System.currentTimeMillis();
        final ArrayList<CardSnapshot> cards;
        synchronized (current) {
            // Expired cards are pruned first under the same monitor, so the snapshot below only
            // holds cards still present after pruning.
            current.pruneExpired(nowMs);
            cards = new ArrayList<>(current.cards.size());
            // Entries are copied into CardSnapshot objects while the monitor is held, and the JSON
            // is built after release, so formatting does not hold the LoadLimiter.
            for (final Object item : current.cards.entrySet()) {
                final CardEntry entry = (CardEntry) ((Map.Entry) item).getValue();
                final OverlayCard card = entry.card;
                final String msgId = card.messageId;
                // pushCard stores the card title in the serverUrl field, and it is read back from
                // there.
                final String title = (String) card.serverUrl;
                final String anchor = (String) card.anchor;
                final long ttlMs = card.displayMillis;
                final long addedAtMs = entry.addedAtMs;
                // 剩余存活时间（毫秒），不为负
                long remainingMs = 0L;
                // With a ttl of 30,000 and a card added 10,000 ms ago, left is 20,000. If the
                // clock moved backwards, elapsed is clamped to 0, giving the full 30,000. A ttl of
                // 0, or an elapsed time past the ttl, gives 0.
                if (ttlMs > 0L) {
                    long elapsedMs = nowMs - addedAtMs;
                    if (elapsedMs < 0L) {
                        elapsedMs = 0L;
                    }
                    final long left = ttlMs - elapsedMs;
                    if (left > 0L) {
                        remainingMs = left;
                    }
                }
                final String userId = (String) card.userId;
                cards.add(new CardSnapshot(msgId, title, anchor, userId, remainingMs));
            }
        }
        // Produces, for example,
        // [{"msgId":"m1","title":"Hi","anchor":"topRight","ttlRemainingMs":20000,"userId":"u1"}].
        // ttlRemainingMs is the only unquoted value, and an empty list gives [].
        final StringBuilder entries = new StringBuilder("[");
        for (int i = 0; i < cards.size(); i++) {
            final CardSnapshot snapshot = cards.get(i);
            if (i > 0) {
                entries.append(',');
            }
            entries.append("{\"msgId\":\"");
            entries.append(escapeJson(snapshot.msgId));
            entries.append("\",\"title\":\"");
            entries.append(escapeJson(snapshot.title));
            entries.append("\",\"anchor\":\"");
            entries.append(escapeJson(snapshot.anchor));
            entries.append("\",\"ttlRemainingMs\":");
            entries.append(snapshot.ttlRemainingMs);
            entries.append(",\"userId\":\"");
            entries.append(escapeJson(snapshot.userId));
            entries.append("\"}");
        }
        entries.append(']');
        // The JSON text is XML-escaped once more so it sits as text inside <Cards>. A client has
        // to undo the XML escaping before parsing the JSON.
        return SoapUtils.buildResponse(action, SERVICE_TYPE,
                "<CardCount>" + cards.size() + "</CardCount><Cards>"
                        + SoapUtils.escapeXml(entries.toString()) + "</Cards>");
    }

    @NonNull
    public String pushDanmaku(@NonNull final String action, @NonNull final String args,
                              @NonNull final String messageId, @NonNull final String userId,
                              long sentAtMs) {
        // Control characters are stripped before the emptiness and length checks, so content made
        // only of them is refused as invalidPayload.
        final String rawContent = stripControlChars(DlnaUtils.extractXmlElement(args, "Content"));
        if (rawContent.length() == 0) {
            return rejectMessage(action, messageId, userId, "invalidPayload");
        }
        // Length is counted in code points. 50 emoji, each a surrogate pair, make 100 chars but
        // pass; 51 code points are refused as tooLong.
        final int contentLength = rawContent.codePointCount(0, rawContent.length());
        if (contentLength > 50) {
            return rejectMessage(action, messageId, userId, "tooLong");
        }
        // Optional fields take a default when empty. A non-empty value outside the allowed set is
        // refused as invalidPayload; for example, Mode=left is refused.
        String mode = DlnaUtils.extractXmlElement(args, "Mode");
        if (mode.length() == 0) mode = "scroll";
        if (!"scroll".equals(mode) && !"top".equals(mode) && !"bottom".equals(mode)) {
            return rejectMessage(action, messageId, userId, "invalidPayload");
        }
        String color = DlnaUtils.extractXmlElement(args, "Color");
        if (color.length() == 0) color = "#FFFFFF";
        // Color must be # followed by six hex digits in either case: #1a2B3c passes, while #FFF
        // and #GGGGGG are refused.
        if (color.length() != 7 || color.charAt(0) != '#') {
            return rejectMessage(action, messageId, userId, "invalidPayload");
        }
        for (int i = 1; i < color.length(); i++) {
            final char ch = color.charAt(i);
            final boolean hex = (ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'f') || (ch >= 'A' && ch <= 'F');
            if (!hex) return rejectMessage(action, messageId, userId, "invalidPayload");
        }
        String fontSize = DlnaUtils.extractXmlElement(args, "FontSize");
        if (fontSize.length() == 0) fontSize = "normal";
        if (!"xsmall".equals(fontSize) && !"small".equals(fontSize)
                && !"normal".equals(fontSize) && !"large".equals(fontSize)) {
            return rejectMessage(action, messageId, userId, "invalidPayload");
        }
        // Nickname may be empty; after stripping it may hold at most 16 code points.
        final String nickname = stripControlChars(DlnaUtils.extractXmlElement(args, "Nickname"));
        if (nickname.codePointCount(0, nickname.length()) > 16) {
            return rejectMessage(action, messageId, userId, "invalidPayload");
        }
        // fontSize goes into owner, userId into font and nickname into timing. Code reading this
        // CaptionStyle through CastSessionOwner has to follow this mapping.
        final CaptionStyle request = new CaptionStyle();
        request.id = messageId;
        request.text = rawContent;
        request.scrollMode = mode;
        request.foregroundColor = color;
        request.owner = fontSize;
        request.font = userId;
        request.timing = nickname;
        final CastSessionOwner snapshot = new CastSessionOwner(request);
        // Everything above runs without the lock. From here the options check, recent-id check,
        // both acquires and the sink hand-off run as one step.
        synchronized (lock) {
            final LoadLimiter current = state;
            final OverlaySink currentSink = sink;
            // Disabled or sink-less state is checked first, so while disabled nothing is marked
            // seen and no acquire is taken.
            if (!current.getOptions().enabled || currentSink == null) {
                return rejectMessage(action, messageId, userId, "disabled");
            }
            // 去重先于限流：重复消息不消耗限流额度
            if (admission.wasSeenRecently(messageId)) {
                return rejectMessage(action, messageId, userId, "duplicate");
            }
            if (!admission.tryAcquire(userId, "overlay")) {
                return rejectMessage(action, messageId, userId, "rateLimited");
            }
            if (!admission.tryAcquireGlobal()) {
                return rejectMessage(action, messageId, userId, "busy");
            }
            // The id is marked only after both acquires succeed, so a message refused as
            // rateLimited or busy can be resent with the same id.
            admission.markSeen(messageId);
            try {
                // A ClassCastException or other RuntimeException from the sink is logged by the
                // catch below. The reply still says Accepted=1, and the id is already marked seen.
                final DanmakuOverlayView view = ((OverlayRootView) currentSink).playerView;
                // A released view drops the danmaku without error. The reply is still Accepted=1
                // and the id stays marked seen, so a resend is refused as duplicate.
                if (!view.released) {
                    ((OverlayBackend) view.backendView).addItem(snapshot);
                }
            } catch (final RuntimeException e) {
                logger.log(4, "dlna-cast-extension", "overlay.push.sink-failed",
                        "msgId=" + messageId + " userId=" + userId + " error=" + e.getClass().getSimpleName(), e);
            }
        }
        logger.debug("dlna-cast-extension", "overlay.push.accepted", "msgId=" + messageId + " userId=" + userId);
        // The id is XML-escaped before being echoed, because it comes straight from the request.
        return SoapUtils.buildResponse(action, SERVICE_TYPE,
                "<Accepted>1</Accepted><MessageId>" + SoapUtils.escapeXml(messageId) + "</MessageId>");
    }

    @NonNull
    private String pushCard(@NonNull final String action, @NonNull final String args,
                            @NonNull final String messageId, @NonNull final String userId) {
        // Title may be empty, but after stripping it may hold at most 20 code points. Content must
        // be non-empty and at most 100.
        final String title = stripControlChars(DlnaUtils.extractXmlElement(args, "Title"));
        if (title.codePointCount(0, title.length()) > 20) {
            return rejectMessage(action, messageId, userId, "tooLong");
        }
        final String content = stripControlChars(DlnaUtils.extractXmlElement(args, "Content"));
        if (content.length() == 0) {
            return rejectMessage(action, messageId, userId, "invalidPayload");
        }
        if (content.codePointCount(0, content.length()) > 100) {
            return rejectMessage(action, messageId, userId, "tooLong");
        }
        String anchor = DlnaUtils.extractXmlElement(args, "Anchor");
        if (anchor.length() == 0) anchor = "topRight";
        if (!"topLeft".equals(anchor) && !"topRight".equals(anchor)
                && !"bottomLeft".equals(anchor) && !"bottomRight".equals(anchor)
                && !"topCenter".equals(anchor) && !"bottomCenter".equals(anchor)) {
            return rejectMessage(action, messageId, userId, "invalidAnchor");
        }
        // TtlMs defaults to 30,000 when empty. 0 is accepted, while a negative or unparsable value
        // is refused as invalidPayload.
        long ttlMs = 30000L;
        final String ttlText = DlnaUtils.extractXmlElement(args, "TtlMs");
        if (ttlText.length() > 0) {
            try {
                ttlMs = Long.parseLong(ttlText.trim());
            } catch (final NumberFormatException e) {
                return rejectMessage(action, messageId, userId, "invalidPayload");
            }
            if (ttlMs < 0) {
                return rejectMessage(action, messageId, userId, "invalidPayload");
            }
        }
        String background = DlnaUtils.extractXmlElement(args, "Background");
        if (background.length() == 0) background = "opaque";
        if (!"opaque".equals(background) && !"translucent".equals(background)
                && !"transparent".equals(background)) {
            return rejectMessage(action, messageId, userId, "invalidStyle");
        }
        // CardOpacity defaults to 90. A given value must lie in 40 to 100 inclusive, so 39 and 101
        // are refused as invalidStyle.
        int opacity;
        final String opacityText = DlnaUtils.extractXmlElement(args, "CardOpacity");
        if (opacityText.length() > 0) {
            try {
                opacity = Integer.parseInt(opacityText.trim());
            } catch (final NumberFormatException e) {
                return rejectMessage(action, messageId, userId, "invalidStyle");
            }
            if (opacity < 40 || opacity > 100) {
                return rejectMessage(action, messageId, userId, "invalidStyle");
            }
        } else {
            opacity = 90;
        }
        String backgroundColor = DlnaUtils.extractXmlElement(args, "BackgroundColor");
        if (backgroundColor.length() == 0) backgroundColor = "#CC000000";
        // The default background is nine characters long and is checked with 9, while text and
        // accent colors use 7, matching their defaults #FFFFFF and #4C8DFF.
        if (!OverlayCard.isHexColor(9, backgroundColor)) {
            return rejectMessage(action, messageId, userId, "invalidStyle");
        }
        String textColor = DlnaUtils.extractXmlElement(args, "TextColor");
        if (textColor.length() == 0) textColor = "#FFFFFF";
        if (!OverlayCard.isHexColor(7, textColor)) {
            return rejectMessage(action, messageId, userId, "invalidStyle");
        }
        String accentColor = DlnaUtils.extractXmlElement(args, "AccentColor");
        if (accentColor.length() == 0) accentColor = "#4C8DFF";
        if (!OverlayCard.isHexColor(7, accentColor)) {
            return rejectMessage(action, messageId, userId, "invalidStyle");
        }
        String cardSize = DlnaUtils.extractXmlElement(args, "CardSize");
        if (cardSize.length() == 0) cardSize = "normal";
        if (!"normal".equals(cardSize) && !"large".equals(cardSize)) {
            return rejectMessage(action, messageId, userId, "invalidStyle");
        }
        // The admission time is taken before the lock, so admitCard and later remaining-time
        // figures in listCards measure from this moment.
        final long nowMs = System.currentTimeMillis();
        final OverlayCard parsed = new OverlayCard();
        parsed.messageId = messageId;
        parsed.serverUrl = title;
        parsed.content = content;
        parsed.anchor = anchor;
        parsed.displayMillis = ttlMs;
        parsed.background = background;
        parsed.opacity = opacity;
        parsed.backgroundColor = backgroundColor;
        parsed.textColor = textColor;
        parsed.accentColor = accentColor;
        parsed.cardSize = cardSize;
        parsed.userId = userId;
        final OverlayCard card = new OverlayCard(parsed);
        final ConnectionState admitted;
        // Cards check cardEnabled rather than enabled and have no recent-id check; admitCard alone
        // decides whether the card fits.
        synchronized (lock) {
            final LoadLimiter current = state;
            final OverlaySink currentSink = sink;
            if (!current.getOptions().cardEnabled || currentSink == null) {
                return rejectMessage(action, messageId, userId, "disabled");
            }
            if (!admission.tryAcquire(userId, "overlay")) {
                return rejectMessage(action, messageId, userId, "rateLimited");
            }
            if (!admission.tryAcquireGlobal()) {
                return rejectMessage(action, messageId, userId, "busy");
            }
            admitted = current.admitCard(card, nowMs);
            // A not-ready result is refused as tooMany; by then the per-user and global acquires
            // above have already succeeded.
            if (!admitted.ready) {
                return rejectMessage(action, messageId, userId, "tooMany");
            }
            try {
                final OverlayRootView root = (OverlayRootView) currentSink;
                // The admitted card is handed to root.handler as a TaskRunner with 14. A sink
                // failure is logged, and the card stays in the LoadLimiter.
                root.handler.post(new TaskRunner(root, card, 14));
            } catch (final RuntimeException e) {
                logger.log(4, "dlna-cast-extension", "overlay.push.sink-failed",
                        "msgId=" + messageId + " userId=" + userId + " error=" + e.getClass().getSimpleName(), e);
            }
        }
        // replace= logs the connected flag of the result returned by admitCard.
        logger.debug("dlna-cast-extension", "overlay.push.accepted",
                ReceiverConstants.builderOfFive("msgId=", messageId, " userId=", userId, " type=card replace=")
                        .append(admitted.connected).toString());
        return SoapUtils.buildResponse(action, SERVICE_TYPE,
                "<Accepted>1</Accepted><MessageId>" + SoapUtils.escapeXml(messageId) + "</MessageId>");
    }

    @NonNull
    public String setOptions(@NonNull final String action, @NonNull final String args) {
        // The whole patch runs under lock, so it cannot interleave with a push checking enabled or
        // cardEnabled. An IllegalArgumentException from applyOptions leaves the lock and reaches
        // the caller of handleCommand instead of becoming a reply.
        synchronized (lock) { return applyOptions(action, args); }
    }

    /**
     * 按字段 patch 选项：缺席字段保持原值，非法值抛 {@link IllegalArgumentException}。
     * 弹幕或卡片任一关闭时不做修改，返回 Applied=0。
     */
    @NonNull
    public String applyOptions(@NonNull final String action, @NonNull final String args) {
        final DanmakuOptions current = state.getOptions();
        // With either flag off nothing is parsed, so even invalid values get Applied=0 rather than
        // an exception.
        if (!current.enabled || !current.cardEnabled) {
            logger.debug("dlna-cast-extension", "overlay.options.rejected", "reason=disabled");
            return SoapUtils.buildResponse(action, SERVICE_TYPE,
                    "<Applied>0</Applied><Reason>disabled</Reason>");
        }
        // Each field starts at its current value and is replaced only when its element is
        // non-empty. A request carrying only <Density>high</Density> keeps every other setting.
        int opacity = current.opacity;
        String density = current.density;
        String area = current.displayArea;
        boolean showNickname = current.showNickname;
        int fontScale = current.fontScale;
        int speedFactor = current.speedFactor;
        final String opacityText = DlnaUtils.extractXmlElement(args, "Opacity");
        if (opacityText.length() > 0) {
            try { opacity = Integer.parseInt(opacityText.trim()); }
            catch (final NumberFormatException e) { throw new IllegalArgumentException("Opacity must be an integer."); }
            // Opacity uses the same 40 to 100 range as card opacity, but a bad value throws here
            // instead of returning a reason code.
            if (opacity < 40 || opacity > 100) {
                throw new IllegalArgumentException("Opacity must be in [40, 100].");
            }
        }
        final String densityText = DlnaUtils.extractXmlElement(args, "Density");
        if (densityText.length() > 0) {
            // Density is compared without trimming or case folding, so " high" and "High" both
            // throw.
            if (!"low".equals(densityText) && !"normal".equals(densityText)
                    && !"high".equals(densityText)) {
                throw new IllegalArgumentException("unsupported density: " + densityText);
            }
            density = densityText;
        }
        final String areaText = DlnaUtils.extractXmlElement(args, "DisplayArea");
        if (areaText.length() > 0) {
            if (!DanmakuOptions.isValidDisplayArea(areaText)) {
                throw new IllegalArgumentException("unsupported display area: " + areaText);
            }
            area = areaText;
        }
        final String nicknameText = DlnaUtils.extractXmlElement(args, "ShowNickname");
        if (nicknameText.length() > 0) {
            final String trimmed = nicknameText.trim();
            // The value is trimmed and the words are case-insensitive: " TRUE " gives true, "0"
            // gives false, and "yes" throws.
            if ("1".equals(trimmed) || "true".equalsIgnoreCase(trimmed)) showNickname = true;
            else if ("0".equals(trimmed) || "false".equalsIgnoreCase(trimmed)) showNickname = false;
            else throw new IllegalArgumentException("ShowNickname must be 0 or 1.");
        }
        final String fontScaleText = DlnaUtils.extractXmlElement(args, "FontScale");
        if (fontScaleText.length() > 0) {
            try { fontScale = Integer.parseInt(fontScaleText.trim()); }
            catch (final NumberFormatException e) { throw new IllegalArgumentException("FontScale must be an integer."); }
            // Only these four scales are accepted; 110, for example, throws.
            if (fontScale != 75 && fontScale != 100
                    && fontScale != 125 && fontScale != 150) {
                throw new IllegalArgumentException("unsupported font scale: " + fontScaleText);
            }
        }
        final String speedFactorText = DlnaUtils.extractXmlElement(args, "SpeedFactor");
        if (speedFactorText.length() > 0) {
            try { speedFactor = Integer.parseInt(speedFactorText.trim()); }
            catch (final NumberFormatException e) { throw new IllegalArgumentException("SpeedFactor must be an integer."); }
            if (!DanmakuOptions.isValidSpeedFactor(speedFactor)) {
                throw new IllegalArgumentException("unsupported speed factor: " + speedFactorText);
            }
        }
        // Both flags are passed as true. The guard at the top already required both, so this path
        // never changes them.
        final DanmakuOptions updated = new DanmakuOptions(true, opacity, density, area,
                showNickname, fontScale, speedFactor, true);
        final LoadLimiter target = state;
        // The new options object replaces the old one under the LoadLimiter's monitor, the same
        // monitor getState and listCards take for their counts.
        synchronized (target) { target.options = updated; }
        final OverlaySink currentSink = sink;
        if (currentSink != null) {
            try {
                final OverlayRootView root = (OverlayRootView) currentSink;
                // The updated options are handed to root.handler as a TaskRunner with 16. A sink
                // failure is logged, and the new options stay stored.
                root.handler.post(new TaskRunner(root, updated, 16));
            } catch (final RuntimeException e) {
                logger.log(4, "dlna-cast-extension", "overlay.options.sink-failed",
                        "error=" + e.getClass().getSimpleName(), e);
            }
        }
        logger.debug("dlna-cast-extension", "overlay.options.updated",
                "danmakuEnabled=" + updated.enabled
                + " opacity=" + updated.opacity
                + " density=" + updated.density
                + " displayArea=" + updated.displayArea
                + " showNickname=" + updated.showNickname
                + " fontScale=" + updated.fontScale
                + " speedFactor=" + updated.speedFactor
                + " cardEnabled=" + updated.cardEnabled);
        // The reply echoes the full resulting options, not just the fields that were sent.
        return SoapUtils.buildResponse(action, SERVICE_TYPE,
                "<Applied>1</Applied>" + describeOptions(updated));
    }

    /** 记录拒收并返回 Accepted=0 及原因。 */
    @NonNull
    public String rejectMessage(@NonNull final String action, @Nullable final String messageId,
                                @Nullable final String userId, @NonNull final String reason) {
        // Null ids are logged as empty strings. The reason is one of the fixed codes used in this
        // class: invalidPayload, invalidTimestamp, tooLong, invalidAnchor, invalidStyle, disabled,
        // duplicate, rateLimited, busy or tooMany.
        final String msgId = messageId != null ? messageId : "";
        final String uid = userId != null ? userId : "";
        logger.debug("dlna-cast-extension", "overlay.push.rejected",
                "msgId=" + msgId + " userId=" + uid + " reason=" + reason);
        return SoapUtils.buildResponse(action, SERVICE_TYPE,
                "<Accepted>0</Accepted><MessageId>" + SoapUtils.escapeXml(messageId)
                        + "</MessageId><Reason>" + reason + "</Reason>");
    }

}
