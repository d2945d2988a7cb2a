/*
 * Stores legal manifests and their document bodies on disk with crash recovery, and draws the
 * consent dialog that presents them; the class also serves as the value holder for one verified
 * document or a verified pair. Its three fields mean different things depending on the constructor
 * used, so each method assumes one role: cache methods cast host to the cache directory and config
 * to the bundle factory, while dialog methods cast them to the Activity and Theme. Cache writes go
 * into a checksummed pending frame, which is verified and then renamed into whichever of two slots
 * is not current. loadState reports state 3 while a pending or recovery file remains, and recover
 * settles that. persistBody needs the matching policy to be stored first by storeKnown or
 * storeRecovery.
 */
package app.legal;

import app.player.ui.PlaybackControlHolder;

import app.meta.AppInfo;

import playback.events.PlayerBundleFactory;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.update.FocusKeyListener;
import app.update.LimitedScrollView;
import app.update.Theme;

import app.access.CommandRouter;
import analytics.AnalyticsListener2;
import app.update.BitMatrix;
import com.pelvilia.receiver.player.exolegacy.ReceiverConstants;
import receiver.support.ReceiverSupport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LegalCache {
    // Contents of the "initialized" marker file.
    public static final byte[] MAGIC = new byte[]{'L', 'C', '1'};
    /**
     * The cache directory in the file constructor, the Activity in the dialog constructor, the
     * descriptor for a single document, and the policy for a document pair.
     */
    public final Object host;
    /**
     * The bundle factory, the Theme, a document's bytes, or the first document of a pair,
     * depending on which constructor filled it.
     */
    public final Object config;
    /**
     * Not final because the dialog role replaces it with the current Dialog and dismiss clears it;
     * otherwise it holds the file helper, a document's decoded text, or a pair's second document.
     */
    public Object store;

    /**
     * Plain field assignment, used by createDocument and createPair to build document values.
     */
    public LegalCache(Object host, Object config, Object store) {
        this.host = host;
        this.config = config;
        this.store = store;
    }

    /**
     * A null theme falls back to Theme.defaults(); store starts null, which showConsentDialog and
     * dismiss read as no dialog open.
     */
    public LegalCache(Activity activity, Theme theme) {
        this.host = activity;
        this.config = theme == null ? Theme.defaults() : theme;
    }

    /**
     * The cache lives in the legal-cache-v2 subdirectory of the canonical root. Resolving the
     * marker path here runs slotFile's containment check early, so construction fails with
     * IOException if that subdirectory's path is not canonical; no file or directory is created
     * yet.
     */
    public LegalCache(File root, PlayerBundleFactory bundleFactory) throws IOException {
        AnalyticsListener2 files = new AnalyticsListener2(20);
        this.host = new File(root.getCanonicalFile(), "legal-cache-v2");
        this.config = bundleFactory;
        this.store = files;
        this.slotFile("initialized");
    }

    /**
     * Picks the newest valid body for the source's locale that matches the stored policy. State 3
     * is returned when the cache needs recovery, and 1 when nothing is stored. Example: if both
     * slots match and slot 0 has sequence 4 and slot 1 has sequence 6, slot 1's document is
     * returned with state 2.
     */
    public PlaybackControlHolder resolveState(ManifestEntry source) throws IOException {
        ProductSource key = source.source;
        ManifestIndex state = this.loadState(key);
        if (state.mode == 3) {
            return new PlaybackControlHolder(3, null);
        }
        if (state.mode == 1) {
            return new PlaybackControlHolder(1, null);
        }
        // Throws IllegalArgumentException when the source's required revision sorts below the
        // revision already stored, so an older manifest cannot be served over a newer one.
        LegalCache.checkRevision(source, (String) state.revision);
        boolean rejected = false;
        long bestSequence = 0L;
        LegalCache best = null;
        int slot = 0;
        while (slot < 2) {
            File file = this.slotFile("body-" + key.locale + "-" + slot + ".bin");
            if (file.exists()) {
                try {
                    TimedPayload payload = this.readFrame(file, 2);
                    BitMatrix parsed = this.decodeBody(payload, key);
                    ManifestEntry entry = (ManifestEntry) parsed.entry;
                    // A body counts only if its manifest entry is the same document as the
                    // requested one and its policy equals the requested policy; the strict
                    // greater-than keeps slot 0 when both slots carry the same sequence.
                    if (LegalCache.sameDocument(source, entry) && ((AppConfig) source.router.transport).equals((AppConfig) entry.router.transport) && payload.timestamp > bestSequence) {
                        bestSequence = payload.timestamp;
                        best = (LegalCache) parsed.document;
                    }
                } catch (IOException | IllegalArgumentException ignored) {
                    rejected = true;
                }
            }
            ++slot;
        }
        // A valid body wins even if the other slot was rejected; without one, any rejection gives
        // 3 and an absence of body files gives 1.
        int resultState = best != null ? 2 : (!rejected ? 1 : 3);
        return new PlaybackControlHolder(resultState, best);
    }

    /**
     * Builds a merged index as a type-3 recovery frame, verifies it on disk and then publishes it
     * into a known slot through publishRecovery; unlike storeKnown it does not refuse state 3. The
     * new entry is parsed against the locale's previous entry, must not lower the stored revision,
     * and the merged index must still cover every entry in the current evidence.
     */
    public void storeRecovery(ManifestEntry source) throws IOException {
        ProductSource key = source.source;
        ManifestIndex current = this.loadState(key);
        ManifestEntry oldEntry = current.getEntry(key.locale);
        ManifestEntry replacement = this.buildDocument(key, source.body, source.cachedAt, oldEntry);
        LegalCache.checkRevision(replacement, (String) current.revision);
        // Copying into a LinkedHashMap keeps the existing locale order, and put replaces an
        // already stored locale in place rather than appending it.
        Map<String, ManifestEntry> entries = new LinkedHashMap<String, ManifestEntry>((Map) current.entries);
        entries.put(replacement.source.locale, replacement);
        // The candidate carries the next sequence after the current one and slot -1 because it was
        // not read from a slot.
        ManifestIndex candidate = new ManifestIndex(2, entries, LegalCache.nextSequence(current.timestamp), -1);
        if (!LegalCache.allCovered(candidate, (List) current.orderedEntries)) {
            throw new IOException("conflicting recovery evidence");
        }
        // A recovery file that still decodes must be finished through recover first; one that
        // fails to decode may be overwritten, but a ProductScopeException raised while reading it
        // is passed on by rethrowIfMismatch.
        File existing = this.slotFile("recovery");
        if (existing.exists()) {
            boolean verified;
            try {
                this.decodeState(this.readFrame(existing, 3), key, -1);
                verified = true;
            }
            catch (IOException | IllegalArgumentException failure) {
                LegalCache.rethrowIfMismatch(failure);
                verified = false;
            }
            if (verified) {
                throw new IOException("complete verified recovery before replacing it");
            }
        }
        // Called for slotFile's path containment check; the returned file is not used.
        this.slotFile("initialized");
        File directory = (File) this.host;
        // mkdirs is attempted only when the directory is missing, and failing to create it stops
        // before any file is written.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("cannot create cache directory");
        }
        byte[] recoveryBytes = LegalCache.encodeMap(entries);
        byte[] file = LegalCache.encodeFrame(candidate.timestamp, 3, recoveryBytes);
        AnalyticsListener2.writeFile(this.slotFile("recovery"), file);
        // Reading the file back and comparing byte for byte makes a short or altered write fail
        // here instead of being published.
        if (!Arrays.equals(file, AnalyticsListener2.readFile(this.slotFile("recovery")))) {
            throw new IOException("recovery write verification failed");
        }
        this.publishRecovery(key, candidate);
    }

    // Finishes a publication that was interrupted before its pending file reached a slot.
    public ManifestIndex recover(ProductSource source) throws IOException {
        // The current state supplies the evidence list that any recovery must still cover.
        ManifestIndex state = this.loadState(source);
        File recoveryFile = this.slotFile("recovery");
        boolean hasRecovery = recoveryFile.exists();
        List<ManifestEntry> evidence = (List<ManifestEntry>) state.orderedEntries;
        // A recovery file takes priority over pending; when it cannot be decoded or would drop a
        // known requirement, the state is returned unchanged and the files are left in place.
        if (hasRecovery) {
            ManifestIndex snapshot;
            try {
                snapshot = this.decodeState(this.readFrame(recoveryFile, 3), source, -1);
            }
            catch (IOException | IllegalArgumentException failure) {
                return state;
            }
            if (!LegalCache.allCovered(snapshot, evidence)) {
                return state;
            }
            this.publishRecovery(source, snapshot);
            return this.loadState(source);
        }
        File pendingFile = this.slotFile("pending");
        if (!pendingFile.exists()) {
            return state;
        }
        // semantic is the plain slot scan, without the pending and recovery evidence that
        // loadState adds.
        ManifestIndex semantic = this.scanState(source);
        boolean validMarker;
        // A marker holding MAGIC with no known slot is what storeKnown leaves after writing the
        // marker and before its first slot is published; scanState reports that as 3, and
        // validMarker lets recovery continue in that case alone.
        if (!this.slotFile("known-0.bin").exists() && !this.slotFile("known-1.bin").exists()) {
            try {
                validMarker = Arrays.equals(MAGIC, AnalyticsListener2.readFile(this.slotFile("initialized")));
            }
            catch (IOException ignored) {
                validMarker = false;
            }
        } else {
            validMarker = false;
        }
        if (semantic.mode == 3 && !validMarker) {
            return state;
        }
        TimedPayload pending;
        ManifestIndex semanticKnown;
        // Pending is first read as a known-index frame (type 1); only if that fails is it tried as
        // a body frame (type 2).
        try {
            pending = this.readFrame(pendingFile, 1);
            semanticKnown = this.decodeState(pending, source, -1);
        }
        catch (IOException | IllegalArgumentException legacyFailure) {
            BitMatrix pendingBody;
            try {
                pendingBody = this.decodeBackup(this.readFrame(pendingFile, 2), source);
            }
            catch (IOException | IllegalArgumentException ignored) {
                return state;
            }
            // A pending body is considered only against a scan in state 2 that covers the
            // evidence; it is published if it matches the stored entry for its own locale, and
            // otherwise the pending file is deleted.
            if (semantic.mode == 2 && LegalCache.allCovered(semantic, evidence)) {
                ManifestEntry entry = (ManifestEntry) pendingBody.entry;
                ProductSource entrySource = entry.source;
                ManifestEntry bodyEntry = semantic.getEntry(entrySource.locale);
                if (LegalCache.sameDocument(entry, bodyEntry) && ((AppConfig) entry.router.transport).equals((AppConfig) bodyEntry.router.transport)) {
                    // The raw pending bytes go into the body slot other than the newest valid one;
                    // -1 from findLatestBodySlot leads publishSlot to slot 0.
                    this.publishSlot("body-" + entrySource.locale, AnalyticsListener2.readFile(pendingFile), this.findLatestBodySlot(entrySource));
                } else {
                    AnalyticsListener2.deleteFile(pendingFile);
                }
                return this.loadState(source);
            }
            return state;
        }
        // A pending index is applied only with the marker present, a sequence above the selected
        // slot's, and coverage of all evidence; for example a pending frame at sequence 5 against
        // a slot at 5 is left untouched.
        if (!this.slotFile("initialized").exists() || pending.timestamp <= semantic.timestamp || !LegalCache.allCovered(semanticKnown, evidence)) {
            return state;
        }
        // semantic.sizeLimit holds the selected slot number, so the pending index is published
        // into the other slot.
        this.publishSlot("known", AnalyticsListener2.readFile(pendingFile), semantic.sizeLimit);
        return this.loadState(source);
    }

    /**
     * Records a new manifest for one locale in the known index through the pending-then-slot path.
     * It refuses state 3, so a leftover pending or recovery file blocks it until recover runs.
     */
    public void storeKnown(ManifestEntry source) throws IOException {
        ProductSource key = source.source;
        ManifestIndex current = this.loadState(key);
        if (current.mode == 3) {
            throw new IOException("required state needs recovery");
        }
        ManifestEntry oldEntry = current.getEntry(key.locale);
        // The previous entry for the same locale, if any, is parsed too and handed to the new
        // parse.
        ManifestEntry replacement = this.buildDocument(key, source.body, source.cachedAt, oldEntry);
        LegalCache.checkRevision(replacement, (String) current.revision);
        Map<String, ManifestEntry> entries = new LinkedHashMap<String, ManifestEntry>((Map) current.entries);
        entries.put(replacement.source.locale, replacement);
        this.slotFile("initialized");
        File directory = (File) this.host;
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("cannot create cache directory");
        }
        // The marker must exist before any known slot does, because scanState treats slots without
        // a marker as corrupt; here it is written only when absent.
        File marker = this.slotFile("initialized");
        if (!marker.exists()) {
            AnalyticsListener2.writeFile(marker, MAGIC);
        }
        // Example: with known-0 selected at sequence 7, sizeLimit is 0 and the new frame gets
        // sequence 8 in known-1; with no slot selected, sizeLimit is -1 and slot 0 is used.
        this.publishPending("known", 1, LegalCache.nextSequence(current.timestamp), LegalCache.encodeMap(entries), current.sizeLimit);
    }

    /**
     * Stores the two document bodies for a manifest that is already the stored policy for its
     * locale. The payload is the manifest entry followed by the first and second document's bytes,
     * each length-prefixed, which is the layout decodeBody reads back.
     */
    public void persistBody(ManifestEntry source, LegalCache document) throws IOException {
        ProductSource key = source.source;
        ManifestIndex current = this.loadState(key);
        String locale = key.locale;
        // Requires state 2 and a stored entry for this locale that is the same document, so a body
        // can never arrive ahead of its policy.
        if (current.mode != 2 || !LegalCache.sameDocument(source, current.getEntry(locale))) {
            throw new IOException("persist required policy before its body");
        }
        LegalCache.checkRevision(source, (String) current.revision);
        CommandRouter router = source.router;
        // The pair's policy, kept in document.host by createPair, must equal the manifest's
        // policy.
        if (!((AppConfig) router.transport).equals((AppConfig) document.host)) {
            throw new IllegalArgumentException("body identity mismatch");
        }
        // Rebuilding both documents against the stored manifest's descriptors rechecks their
        // SHA-256, UTF-8 and size limits before anything is written; the clones keep later changes
        // to the caller's arrays out of the frame.
        LegalCache privacy = LegalCache.createDocument((AppInfo) router.authority, ((byte[]) ((LegalCache) document.config).config).clone());
        LegalCache options = LegalCache.createDocument((AppInfo) router.resolver, ((byte[]) ((LegalCache) document.store).config).clone());
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (DataOutputStream stream = new DataOutputStream(output);){
            LegalCache.writeEntry(stream, source);
            byte[] terms = ((byte[]) privacy.config).clone();
            stream.writeInt(terms.length);
            stream.write(terms);
            byte[] optionsBytes = ((byte[]) options.config).clone();
            stream.writeInt(optionsBytes.length);
            stream.write(optionsBytes);
        }
        // The new sequence is one past the newest valid body slot's, or 1 when none exists, and
        // the frame goes to the other slot.
        int latest = this.findLatestBodySlot(key);
        long sequence = latest < 0 ? 0L : this.readFrame(this.slotFile("body-" + locale + "-" + latest + ".bin"), 2).timestamp;
        this.publishPending("body-" + locale, 2, LegalCache.nextSequence(sequence), output.toByteArray(), latest);
    }

    /**
     * Builds and shows a non-cancelable consent dialog with two link views above two buttons,
     * sending their clicks and the dialog's keys to listener. It does nothing while the activity
     * is finishing or while an earlier dialog is still showing; mode 0 is handled as 1, and mode
     * and loaded choose the title, message and button texts.
     */
    public void showConsentDialog(int mode, String version, boolean loaded, ConsentListener listener) {
        Activity activity = (Activity) this.host;
        if (activity.isFinishing()) {
            return;
        }
        Dialog current = (Dialog) this.store;
        if (current != null && current.isShowing()) {
            return;
        }
        if (mode == 0) {
            mode = 1;
        }
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(this.dp(36), this.dp(28), this.dp(36), this.dp(24));
        Theme theme = (Theme) this.config;
        root.setBackground(this.roundedBackground(theme.backgroundColor, this.dp(8), theme.borderColor, 1));
        TextView title = this.createText(mode == 1 ? "\u7528\u6237\u534f\u8bae\u548c\u9690\u79c1\u653f\u7b56"
                : "\u7528\u6237\u534f\u8bae\u548c\u9690\u79c1\u653f\u7b56\u5df2\u66f4\u65b0", 21, true, theme.accentColor);
        title.setGravity(Gravity.CENTER);
        int titleMargin = this.dp(8);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = titleMargin;
        root.addView(title, titleParams);
        // A non-empty version appends a second line carrying that version after the mode's
        // message.
        TextView message = this.createText(ReceiverConstants.concatTwo(mode == 3
                ? "\u540c\u610f\u6700\u65b0\u7248\u534f\u8bae\u540e\u7ee7\u7eed\u672c\u6b21\u6295\u5c4f\u3002\u786e\u8ba4\u524d\u4e0d\u4f1a\u8bbf\u95ee\u5a92\u4f53\u5730\u5740\u6216\u542f\u52a8\u64ad\u653e\u5668\u3002"
                : mode == 2
                ? "\u534f\u8bae\u5185\u5bb9\u5df2\u66f4\u65b0\uff0c\u8bf7\u9605\u8bfb\u5e76\u786e\u8ba4\u6700\u65b0\u7248\u7528\u6237\u534f\u8bae\u548c\u9690\u79c1\u653f\u7b56\u3002"
                : "\u8bf7\u9605\u8bfb\u5e76\u540c\u610f\u7528\u6237\u534f\u8bae\u548c\u9690\u79c1\u653f\u7b56\u3002\u540c\u610f\u540e\uff0c\u793a\u4f8b\u5e94\u7528\u624d\u4f1a\u5728\u5c40\u57df\u7f51\u53d1\u5e03\u63a5\u6536\u670d\u52a1\u3002",
                version != null && version.length() != 0 ? "\n\u5f53\u524d\u534f\u8bae\u7248\u672c\uff1a".concat(version) : ""),
                14, false, theme.bodyColor);
        message.setLineSpacing(0.0F, 1.18F);
        // The message area is capped at 40% of the screen height or six lines, whichever is smaller.
        int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        int sixLines = message.getLineHeight() * 6;
        // Example: a 2000-pixel screen gives 800 and a 40-pixel line height gives 240, so the cap
        // is 240; the Math.max(1, ...) guards keep the cap at least 1 if either input is zero.
        int maxHeight = Math.min(Math.max(1, (int) (Math.max(1, screenHeight) * 0.4F)), Math.max(1, sixLines));
        LimitedScrollView scroller = new LimitedScrollView(activity, maxHeight);
        // The scroller itself is not focusable, so D-pad focus moves among the four action views.
        scroller.setFocusable(false);
        scroller.setFocusableInTouchMode(false);
        scroller.setDescendantFocusability(393216);
        scroller.addView(message, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams scrollerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        scrollerParams.topMargin = this.dp(12);
        scrollerParams.bottomMargin = this.dp(14);
        root.addView(scroller, scrollerParams);
        LinearLayout links = new LinearLayout(activity);
        links.setGravity(Gravity.CENTER);
        TextView termsLink = this.createLink("\u7528\u6237\u534f\u8bae");
        TextView privacyLink = this.createLink("\u9690\u79c1\u653f\u7b56");
        // Ids must be assigned before configureFocus, which copies them into the neighbor
        // settings.
        termsLink.setId(View.generateViewId());
        privacyLink.setId(View.generateViewId());
        // The first view in each row gets a right margin as the gap, and equal weights split the
        // row in half.
        links.addView(termsLink, LegalCache.weightedParams(this.dp(8)));
        links.addView(privacyLink, LegalCache.weightedParams(0));
        int linksMargin = this.dp(16);
        LinearLayout.LayoutParams linksParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        linksParams.topMargin = linksMargin;
        root.addView(links, linksParams);
        LinearLayout buttons = new LinearLayout(activity);
        buttons.setGravity(Gravity.CENTER);
        TextView confirm = this.createButton(loaded
                ? mode == 3 ? "\u540c\u610f\u5e76\u7ee7\u7eed\u6295\u5c4f" : "\u540c\u610f\u5e76\u7ee7\u7eed"
                : "\u91cd\u8bd5\u8bfb\u53d6\u534f\u8bae");
        TextView decline = this.createButton(mode == 1 ? "\u4e0d\u540c\u610f\u5e76\u9000\u51fa"
                : mode == 3 ? "\u6682\u4e0d\u6295\u5c4f" : "\u6682\u4e0d\u4f7f\u7528");
        confirm.setId(View.generateViewId());
        decline.setId(View.generateViewId());
        buttons.addView(confirm, LegalCache.weightedParams(this.dp(12)));
        buttons.addView(decline, LegalCache.weightedParams(0));
        LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonsParams.topMargin = 0;
        root.addView(buttons, buttonsParams);
        TextView[] focusOrder = {termsLink, privacyLink, confirm, decline};
        // Neighbors form a 2x2 grid: left and right move within a row, up and down move between
        // the link row and the button row, and at the edges a view points to itself.
        LegalCache.configureFocus(termsLink, focusOrder, 0, termsLink, privacyLink, termsLink, confirm);
        LegalCache.configureFocus(privacyLink, focusOrder, 1, termsLink, privacyLink, privacyLink, decline);
        LegalCache.configureFocus(confirm, focusOrder, 2, confirm, decline, termsLink, confirm);
        LegalCache.configureFocus(decline, focusOrder, 3, confirm, decline, privacyLink, decline);
        Dialog dialog = new Dialog(activity);
        // Stored before show so the isShowing check above and dismiss see this dialog.
        this.store = dialog;
        dialog.requestWindowFeature(1);
        dialog.setContentView(root);
        // Back and outside touches cannot close it; keys are routed to DialogKeyListener instead.
        dialog.setCancelable(false);
        dialog.setOnKeyListener(new DialogKeyListener(listener));
        // Each view reports a fixed index: 0 and 1 for the two links, 2 for confirm, 3 for
        // decline.
        termsLink.setOnClickListener(new ActionClickListener(listener, 0));
        privacyLink.setOnClickListener(new ActionClickListener(listener, 1));
        confirm.setOnClickListener(new ActionClickListener(listener, 2));
        decline.setOnClickListener(new ActionClickListener(listener, 3));
        dialog.show();
        // Window sizing is applied after show; if getWindow returns null the default size stays.
        Window window = dialog.getWindow();
        if (window != null) {
            int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            int maxWidth = this.dp(560);
            int sideSpace = this.dp(48);
            // Width is the screen width minus 48dp, capped at 560dp; for example density 2 on a
            // 1080-pixel screen gives min(984, 1120) = 984 pixels.
            window.setLayout(Math.min(Math.max(1, Math.max(1, screenWidth) - Math.max(0, sideSpace)), Math.max(1, maxWidth)), ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.dimAmount = 0.58F;
            window.setAttributes(attributes);
        }
        confirm.requestFocus();
    }

    /**
     * setTextSize with a plain number uses scaled pixels; bold selects the bold style of the
     * default typeface.
     */
    public TextView createText(String text, int size, boolean bold, int color) {
        TextView view = new TextView((Activity) this.host);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setTypeface(Typeface.DEFAULT, bold ? 1 : 0);
        return view;
    }

    /**
     * Buttons are 16sp bold, at least 44dp tall, start in the unfocused style, and get a
     * FocusStyleListener with 1, where links use 0.
     */
    public TextView createButton(String text) {
        TextView view = this.createText(text, 16, true, ((Theme) this.config).buttonTextColor);
        view.setGravity(Gravity.CENTER);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.setClickable(true);
        view.setMinHeight(this.dp(44));
        this.styleButton(view, false);
        view.setOnFocusChangeListener(new FocusStyleListener(this, view, 1));
        return view;
    }

    public TextView createLink(String text) {
        TextView view = this.createText(text, 14, true, ((Theme) this.config).linkColor);
        view.setGravity(Gravity.CENTER);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.setClickable(true);
        view.setPadding(this.dp(12), this.dp(10), this.dp(12), this.dp(10));
        this.styleLink(view, false);
        view.setOnFocusChangeListener(new FocusStyleListener(this, view, 0));
        return view;
    }

    /**
     * The focused style swaps to the focused colors and a 2dp border, and the unfocused style uses
     * a 1dp border; both use a 6dp corner radius.
     */
    public void styleButton(TextView view, boolean focused) {
        Theme theme = (Theme) this.config;
        if (focused) {
            view.setTextColor(theme.focusedButtonTextColor);
            view.setBackground(this.roundedBackground(theme.focusedButtonColor, this.dp(6), theme.focusedButtonBorderColor, 2));
        } else {
            view.setTextColor(theme.buttonTextColor);
            view.setBackground(this.roundedBackground(theme.buttonColor, this.dp(6), theme.buttonBorderColor, 1));
        }
    }

    /**
     * Only the one paint flag bit is toggled, so any other paint flags already on the view are
     * kept.
     */
    public void styleLink(TextView view, boolean focused) {
        int paintFlags = view.getPaintFlags();
        Theme theme = (Theme) this.config;
        int flags;
        // Focused links are underlined and use the accent color.
        if (focused) {
            flags = paintFlags | 8;
            view.setTextColor(theme.accentColor);
        } else {
            flags = paintFlags & ~8;
            view.setTextColor(theme.linkColor);
        }
        view.setPaintFlags(flags);
    }

    /**
     * Stroke width is given in dp and converted here, while radius must already be in pixels,
     * which is why callers pass dp(...) for it.
     */
    public GradientDrawable roundedBackground(int color, int radius, int strokeColor, int strokeWidth) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        drawable.setStroke(this.dp(strokeWidth), strokeColor);
        return drawable;
    }

    /**
     * Clearing store lets the next showConsentDialog call build a new dialog.
     */
    public void dismiss() {
        Dialog dialog = (Dialog) this.store;
        if (dialog != null) {
            dialog.dismiss();
            this.store = null;
        }
    }

    /**
     * Rounds to the nearest pixel; for example 36 at density 2.75 gives 99.
     */
    public int dp(int value) {
        return Math.round(value * ((Activity) this.host).getResources().getDisplayMetrics().density);
    }

    /**
     * Width 0 with weight 1 makes siblings share the row equally, after the margin is taken out.
     */
    public static LinearLayout.LayoutParams weightedParams(int rightMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
        params.rightMargin = rightMargin;
        return params;
    }

    /**
     * Sets the four D-pad neighbors by view id and attaches a FocusKeyListener holding the view's
     * index within views.
     */
    public static void configureFocus(TextView view, TextView[] views, int index, TextView left, TextView right, TextView up, TextView down) {
        view.setNextFocusLeftId(left.getId());
        view.setNextFocusRightId(right.getId());
        view.setNextFocusUpId(up.getId());
        view.setNextFocusDownId(down.getId());
        view.setOnKeyListener(new FocusKeyListener(index, views));
    }

    /**
     * Reads a body payload: the manifest entry, then two documents of up to 131072 bytes each,
     * validated against the entry's authority and resolver descriptors and paired under its
     * policy. A different origin, slug, release or locale, or any bytes after the second document,
     * is rejected.
     */
    public BitMatrix decodeBody(TimedPayload value, ProductSource expected) throws IOException {
        try (DataInputStream stream = new DataInputStream(new ByteArrayInputStream(value.bytes));){
            ManifestEntry entry = this.readEntry(stream);
            CommandRouter router = entry.router;
            ProductSource source = entry.source;
            LegalCache.checkSameKey(source, expected);
            if (!source.locale.equals(expected.locale)) {
                throw new IOException("body locale mismatch");
            }
            LegalCache document = LegalCache.createPair((AppConfig) router.transport,
                    LegalCache.createDocument((AppInfo) router.authority, LegalCache.readBoundedBytes(stream, 131072)),
                    LegalCache.createDocument((AppInfo) router.resolver, LegalCache.readBoundedBytes(stream, 131072)));
            if (stream.read() != -1) {
                throw new IOException("trailing body bytes");
            }
            return new BitMatrix(entry, document, false);
        }
    }

    /**
     * Decodes a body without knowing its locale in advance: the entry's own locale is put into the
     * expected key, so only origin, slug and release are enforced, and decodeBody then parses the
     * whole payload again.
     */
    public BitMatrix decodeBackup(TimedPayload value, ProductSource expected) throws IOException {
        try (DataInputStream stream = new DataInputStream(new ByteArrayInputStream(value.bytes));){
            ManifestEntry entry = this.readEntry(stream);
            ProductSource source = entry.source;
            LegalCache.checkSameKey(source, expected);
            ProductSource requested = new ProductSource(expected.origin, expected.slug, source.locale, expected.release, expected.revision, "0001-01-01");
            return this.decodeBody(value, requested);
        }
    }

    /**
     * Frames value, writes it as the pending file, verifies the write, and moves it into the slot
     * not named by slot.
     */
    public void publishPending(String name, int type, long sequence, byte[] value, int slot) throws IOException {
        byte[] frame = LegalCache.encodeFrame(sequence, type, value);
        File pending = this.slotFile("pending");
        // An existing pending file means an earlier publication did not finish, so recover must
        // settle it before a new one starts.
        if (pending.exists()) {
            throw new IOException("interrupted publication needs recovery");
        }
        AnalyticsListener2.writeFile(pending, frame);
        if (!Arrays.equals(frame, AnalyticsListener2.readFile(pending))) {
            throw new IOException("cache write verification failed");
        }
        this.publishSlot(name, frame, slot);
    }

    /**
     * Moves the pending file into the slot other than replacedSlot: 0 is replaced by writing slot
     * 1, and 1 or -1 by writing slot 0. The target is deleted first because File.renameTo is not
     * guaranteed to replace an existing file, and the result is read back and compared with bytes.
     */
    public void publishSlot(String name, byte[] bytes, int replacedSlot) throws IOException {
        File pending = this.slotFile("pending");
        AnalyticsListener2.removeIfPresent(pending);
        File target = this.slotFile(name + "-" + (replacedSlot == 0 ? 1 : 0) + ".bin");
        AnalyticsListener2.deleteFile(target);
        if (target.exists() || !pending.renameTo(target)) {
            throw new IOException("cannot publish cache slot");
        }
        if (!Arrays.equals(bytes, AnalyticsListener2.readFile(target))) {
            throw new IOException("cache publication verification failed");
        }
    }

    /**
     * Writes the recovery index straight into the known slot that is not selected, checks it,
     * removes an unreadable older slot, restores the marker, and deletes pending and recovery. It
     * ends by requiring loadState to report state 2 with every recovery entry still covered.
     */
    public void publishRecovery(ProductSource source, ManifestIndex recovery) throws IOException {
        List<ManifestEntry> evidence = (List<ManifestEntry>) this.loadState(source).orderedEntries;
        if (!LegalCache.allCovered(recovery, evidence)) {
            throw new IOException("recovery would lose known requirement");
        }
        AnalyticsListener2.removeIfPresent(this.slotFile("recovery"));
        ManifestIndex slots = this.scanState(source);
        // When slot 0 is selected the index goes to slot 1; otherwise, including when no slot is
        // selected, it goes to slot 0.
        int replacedSlot = slots.sizeLimit == 0 ? 1 : 0;
        // Example: selected slot at sequence 4 and recovery at 9 give the new frame sequence 10,
        // so it outranks both.
        byte[] bytes = LegalCache.encodeFrame(LegalCache.nextSequence(Math.max(slots.timestamp, recovery.timestamp)), 1, LegalCache.encodeMap((Map) recovery.entries));
        File target = this.slotFile("known-" + replacedSlot + ".bin");
        AnalyticsListener2.writeFile(target, bytes);
        if (!Arrays.equals(bytes, AnalyticsListener2.readFile(target))) {
            throw new IOException("recovery publish verification failed");
        }
        // Decoding the written slot again confirms the stored bytes parse and still cover the
        // evidence.
        ManifestIndex published = this.decodeState(this.readFrame(target, 1), source, replacedSlot);
        if (!LegalCache.allCovered(published, evidence)) {
            throw new IOException("recovery publication lost evidence");
        }
        // An older slot that no longer decodes is deleted, since scanState would otherwise report
        // state 3 and the final check would fail.
        int old = 1 - replacedSlot;
        File oldFile = this.slotFile("known-" + old + ".bin");
        if (oldFile.exists()) {
            try {
                this.decodeState(this.readFrame(oldFile, 1), source, old);
            }
            catch (IOException | IllegalArgumentException ignored) {
                AnalyticsListener2.deleteFile(oldFile);
            }
        }
        // The marker is rewritten and read back because scanState requires it next to any known
        // slot.
        File marker = this.slotFile("initialized");
        AnalyticsListener2.writeFile(marker, MAGIC);
        if (!Arrays.equals(MAGIC, AnalyticsListener2.readFile(this.slotFile("initialized")))) {
            throw new IOException("recovery marker verification failed");
        }
        // Pending and recovery are deleted only after the slot and marker are verified, so a
        // failure before this point leaves them for another recover run.
        AnalyticsListener2.deleteFile(this.slotFile("pending"));
        AnalyticsListener2.deleteFile(this.slotFile("recovery"));
        ManifestIndex finalState = this.loadState(source);
        if (finalState.mode != 2 || !LegalCache.allCovered(finalState, (List) recovery.orderedEntries)) {
            throw new IOException("recovery remains incomplete");
        }
    }

    /**
     * Combines the slot scan with every manifest entry found in the pending file, the recovery
     * file and the body slots of the three locales. Entries are merged per locale at the highest
     * required revision. The state is 3 whenever pending or recovery exists or the scan does not
     * cover that evidence; otherwise it is the scan's state.
     */
    public ManifestIndex loadState(ProductSource source) throws IOException {
        ManifestIndex authoritative = this.scanState(source);
        List<ManifestEntry> evidence = (List<ManifestEntry>) authoritative.orderedEntries;
        ArrayList<ManifestEntry> all = new ArrayList<ManifestEntry>(evidence);
        boolean temporary = this.slotFile("pending").exists() || this.slotFile("recovery").exists();
        if (this.slotFile("pending").exists()) {
            // Pending may hold an index (type 1) or a body (type 2); a frame that decodes as
            // neither adds no evidence, but temporary still forces state 3.
            try {
                all.addAll((List) this.decodeState(this.readFrame(this.slotFile("pending"), 1), source, -1).orderedEntries);
            }
            catch (IOException | IllegalArgumentException failure) {
                LegalCache.rethrowIfMismatch(failure);
                try {
                    all.add((ManifestEntry) this.decodeBackup(this.readFrame(this.slotFile("pending"), 2), source).entry);
                }
                catch (IOException | IllegalArgumentException nestedFailure) {
                    LegalCache.rethrowIfMismatch(nestedFailure);
                }
            }
        }
        if (this.slotFile("recovery").exists()) {
            try {
                all.addAll((List) this.decodeState(this.readFrame(this.slotFile("recovery"), 3), source, -1).orderedEntries);
            }
            catch (IOException | IllegalArgumentException failure) {
                LegalCache.rethrowIfMismatch(failure);
            }
        }
        String[] locales = new String[]{"zh-CN", "zh-TW", "en-US"};
        for (int index = 0; index < 3; ++index) {
            String locale = locales[index];
            // Body slots are decoded with a key whose locale is the slot's locale, since the
            // caller's source names only one locale.
            ProductSource requested = new ProductSource(source.origin, source.slug, locale, source.release, source.revision, "0001-01-01");
            for (int slot = 0; slot < 2; ++slot) {
                File file = this.slotFile("body-" + locale + "-" + slot + ".bin");
                if (!file.exists()) continue;
                try {
                    all.add((ManifestEntry) this.decodeBody(this.readFrame(file, 2), requested).entry);
                }
                catch (IOException | IllegalArgumentException failure) {
                    LegalCache.rethrowIfMismatch(failure);
                }
            }
        }
        Collection values = ((Map) authoritative.entries).values();
        ArrayList<ManifestEntry> merged = new ArrayList<ManifestEntry>(values);
        // The scan's own entries come first, so dedupeLatest keeps them when an evidence entry
        // carries the same required revision.
        merged.addAll(all);
        LinkedHashMap<String, ManifestEntry> entries = LegalCache.dedupeLatest(merged);
        boolean complete = LegalCache.allCovered(authoritative, all);
        int resultState = temporary || !complete ? 3 : authoritative.mode;
        return new ManifestIndex(resultState, entries, authoritative.timestamp, authoritative.sizeLimit, all);
    }

    /**
     * Reads the marker and both known-index slots without looking at pending or recovery. The
     * result is 1 when nothing exists and 2 when the newest slot is valid. It is 3 when the marker
     * is wrong, a slot fails to decode, both slots share a sequence, the newest drops an older
     * requirement, slots exist without a marker, a marker exists without a valid slot, or body
     * files exist with no index.
     */
    public ManifestIndex scanState(ProductSource source) throws IOException {
        File initialized = this.slotFile("initialized");
        boolean present = initialized.exists();
        ArrayList<ManifestEntry> evidence = new ArrayList<ManifestEntry>();
        boolean corrupt;
        if (present) {
            // Starts as corrupt so an unreadable marker counts as a wrong one.
            corrupt = true;
            try {
                corrupt = !Arrays.equals(AnalyticsListener2.readFile(initialized), MAGIC);
            }
            catch (IOException ignored) {
            }
        } else {
            corrupt = false;
        }
        // The starting index has state 1, sequence 0 and slot -1; any decoded slot replaces it
        // because readFrame accepts only sequences above 0.
        ManifestIndex selected = new ManifestIndex(1, Collections.emptyMap(), 0L, -1);
        ManifestIndex other = null;
        for (int slot = 0; slot < 2; ++slot) {
            File file = this.slotFile("known-" + slot + ".bin");
            if (!file.exists()) continue;
            try {
                ManifestIndex parsed = this.decodeState(this.readFrame(file, 1), source, slot);
                evidence.addAll((List) parsed.orderedEntries);
                // Keep the newest slot selected and remember the one it replaced.
                if (parsed.timestamp > selected.timestamp) {
                    ManifestIndex previous = selected;
                    selected = parsed;
                    parsed = previous;
                }
                other = parsed;
                present = true;
            }
            catch (IOException | IllegalArgumentException failure) {
                // An undecodable slot still counts as present, so the state becomes 3 rather than
                // 1.
                LegalCache.rethrowIfMismatch(failure);
                present = true;
                corrupt = true;
            }
        }
        // other.sizeLimit >= 0 excludes the empty starting index, so a single valid slot is not
        // compared against anything.
        if (other != null && other.sizeLimit >= 0 && (selected.timestamp == other.timestamp || !LegalCache.allCovered(selected, (List) other.orderedEntries))) {
            corrupt = true;
        }
        if (present && (!initialized.exists() || selected.sizeLimit < 0)) {
            corrupt = true;
        }
        if (!present) {
            String[] locales = new String[]{"zh-CN", "zh-TW", "en-US"};
            for (int index = 0; index < 3; ++index) {
                String locale = locales[index];
                for (int slot = 0; slot < 2; ++slot) {
                    if (this.slotFile("body-" + locale + "-" + slot + ".bin").exists()) {
                        corrupt = true;
                    }
                }
            }
        }
        int resultState = corrupt ? 3 : (present ? 2 : 1);
        // When corrupt, the entries come from the evidence of every decodable slot at the highest
        // required revision per locale; otherwise they are the selected slot's entries.
        return new ManifestIndex(resultState, corrupt ? LegalCache.dedupeLatest(evidence) : (Map) selected.entries, selected.timestamp, selected.sizeLimit, evidence);
    }

    /**
     * Throws IOException if the directory or the file path differs from its canonical form, for
     * example with a name containing .. or a symbolic link on the path.
     */
    public File slotFile(String name) throws IOException {
        File directory = (File) this.host;
        File file = new File(directory, name);
        if (!directory.getCanonicalFile().equals(directory.getAbsoluteFile()) || !file.getCanonicalFile().equals(file.getAbsoluteFile())) {
            throw new IOException("cache path escapes private directory");
        }
        return file;
    }

    /**
     * Parses a frame written by encodeFrame and returns its sequence and payload. 52 is the
     * shortest possible frame: 4 bytes magic, 4 type, 8 sequence, 4 length and a 32-byte digest.
     * The type must be the expected one, the sequence positive, and the payload at most 393216
     * bytes.
     */
    public TimedPayload readFrame(File file, int type) throws IOException {
        byte[] bytes = AnalyticsListener2.readFile(file);
        if (bytes.length < 52) {
            throw new IOException("truncated cache frame");
        }
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes));){
            if (input.readInt() != 0x4C433031 || input.readInt() != type) {
                throw new IOException("invalid cache format");
            }
            long sequence = input.readLong();
            if (sequence <= 0L) {
                throw new IOException("invalid cache sequence");
            }
            byte[] value = LegalCache.readBoundedBytes(input, 393216);
            byte[] digest = new byte[32];
            input.readFully(digest);
            // A frame with bytes after the digest skips the comparison and falls through to the
            // same checksum error.
            if (input.read() == -1) {
                byte[] covered = Arrays.copyOf(bytes, bytes.length - 32);
                byte[] expected;
                try {
                    expected = MessageDigest.getInstance("SHA-256").digest(covered);
                } catch (NoSuchAlgorithmException e) {
                    // SHA-256 is a required algorithm on Java platforms, so reaching this branch
                    // is treated as an unrecoverable state.
                    throw new IllegalStateException(e);
                }
                if (MessageDigest.isEqual(digest, expected)) {
                    return new TimedPayload(sequence, value);
                }
            }
            throw new IOException("cache checksum mismatch");
        }
    }

    /**
     * Reads one entry in writeEntry's layout and rebuilds it through buildDocument without a
     * previous entry, so the stored manifest bytes are parsed and checked again on every read.
     */
    public ManifestEntry readEntry(DataInputStream input) throws IOException {
        ProductSource source = new ProductSource(input.readUTF(), input.readUTF(), input.readUTF(), input.readUTF(), input.readUTF(), input.readUTF());
        long checkedAt = input.readLong();
        byte[] body = LegalCache.readBoundedBytes(input, 32768);
        return this.buildDocument(source, body, checkedAt, null);
    }

    /**
     * Decodes a known-index payload into a state-2 index tagged with slot. It requires 1 to 3
     * entries, all with the requested origin, slug and release, distinct locales, and no trailing
     * bytes.
     */
    public ManifestIndex decodeState(TimedPayload value, ProductSource requested, int slot) throws IOException {
        LinkedHashMap<String, ManifestEntry> entries = new LinkedHashMap<String, ManifestEntry>();
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(value.bytes));){
            int count = input.readInt();
            if (count < 1 || count > 3) {
                throw new IOException("invalid locale count");
            }
            for (int index = 0; index < count; ++index) {
                ManifestEntry entry = this.readEntry(input);
                ProductSource source = entry.source;
                LegalCache.checkSameKey(source, requested);
                // put returns the earlier entry for a repeated locale, which rejects the whole
                // payload.
                if (entries.put(source.locale, entry) != null) {
                    throw new IOException("duplicate locale");
                }
            }
            if (input.read() != -1) {
                throw new IOException("trailing cache bytes");
            }
            return new ManifestIndex(2, entries, value.timestamp, slot);
        }
    }

    /**
     * Returns the body slot for the key's locale with the highest sequence among frames that
     * decode against the key, or -1 when none does; on equal sequences slot 0 is kept, and damaged
     * slots are skipped.
     */
    public int findLatestBodySlot(ProductSource key) throws IOException {
        int selected = -1;
        long latest = 0L;
        for (int slot = 0; slot < 2; ++slot) {
            File file = this.slotFile("body-" + key.locale + "-" + slot + ".bin");
            if (!file.exists()) continue;
            try {
                TimedPayload payload = this.readFrame(file, 2);
                this.decodeBody(payload, key);
                if (payload.timestamp <= latest) continue;
                latest = payload.timestamp;
                selected = slot;
            }
            catch (IOException | IllegalArgumentException failure) {}
        }
        return selected;
    }

    /**
     * Validates and copies the manifest bytes and parses them into a ManifestEntry. checkedAt must
     * not be negative and the body must be 1 to 32768 bytes; a previous entry must share origin,
     * slug, release and locale.
     */
    public ManifestEntry buildDocument(ProductSource source, byte[] body, long checkedAt, ManifestEntry previous) {
        if (checkedAt < 0L) {
            throw new IllegalArgumentException("invalid checkedAt");
        }
        if (body == null || body.length == 0 || body.length > 32768) {
            throw new IllegalArgumentException("bounded manifest bytes required");
        }
        byte[] copy = body.clone();
        PlayerBundleFactory bundleFactory = (PlayerBundleFactory) this.config;
        CommandRouter previousPair = null;
        if (previous != null) {
            ProductSource previousSource = previous.source;
            LegalCache.checkSameKey(previousSource, source);
            if (!previousSource.locale.equals(source.locale)) {
                throw new IllegalArgumentException("previous locale mismatch");
            }
            // The previous manifest is parsed with a request built from the new source's fields
            // and a fixed last field, and its result is passed to the new parse as previousPair.
            ProductSource requested = new ProductSource(source.origin, source.slug, source.locale, source.release, source.revision, "0001-01-01");
            String manifestUrl = requested.manifestUrl();
            previousPair = ProductSource.parseManifest(previous.body, manifestUrl, requested, bundleFactory, null);
        }
        CommandRouter router = ProductSource.parseManifest(copy, source.manifestUrl(), source, bundleFactory, previousPair);
        return new ManifestEntry(source, copy, checkedAt, router);
    }

    /**
     * Compares revisions with String.compareTo, so equal revisions pass and only a lower one
     * throws.
     */
    public static void checkRevision(ManifestEntry source, String revision) {
        if (((AppConfig) source.router.transport).requiredRevision.compareTo(revision) < 0) {
            throw new IllegalArgumentException("known required revision downgrade");
        }
    }

    /**
     * Two entries are the same document when locale, required revision, build tag, and the name
     * and SHA-256 of both the authority and resolver descriptors all match; null on either side
     * gives false.
     */
    public static boolean sameDocument(ManifestEntry left, ManifestEntry right) {
        return left != null && right != null && left.source.locale.equals(right.source.locale)
                && ((AppConfig) left.router.transport).requiredRevision.equals(((AppConfig) right.router.transport).requiredRevision)
                && ((AppConfig) left.router.transport).buildTag.equals(((AppConfig) right.router.transport).buildTag)
                && ((String) ((AppInfo) left.router.authority).name).equals((String) ((AppInfo) right.router.authority).name)
                && ((String) ((AppInfo) left.router.resolver).name).equals((String) ((AppInfo) right.router.resolver).name)
                && ((String) ((AppInfo) left.router.authority).sha256).equals((String) ((AppInfo) right.router.authority).sha256)
                && ((String) ((AppInfo) left.router.resolver).sha256).equals((String) ((AppInfo) right.router.resolver).sha256);
    }

    /**
     * Builds a document value after checking that the bytes are 1 to 131072 long, hash to the
     * descriptor's SHA-256 in lowercase hex, decode as strict UTF-8, and are not blank.
     */
    public static LegalCache createDocument(AppInfo descriptor, byte[] body) {
        if (descriptor == null || body == null || body.length == 0 || body.length > 131072) {
            throw new IllegalArgumentException("descriptor and 1..131072 body bytes required");
        }
        byte[] copy = body.clone();
        String digest;
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(copy);
            char[] hex = new char[hash.length * 2];
            char[] digits = "0123456789abcdef".toCharArray();
            // Example: hash byte 0xA3 is -93 as a Java byte; masking with 0xff gives 163, whose
            // high half 10 maps to a and low half 3 maps to 3.
            for (int index = 0; index < hash.length; index++) {
                int offset = index * 2;
                byte value = hash[index];
                hex[offset] = digits[(value & 0xff) >>> 4];
                hex[offset + 1] = digits[value & 0xf];
            }
            digest = new String(hex);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
        if (!((String) descriptor.sha256).equals(digest)) {
            throw new IllegalArgumentException("body SHA-256 mismatch");
        }
        String text;
        try {
            // REPORT makes malformed or unmappable input throw instead of being replaced, so
            // invalid UTF-8 is rejected.
            CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder();
            CodingErrorAction action = CodingErrorAction.REPORT;
            text = decoder.onMalformedInput(action).onUnmappableCharacter(action).decode(ByteBuffer.wrap(copy)).toString();
        } catch (CharacterCodingException e) {
            throw new IllegalArgumentException("body is not strict UTF-8", e);
        }
        if (text.trim().isEmpty()) {
            throw new IllegalArgumentException("body is blank");
        }
        // host keeps the descriptor, config the checked bytes and store the decoded text;
        // persistBody reads the bytes back through config.
        return new LegalCache(descriptor, copy, text);
    }

    /**
     * Pairs two documents whose descriptors have kinds 1 and 2 in that order, share pairKey, and
     * both name policy; the result keeps policy in host and the documents in config and store.
     */
    public static LegalCache createPair(AppConfig policy, LegalCache first, LegalCache second) {
        if (policy == null || first == null || second == null) {
            throw new IllegalArgumentException("policy and both documents required");
        }
        AppInfo firstDescriptor = (AppInfo) first.host;
        if (firstDescriptor.kind == 1) {
            AppInfo secondDescriptor = (AppInfo) second.host;
            if (secondDescriptor.kind == 2 && policy.equals((AppConfig) firstDescriptor.policy) && policy.equals((AppConfig) secondDescriptor.policy)
                    && ((String) firstDescriptor.pairKey).equals((String) secondDescriptor.pairKey)) {
                return new LegalCache(policy, first, second);
            }
        }
        throw new IllegalArgumentException("document pair identity mismatch");
    }

    /**
     * Rejects null, blank, or padded values, so a value with leading or trailing spaces fails
     * while inner spaces pass.
     */
    public static void requireTrimmed(String value, String label) {
        if (value == null || value.trim().isEmpty() || !value.equals(value.trim())) {
            throw new IllegalArgumentException(label.concat(" required without surrounding whitespace"));
        }
    }

    /**
     * Accepts an https URI of either letter case with a host and no user info or fragment; an
     * absent port, reported as -1, passes, while 0 or anything above 65535 fails.
     */
    public static URI parseHttpsUrl(String value) {
        try {
            URI uri = new URI(value);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getRawUserInfo() != null
                    || uri.getRawFragment() != null || uri.getPort() == 0 || uri.getPort() > 65535) {
                throw new IllegalArgumentException("HTTPS URL without user info or fragment required");
            }
            return uri;
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("invalid HTTPS URL", e);
        }
    }

    /**
     * readFrame rejects sequences at or below 0, so the sequence must stop at the maximum instead
     * of wrapping to a negative value.
     */
    public static long nextSequence(long current) throws IOException {
        if (current == Long.MAX_VALUE) {
            throw new IOException("cache sequence exhausted");
        }
        return current + 1L;
    }

    // Frame: magic, type, sequence, length-prefixed payload, then SHA-256 of everything before it.
    public static byte[] encodeFrame(long sequence, int type, byte[] value) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (DataOutputStream stream = new DataOutputStream(output);){
            stream.writeInt(0x4C433031);
            stream.writeInt(type);
            stream.writeLong(sequence);
            stream.writeInt(value.length);
            stream.write(value);
            stream.flush();
            // The digest covers exactly the bytes written so far, the same span readFrame rechecks
            // by dropping the last 32 bytes.
            byte[] header = output.toByteArray();
            byte[] digest;
            try {
                digest = MessageDigest.getInstance("SHA-256").digest(header);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
            stream.write(digest);
        }
        byte[] frame = output.toByteArray();
        // The 393216 limit is checked on the whole frame here, while readFrame applies it to the
        // payload alone.
        if (frame.length > 393216) {
            throw new IOException("cache payload exceeds bound");
        }
        return frame;
    }

    /**
     * Writes the entry count and then each entry in the map's iteration order; decodeState accepts
     * counts from 1 to 3.
     */
    public static byte[] encodeMap(Map value) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (DataOutputStream stream = new DataOutputStream(output);){
            stream.writeInt(value.size());
            for (ManifestEntry entry : (Collection<ManifestEntry>) value.values()) {
                LegalCache.writeEntry(stream, entry);
            }
        }
        return output.toByteArray();
    }

    /**
     * Layout is six modified-UTF-8 strings, the cachedAt long, then a length-prefixed body;
     * writeUTF throws UTFDataFormatException for a string over 65535 encoded bytes.
     */
    public static void writeEntry(DataOutputStream output, ManifestEntry entry) throws IOException {
        String[] fields = new String[]{entry.source.origin, entry.source.slug, entry.source.locale, entry.source.release, entry.source.revision, entry.source.minVersion};
        for (String field : fields) {
            output.writeUTF(field);
        }
        output.writeLong(entry.cachedAt);
        byte[] body = entry.body;
        output.writeInt(body.length);
        output.write(body);
    }

    /**
     * Every stream in this class wraps a ByteArrayInputStream, whose available() is the remaining
     * byte count, so an oversized length is rejected before the array is allocated.
     */
    public static byte[] readBoundedBytes(DataInputStream input, int maximum) throws IOException {
        int length = input.readInt();
        if (length <= 0 || length > maximum || length > input.available()) {
            throw new IOException("invalid bounded bytes");
        }
        byte[] result = new byte[length];
        input.readFully(result);
        return result;
    }

    /**
     * Compares only origin, slug and release, leaving locale and revision to the callers.
     */
    public static void checkSameKey(ProductSource left, ProductSource right) {
        if (!left.origin.equals(right.origin) || !left.slug.equals(right.slug) || !left.release.equals(right.release)) {
            throw new ProductScopeException();
        }
    }

    /**
     * Lets a ProductScopeException leave catch blocks that otherwise treat a failed read as
     * damaged data.
     */
    public static void rethrowIfMismatch(Exception failure) {
        if (failure instanceof ProductScopeException) {
            throw (ProductScopeException) failure;
        }
    }

    /**
     * Keeps, per locale, the entry with the strictly highest required revision; for example
     * revisions b, c, c for one locale keep the first c.
     */
    public static LinkedHashMap<String, ManifestEntry> dedupeLatest(ArrayList<ManifestEntry> values) {
        LinkedHashMap<String, ManifestEntry> selected = new LinkedHashMap<String, ManifestEntry>();
        for (ManifestEntry value : values) {
            ManifestEntry previous = selected.get(value.source.locale);
            int comparison = previous == null ? 1 : ((AppConfig) value.router.transport).requiredRevision.compareTo(((AppConfig) previous.router.transport).requiredRevision);
            if (comparison <= 0) continue;
            selected.put(value.source.locale, value);
        }
        return selected;
    }

    /**
     * Each evidence entry must either have a required revision below the state's revision or match
     * the state's entry for its locale as the same document. Example: with state revision c,
     * evidence at b is skipped, while evidence at c or d needs an identical entry. An empty list
     * gives true.
     */
    public static boolean allCovered(ManifestIndex state, List<ManifestEntry> evidence) {
        for (ManifestEntry entry : evidence) {
            String required = ((AppConfig) entry.router.transport).requiredRevision;
            if (((String) state.revision).compareTo(required) > 0) continue;
            ManifestEntry current = state.getEntry(entry.source.locale);
            if (LegalCache.sameDocument(current, entry)) continue;
            return false;
        }
        return true;
    }
}
