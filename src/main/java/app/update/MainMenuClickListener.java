/*
 * Handles taps on main-menu entries, picking the work by the `action` code fixed at construction.
 * Codes 0, 1 and 9 build whole dialogs in code: a scrollable system report, an about page tied to
 * the helper's update state, and a device-name picker with preset names. The buttons in each
 * dialog get small listener objects with their own action codes and explicit D-pad focus links.
 * Codes 2 to 7 and the default each call one activity method, and code 8 starts a discovery
 * republish through the runtime's task runner. Every branch reaches the activity through the owner
 * card's `identity`, cast to CastSettingsController.
 */
package app.update;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.cache.net.ReceiverRuntime;
import app.capability.DecoderInfo;
import app.cast.timer.NetworkInfoCollector;
import app.queue.TaskQueue;
import app.playback.ComponentHolder;
import app.system.DismissHandler;
import app.system.KeyHandler;
import app.task2.DispatchTask;
import com.jalrobex.labi.cast.receiver.MainActivity;
import com.jalrobex.labi.cast.receiver.R;

public final class MainMenuClickListener implements View.OnClickListener {
    /**
     * Selects the onClick branch: 0 system info, 1 about, 2 settings page, 3 to 6 permission
     * requests, 7 hide overlay, 8 republish, 9 device name; any other value runs the default menu
     * action.
     */
    public final int action;
    /**
     * The card whose identity must be a CastSettingsController for every branch; branch 8 also
     * reads its loading flag.
     */
    public final MediaItemCard owner;

    public MainMenuClickListener(MediaItemCard owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: { // 系统信息
                    // The dialog helper is reached through the card's controller; its factory
                    // supplies sizing and text views, and its own activity serves as the Context
                    // for system services and the dialog builder.
                    UpdateDialogBuilder builder = ((CastSettingsController) this.owner.identity).activity.dialogHelper;
                    CastSettingsController factory = builder.factory;
                    MainActivity activity = factory.activity;
                    MainActivity host = builder.activity;
                    // When the runtime is not ready, a short notice with one confirm button is
                    // shown and the method returns before any device data is read.
                    if (!activity.isRuntimeReady()) {
                        // System details are only shown once the agreements have been accepted.
                        LinearLayout rootView = activity.createDialogRoot();
                        rootView.addView(ReceiverUiUtils.createTitleText(activity, "系统信息", activity.themePalette));
                        rootView.addView(ReceiverUiUtils.createMessageText(activity,
                                "同意用户协议和隐私政策后显示系统信息", activity.themePalette));
                        ViewGroup buttonRow = ReceiverUiUtils.createButtonRow(activity);
                        View confirmButton = activity.createButton("确定", true);
                        buttonRow.addView(confirmButton, ReceiverUiUtils.createButtonParams(activity));
                        rootView.addView(buttonRow);
                        AlertDialog dialog = new AlertDialog.Builder(host).setView(rootView).create();
                        confirmButton.setOnClickListener(new DialogDismissClickListener(dialog, 1));
                        UpdateDialogBuilder.prepareWindow(dialog);
                        MainActivity.presentDialogAt(dialog, rootView, -2);
                        // Focus is requested after the dialog is presented, so a D-pad press lands
                        // on the only button right away.
                        confirmButton.requestFocus();
                        return;
                    }
                    // MemoryInfo keeps its zero defaults if the service is missing or the call
                    // throws, so the two memory lines then pass zero to formatBytes.
                    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                    try {
                        // getSystemService may return null, hence the check, and any Throwable is
                        // swallowed so the report still opens with whatever was gathered.
                        ActivityManager activityManager = (ActivityManager) host.getSystemService(Context.ACTIVITY_SERVICE);
                        if (activityManager != null) {
                            activityManager.getMemoryInfo(memoryInfo);
                        }
                    } catch (Throwable ignored) {
                    }
                    // The collector's fields are printed below as follows: recordId as the local
                    // IP, startedAt as the Wi-Fi name, frequencyText as the band, and frequency as
                    // MHz.
                    NetworkInfoCollector wifi = NetworkInfoCollector.collect(host);
                    StringBuilder info = new StringBuilder();
                    info.append("Android: ").append(Build.VERSION.RELEASE)
                            .append(" / API ").append(Build.VERSION.SDK_INT)
                            .append("\n品牌型号: ").append(Build.BRAND).append(" ").append(Build.MODEL)
                            .append("\n厂商产品: ").append(Build.MANUFACTURER).append(" / ").append(Build.PRODUCT)
                            .append("\n硬件: ").append(Build.HARDWARE)
                            .append("\n板卡: ").append(Build.BOARD)
                            .append("\n屏幕: ");
                    // This fallback, meaning "cannot read", stays when there is no window manager
                    // or display, or when reading the metrics throws.
                    String displayInfo = "无法读取";
                    try {
                        WindowManager windowManager = (WindowManager) host.getSystemService(Context.WINDOW_SERVICE);
                        Display display = windowManager != null ? windowManager.getDefaultDisplay() : null;
                        if (display != null) {
                            DisplayMetrics physical = new DisplayMetrics();
                            // Real metrics give the full physical panel, while getMetrics gives
                            // the area the app may use, which can be smaller when system bars are
                            // left out.
                            display.getRealMetrics(physical);
                            DisplayMetrics application = new DisplayMetrics();
                            display.getMetrics(application);
                            String physicalText = physical.widthPixels + "x" + physical.heightPixels + " / " + physical.densityDpi + " dpi";
                            // The app area is appended only when it differs; for example, physical
                            // 1920x1080 at 320 dpi with app area 1920x1032 yields "1920x1080 / 320
                            // dpi，应用区域 1920x1032".
                            if (physical.widthPixels != application.widthPixels || physical.heightPixels != application.heightPixels) {
                                physicalText += "，应用区域 " + application.widthPixels + "x" + application.heightPixels;
                            }
                            displayInfo = physicalText;
                        }
                    } catch (Throwable ignored) {
                    }
                    String frequencyText = (String) wifi.frequencyText;
                    // An empty band text prints 未知 (unknown), and so does a frequency of zero or
                    // less; a frequency of 5180 prints "5180 MHz".
                    info.append(displayInfo)
                            .append("\n渠道: ").append(builder.getChannelLabel())
                            .append("\n本机 IP: ").append((String) wifi.recordId)
                            .append("\nWiFi 名称: ").append((String) wifi.startedAt)
                            .append("\nWiFi 频段: ").append(frequencyText.length() > 0 ? frequencyText : "未知")
                            .append("\nWiFi 频率: ").append(wifi.frequency > 0 ? wifi.frequency + " MHz" : "未知")
                            .append("\n可用内存: ").append(UpdateDialogBuilder.formatBytes(memoryInfo.availMem))
                            .append("\n总内存: ").append(UpdateDialogBuilder.formatBytes(memoryInfo.totalMem))
                            .append("\n视频解码器: ");
                    BitMatrix decoderCapability = BitMatrix.detect();
                    DecoderInfo h264Decoder = (DecoderInfo) decoderCapability.avcDecoder;
                    // Each codec prints the decoder name when one is reported, 已支持 ("supported")
                    // when the codec is supported but the name is empty, and 未发现 ("not found")
                    // when it is unsupported.
                    info.append("H.264=").append(h264Decoder.supported
                            ? (h264Decoder.decoderName.length() > 0 ? h264Decoder.decoderName : "已支持")
                            : "未发现");
                    DecoderInfo hevcDecoder = (DecoderInfo) decoderCapability.hevcDecoder;
                    info.append("；H.265/HEVC=").append(hevcDecoder.supported
                            ? (hevcDecoder.decoderName.length() > 0 ? hevcDecoder.decoderName : "已支持")
                            : "未发现");
                    // The finished report becomes one body TextView inside the scroll view, so its
                    // length is limited only by scrolling.
                    String equalizerName = info.toString();
                    LinearLayout rootView = activity.createDialogRoot();
                    rootView.addView(ReceiverUiUtils.createTitleText(activity, "系统信息", activity.themePalette));
                    ScrollView scrollBody = new ScrollView(host);
                    // The scroll view is made focusable so it can take focus and get D-pad keys
                    // through the key listener set below; otherwise only the close button could
                    // hold focus.
                    scrollBody.setFocusable(true);
                    scrollBody.setFocusableInTouchMode(true);
                    scrollBody.setVerticalScrollBarEnabled(true);
                    TextView logicPage = factory.createBodyText(activity.themePalette.textColor, equalizerName);
                    logicPage.setIncludeFontPadding(false);
                    logicPage.setLineSpacing(0f, 1.15f);
                    ScrollView.LayoutParams bodyParams = new ScrollView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    // The vertical padding sits inside the scrolled text, so the first and last
                    // lines keep a gap from the scroll edges.
                    int bodyPadding = factory.dp(14);
                    logicPage.setPadding(0, bodyPadding, 0, bodyPadding);
                    scrollBody.addView(logicPage, bodyParams);
                    int dialogHeight = host.getResources().getDisplayMetrics().heightPixels;
                    // The scroll area is capped at dp(240) and kept near
                    // dp(220) below the window height, with a floor of 260 raw pixels
                    // that is not scaled. For example, with dp(240)=480,
                    // dp(220)=440 and height 720: max(260, 280)=280, then min(480,
                    // 280)=280. When the height is unknown (0 or less), the cap itself is used.
                    int scrollH  = dialogHeight <= 0 ? factory.dp(240)
                            : Math.min(factory.dp(240),
                                    Math.max(260, dialogHeight - factory.dp(220)));
                    LinearLayout.LayoutParams scrollParams =
                            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, scrollH);
                    scrollParams.setMargins(0, factory.dp(8), 0, factory.dp(20));
                    rootView.addView(scrollBody, scrollParams);
                    // The close button is centered in its own row at a fixed 136x46 dp instead of
                    // using the shared button params.
                    LinearLayout closeBlock = ReceiverUiUtils.createButtonRow(activity);
                    closeBlock.setGravity(Gravity.CENTER);
                    TextView closeBtn = activity.createButton("关闭", false);
                    closeBlock.addView(closeBtn, new LinearLayout.LayoutParams(
                            factory.dp(136), factory.dp(46)));
                    rootView.addView(closeBlock);
                    AlertDialog dialog = new AlertDialog.Builder(host).setView(rootView).create();
                    closeBtn.setOnClickListener(new DialogDismissClickListener(dialog, 2));
                    // The scroll view's listener is given the close button, and the close button's
                    // listener is given the scroll view, which links the two in both directions
                    // for D-pad moves.
                    scrollBody.setOnKeyListener(new ScrollKeyListener2(builder, scrollBody, closeBtn, 2));
                    closeBtn.setOnKeyListener(new DpadFocusKeyListener(scrollBody, 3));
                    UpdateDialogBuilder.prepareWindow(dialog);
                    MainActivity.presentDialogAt(dialog, rootView, -2);
                    // The ScrollRunnable is posted so it runs on a later pass of the looper, after
                    // the dialog has been presented and its views attached.
                    scrollBody.post(new ScrollRunnable(scrollBody, 2));
                    break;
                }
            case 1: { // 关于我们
                    UpdateDialogBuilder builder = ((CastSettingsController) this.owner.identity).activity.dialogHelper;
                    CastSettingsController factory = builder.factory;
                    MainActivity activity = factory.activity;
                    // An update check tagged "about-open" starts before the page is built, but
                    // only if an update manager exists; the page status is filled in at the end
                    // through refreshStatus.
                    if (activity.updateManager != null) {
                        activity.updateManager.checkForUpdate("about-open", false);
                    }
                    LinearLayout rootView = activity.createDialogRoot();
                    rootView.addView(ReceiverUiUtils.createTitleText(activity, "关于我们", activity.themePalette));

                    // Unlike the system-info dialog, every view and the dialog here use the
                    // helper's activity as their Context.
                    Context aboutContext = builder.activity;
                    ScrollView aboutScroll = new ScrollView(aboutContext);
                    aboutScroll.setFocusable(true);
                    aboutScroll.setFocusableInTouchMode(true);
                    aboutScroll.setVerticalScrollBarEnabled(true);

                    // aboutPage holds the version and info rows and is the single child of
                    // aboutScroll, since a ScrollView accepts only one direct child.
                    LinearLayout aboutPage = new LinearLayout(aboutContext);
                    aboutPage.setOrientation(LinearLayout.VERTICAL);
                    aboutPage.setPadding(0, factory.dp(10), 0, factory.dp(8));

                    // The update button sits on the version row and starts hidden.
                    TextView updateBtn = factory.createOptionView("更新");
                    // GONE rather than INVISIBLE means the button takes no space, so the version
                    // text fills the row until the button is shown.
                    updateBtn.setVisibility(android.view.View.GONE);
                    LinearLayout versionRow = new LinearLayout(aboutContext);
                    versionRow.setOrientation(LinearLayout.HORIZONTAL);
                    versionRow.setGravity(Gravity.CENTER_VERTICAL);
                    versionRow.setMinimumHeight(factory.dp(38));
                    TextView versionLabel = factory.createBodyText(activity.themePalette.textColor, "版本: ");
                    // The version text starts empty and is stored on the helper as versionText,
                    // where other helper methods can reach it after this method returns.
                    TextView versionName = factory.createBodyText(activity.themePalette.textColor, "");
                    versionLabel.setIncludeFontPadding(false);
                    versionName.setIncludeFontPadding(false);
                    versionName.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    versionName.setSingleLine(false);
                    versionName.setLineSpacing(0f, 1.12f);
                    versionRow.addView(versionLabel, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    // Zero width with weight 1 lets the version text take whatever width is left
                    // between the label and the update button, wrapping onto more lines because
                    // single-line mode is off.
                    versionRow.addView(versionName, new LinearLayout.LayoutParams(
                            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                    LinearLayout.LayoutParams updateButtonParams = new LinearLayout.LayoutParams(
                            factory.dp(104), factory.dp(36));
                    updateButtonParams.setMargins(factory.dp(10), 0, 0, 0);
                    versionRow.addView(updateBtn, updateButtonParams);
                    LinearLayout.LayoutParams versionRowParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    versionRowParams.setMargins(0, 0, 0, factory.dp(2));
                    aboutPage.addView(versionRow, versionRowParams);
                    builder.versionText = versionName;
                    // Four info rows follow the version row in order (build, channel, site,
                    // contact), then two action rows whose returned TextViews get click listeners
                    // further down.
                    builder.addInfoRow(aboutPage, "构建", "20261126-154838-60d1c233");
                    builder.addInfoRow(aboutPage, "渠道", builder.getChannelLabel());
                    builder.addInfoRow(aboutPage, "官网", "castapp.example");
                    builder.addInfoRow(aboutPage, "联系方式", "service@castapp.example");
                    TextView agreementBtn = builder.addActionRow(aboutPage, "用户协议");
                    TextView privacyBtn = builder.addActionRow(aboutPage, "隐私政策");

                    FrameLayout.LayoutParams aboutPageParams2 = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    aboutScroll.addView(aboutPage, aboutPageParams2);
                    int videoEndAction2 = aboutContext.getResources().getDisplayMetrics().heightPixels;
                    // This uses the same shape as the system-info dialog, with a floor of 1
                    // instead of 260 and a fallback of dp(200). For example, with
                    // dp(240)=480, dp(210)=420 and height 600: max(1,
                    // 180)=180, then min(480, 180)=180.
                    int maxHeight = videoEndAction2 <= 0 ? factory.dp(200)
                            : Math.min(factory.dp(240), Math.max(1, videoEndAction2 - factory.dp(210)));
                    LinearLayout.LayoutParams scrollHeight =
                            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, maxHeight);
                    scrollHeight.setMargins(0, factory.dp(6), 0, factory.dp(12));
                    rootView.addView(aboutScroll, scrollHeight);
                    // This row is added to rootView, outside the scroll area, so it stays visible
                    // under the scrolled page; addInfoRow returns the row so its child and margins
                    // can be changed.
                    LinearLayout configRow = builder.addInfoRow(
                            rootView,
                            aboutContext.getString(R.string.about_config_label),
                            aboutContext.getString(R.string.about_config_value));
                    // Child 1 of the row is reset to wrap_content so the 查看 button appended next
                    // sits right after the value text; this assumes the row has at least two
                    // children.
                    configRow.getChildAt(1).setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    ((LinearLayout.LayoutParams) configRow.getLayoutParams()).bottomMargin = factory.dp(12);
                    TextView detailsBtn = factory.createOptionView("查看");
                    detailsBtn.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    LinearLayout.LayoutParams detailsParams = new LinearLayout.LayoutParams(
                            factory.dp(76), factory.dp(34));
                    detailsParams.leftMargin = factory.dp(4);
                    configRow.addView(detailsBtn, detailsParams);

                    LinearLayout aboutBlock = ReceiverUiUtils.createButtonRow(activity);
                    aboutBlock.setGravity(Gravity.CENTER);
                    TextView closeBtn = activity.createButton("关闭", false);
                    aboutBlock.addView(closeBtn, new LinearLayout.LayoutParams(
                            factory.dp(136), factory.dp(46)));
                    rootView.addView(aboutBlock);

                    AlertDialog dialog = new AlertDialog.Builder(aboutContext).setView(rootView).create();
                    // The helper's dialog, both buttons and the busy and ready flags are
                    // overwritten on every open, so no state from an earlier about dialog carries
                    // over to this one.
                    builder.dialog = dialog;
                    builder.primaryButton = updateBtn;
                    builder.secondaryButton = closeBtn;
                    builder.busy = false;
                    builder.ready = false;
                    // The update and close buttons share PolicyDialogClickHandler, told apart by
                    // codes 1 and 0; the two legal links share LegalLinkClickListener with codes 0
                    // and 1.
                    updateBtn.setOnClickListener(new PolicyDialogClickHandler(builder, dialog, 1));
                    agreementBtn.setOnClickListener(new LegalLinkClickListener(builder, 0));
                    privacyBtn.setOnClickListener(new LegalLinkClickListener(builder, 1));
                    detailsBtn.setOnClickListener(new DispatchClickListener(builder,
                            detailsBtn, 3));
                    closeBtn.setOnClickListener(new PolicyDialogClickHandler(builder, dialog, 0));

                    // Explicit D-pad chain: scroll -> update -> agreement -> privacy -> details -> close.
                    aboutScroll.setOnKeyListener(
                            new ScrollKeyListener(builder, aboutScroll, updateBtn, agreementBtn));
                    updateBtn.setOnKeyListener(new ScrollFocusKeyListener(aboutScroll, agreementBtn, 2));
                    agreementBtn.setOnKeyListener(new ScrollKeyListener2(
                            updateBtn, aboutScroll, privacyBtn));
                    privacyBtn.setOnKeyListener(
                            new TextFocusKeyListener(agreementBtn, detailsBtn, 0));
                    detailsBtn.setOnKeyListener(
                            new TextFocusKeyListener(privacyBtn, closeBtn, 1));
                    closeBtn.setOnKeyListener(
                            new DpadFocusKeyListener(detailsBtn, 2));
                    dialog.setOnKeyListener(new KeyHandler(builder, dialog, 1));
                    // The dismiss handler gets the same helper whose dialog and button fields were
                    // just set, together with this dialog.
                    dialog.setOnDismissListener(new DismissHandler(builder, dialog, 2));
                    MainActivity.presentDialogAt(dialog, rootView, -2);

                    // Status is refreshed only after presenting, using ProjectionSettings defaults
                    // when no update manager exists and the manager's current UI state otherwise.
                    builder.refreshStatus(activity.updateManager == null
                            ? ProjectionSettings.defaults()
                            : activity.updateManager.buildUiState(), true);
                    break;
                }
            case 2: {
                    CastSettingsController factory = (CastSettingsController) this.owner.identity;
                    MainActivity activity = factory.activity;
                    activity.showSettingsPage();
                    break;
                }
            case 3: {
                    CastSettingsController factory = (CastSettingsController) this.owner.identity;
                    MainActivity activity = factory.activity;
                    // Action codes 3, 4, 5 and 6 map in order to permission request codes 1, 2, 3
                    // and 4.
                    activity.requestPermission(1);
                    break;
                }
            case 4: {
                    CastSettingsController factory = (CastSettingsController) this.owner.identity;
                    MainActivity activity = factory.activity;
                    activity.requestPermission(2);
                    break;
                }
            case 5: {
                    CastSettingsController factory = (CastSettingsController) this.owner.identity;
                    MainActivity activity = factory.activity;
                    activity.requestPermission(3);
                    break;
                }
            case 6: {
                    CastSettingsController factory = (CastSettingsController) this.owner.identity;
                    MainActivity activity = factory.activity;
                    activity.requestPermission(4);
                    break;
                }
            case 7: {
                    CastSettingsController factory = (CastSettingsController) this.owner.identity;
                    factory.activity.hideOverlay(true);
                    break;
                }
            case 8: { // 重新发布
                    MediaItemCard card = this.owner;
                    // A tap does nothing while the card is loading, while modalBlocked is set or
                    // when discovery is missing; a missing runtime instead shows a toast asking
                    // the user to check the network and retry.
                    if (card.loading) {
                        return;
                    }
                    MainActivity activity = ((CastSettingsController) card.identity).activity;
                    if (activity.modalBlocked || activity.discovery == null) {
                        return;
                    }
                    if (activity.runtime == null) {
                        activity.showToast("重新发布失败，请检查网络后重试", true);
                        return;
                    }
                    // The activity's main-thread queue is wrapped in a fresh TaskQueue, which the
                    // callback receives along with the activity.
                    TaskQueue mainQueue =
                            new TaskQueue(activity.mainThreadQueue);
                    // The result runs once, through the queue's pending mark.
                    mainQueue.pending = true;
                    // modalBlocked and the settings busy state are set before anything is queued,
                    // so a second tap returns early at the modalBlocked check while the flag stays
                    // set.
                    activity.modalBlocked = true;
                    activity.settingsBuilder.setBusy(true);
                    ReceiverRuntime runtime = activity.runtime;
                    BitMatrix callback = new BitMatrix(activity, mainQueue);
                    // The counter is raised under the runtime's monitor, so updates from other
                    // code that synchronizes on the same runtime are not lost.
                    synchronized (runtime) {
                        runtime.republishRequests += 1L;
                    }
                    // enqueue returns an int status; for any status other than 3 or 4 nothing more
                    // happens here, and the work rests with the queued DispatchTask that holds the
                    // runtime and callback.
                    int result = runtime.taskRunner.enqueue("manual-republish-discovery", "",
                            new DispatchTask(runtime, callback, 5));
                    // Results 3 and 4 republish directly on this thread.
                    if (result == 3 || result == 4) {
                        runtime.postSession(callback, false);
                    }
                    break;
                }
            case 9: { // 设备名称
                    MainActivity activity = ((CastSettingsController) this.owner.identity).activity;
                    ComponentHolder helper = activity.networkMonitor;
                    String currentName = activity.deviceName;
                    // The one computed width sizes both the card layout and the dialog window when
                    // it is presented.
                    int dialogWidth = helper.computeDialogWidth();
                    // The trimmed current name is used both to find the highlighted preset and as
                    // the value handed to the custom-name listener.
                    String safeCurrent = ReceiverUiUtils.trimOrEmpty(currentName);
                    // Views are built with the controller from helper.store and its activity,
                    // while the grid rows and the dialog use helper.owner as their Context.
                    CastSettingsController factory = (CastSettingsController) helper.store;
                    MainActivity host = factory.activity;
                    LinearLayout root = ReceiverUiUtils.createCardLayout(host, dialogWidth, host.themePalette);
                    TextView titleView = ReceiverUiUtils.createTitleText(host, "设备名称", host.themePalette);
                    LinearLayout.LayoutParams titleParams =
                            new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                    titleParams.setMargins(0, 0, 0, factory.dp(20));
                    root.addView(titleView, titleParams);

                    // Five preset names fill a 3x2 grid together with the custom entry. The
                    // current name is highlighted; a name outside the presets highlights 自定义名称.
                    String[] options = ReceiverUiUtils.ROOM_NAMES.clone();
                    TextView[] preset = new TextView[options.length];
                    // pageCard always has six cells and is what the focus wiring walks, whereas
                    // preset has one cell per option name.
                    TextView[] pageCard = new TextView[6];
                    int highlightIndex = -1;
                    // The match uses exact equals after trimming, so a name that differs only in
                    // case or inner spacing counts as a custom name.
                    for (int i = 0; i < 5; i++) {
                        if (ReceiverUiUtils.ROOM_NAMES[i].equals(ReceiverUiUtils.trimOrEmpty(safeCurrent))) {
                            highlightIndex = i;
                            break;
                        }
                    }
                    TextView customBtn = factory.createLabel("自定义名称", highlightIndex < 0);
                    // Every grid cell and button gets a generated id, because the focus links
                    // below use getId and a view without an id would return NO_ID.
                    customBtn.setId(View.generateViewId());

                    MainActivity hostActivity = (MainActivity) helper.owner;
                    for (int row = 0; row < 2; row++) {
                        LinearLayout line = new LinearLayout(hostActivity);
                        line.setOrientation(LinearLayout.HORIZONTAL);
                        for (int col = 0; col < 3; col++) {
                            // Cells fill row-major, so row 1, column 1 is index 4; with five
                            // names, index 5 is the only index not below options.length and
                            // therefore takes customBtn.
                            int index = row * 3 + col;
                            TextView item = index < options.length
                                    ? factory.createLabel(options[index], index == highlightIndex) : customBtn;
                            if (index < options.length) {
                                item.setId(View.generateViewId());
                                preset[index] = item;
                            }
                            pageCard[index] = item;
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                    0, factory.dp(46), 1f);
                            // Zero width with weight 1 splits each row into three equal cells, and
                            // a 10 dp gap is placed before columns 1 and 2.
                            if (col > 0) params.setMargins(factory.dp(10), 0, 0, 0);
                            line.addView(item, params);
                        }
                        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        if (row > 0) lineParams.setMargins(0, factory.dp(10), 0, 0);
                        root.addView(line, lineParams);
                    }

                    LinearLayout buttonRow = MainActivity.createRowLayout(host);
                    TextView cancelBtn = factory.createLabel("取消", false);
                    TextView defaultBtn = factory.createLabel("恢复默认", false);
                    cancelBtn.setId(View.generateViewId());
                    defaultBtn.setId(View.generateViewId());

                    LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    buttonsParams.setMargins(0, factory.dp(22), 0, 0);
                    buttonRow.setLayoutParams(buttonsParams);
                    buttonRow.addView(cancelBtn, ReceiverUiUtils.createButtonParams(host));
                    buttonRow.addView(defaultBtn, ReceiverUiUtils.createButtonParams(host));
                    root.addView(buttonRow);
                    AlertDialog dialog = new AlertDialog.Builder(hostActivity).setView(root).create();
                    for (int i = 0; i < options.length; i++) {
                        // Each preset listener is given its own name from the array, so a tap
                        // passes that exact string to the helper.
                        String selectedName = options[i];
                        preset[i].setOnClickListener(new DialogButtonListener(helper, selectedName, dialog, 0));
                    }
                    // Restore Default and Cancel share DialogChoiceListener, told apart by codes 0
                    // and 1.
                    defaultBtn.setOnClickListener(new DialogChoiceListener(helper, dialog, 0));
                    cancelBtn.setOnClickListener(new DialogChoiceListener(helper, dialog, 1));
                    customBtn.setOnClickListener(new DialogButtonListener(helper, dialog, safeCurrent));

                    // Row-major focus wiring: the top row moves down into the bottom row; the
                    // bottom row moves down to Cancel, or to Restore Default from the last column.
                    for (int i = 0; i < pageCard.length; i++) {
                        int row = i / 3;
                        int column = i % 3;
                        // For i=4 (row 1, column 1): left is cell 3, right is 5, up is 1 and down
                        // is Cancel. For i=5, right clamps to itself and down goes to Restore
                        // Default; for i=0, left and up both point to itself.
                        pageCard[i].setNextFocusLeftId(pageCard[row * 3 + Math.max(0, column - 1)].getId());
                        pageCard[i].setNextFocusRightId(pageCard[row * 3 + Math.min(2, column + 1)].getId());
                        pageCard[i].setNextFocusUpId(row == 0 ? pageCard[i].getId() : pageCard[i - 3].getId());
                        pageCard[i].setNextFocusDownId(row == 0 ? pageCard[i + 3].getId()
                                : (column < 2 ? cancelBtn.getId() : defaultBtn.getId()));
                    }
                    // The buttons point back up into the bottom row, and the edge directions point
                    // to themselves so D-pad focus stays inside the dialog.
                    cancelBtn.setNextFocusUpId(pageCard[3].getId());
                    defaultBtn.setNextFocusUpId(pageCard[5].getId());
                    cancelBtn.setNextFocusDownId(cancelBtn.getId());
                    defaultBtn.setNextFocusDownId(defaultBtn.getId());
                    cancelBtn.setNextFocusLeftId(cancelBtn.getId());
                    cancelBtn.setNextFocusRightId(defaultBtn.getId());
                    defaultBtn.setNextFocusLeftId(cancelBtn.getId());
                    defaultBtn.setNextFocusRightId(defaultBtn.getId());
                    // The show listener is given the highlight index (or -1), the preset views and
                    // customBtn once the dialog appears.
                    dialog.setOnShowListener(new DialogShowListener(helper, highlightIndex, preset, customBtn));
                    // The helper records this dialog as its source before presenting, and the
                    // dismiss handler with code 1 gets the same helper and dialog.
                    helper.source = dialog;
                    dialog.setOnDismissListener(new DismissHandler(helper, dialog, 1));

                    MainActivity.presentDialogAt(dialog, root, dialogWidth);
                    break;
                }
            default: {
                    CastSettingsController factory = (CastSettingsController) this.owner.identity;
                    // Every action code not matched above, including negative values and values
                    // above 9, ends up here.
                    factory.activity.runDefaultMenuAction();
                    break;
                }
        }
    }
}
