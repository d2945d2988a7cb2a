/*
 * Immutable readiness snapshot of the receiver, with factories for the ready case and the
 * open-app-required case and a hand-built JSON form. openAppRequired sets every capability false
 * and asks for user action, and create reuses it with a fixed hint. toJson names its keys
 * differently from the Java members.
 */
package app.cast;

public final class ReceiverReadiness {
    public final ReadinessState state;
    public final boolean advertisable;
    public final boolean selfVisible;
    public final boolean canDirectPlay;
    public final boolean needsUserAction;
    public final String actionType;
    public final String hint;

    public ReceiverReadiness(ReadinessState state, boolean advertisable, boolean selfVisible,
                           boolean canDirectPlay, boolean needsUserAction, String actionType, String hint) {
        this.state = state;
        this.advertisable = advertisable;
        this.selfVisible = selfVisible;
        this.canDirectPlay = canDirectPlay;
        this.needsUserAction = needsUserAction;
        // An empty actionType is stored as "NONE". hint is kept as given, and toJson writes a null
        // hint as an empty string.
        this.actionType = actionType.length() == 0 ? "NONE" : actionType;
        this.hint = hint;
    }

    public static ReceiverReadiness readyForeground() {
        // Every flag except needsUserAction is true, and the hint text is fixed.
        return new ReceiverReadiness(ReadinessState.READY_FOREGROUND, true, true, true, false, "NONE", "可直接投屏");
    }

    public static ReceiverReadiness openAppRequired(String hint) {
        return new ReceiverReadiness(ReadinessState.NOT_READY, false, false, false, true, "OPEN_APP_REQUIRED", hint);
    }

    /** The status of a provider that knows no receiver state: unavailable, the app must be opened. */
    public static ReceiverReadiness create() {
        return openAppRequired("\u63a5\u6536\u7aef\u6682\u4e0d\u53ef\u7528");
    }

    public ReadinessState getState() {
        return state;
    }

    public String getActionType() {
        return actionType;
    }

    public static String escapeJson(String value) {
        // Unlike the escaper in AppBuildInfo, this one also writes carriage returns and newlines
        // as \r and \n.
        return (value == null ? "" : value)
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\r", "\\r")
                .replace("\n", "\\n");
    }

    public String toJson() {
        // state is written by its enum name, and canAcceptThirdPartyNow repeats the advertisable
        // value.
        return "{\"state\":\"" + escapeJson(state.name())
                + "\",\"thirdPartyAdvertisable\":" + advertisable
                + ",\"selfSenderVisible\":" + selfVisible
                + ",\"canDirectPlay\":" + canDirectPlay
                + ",\"canAcceptThirdPartyNow\":" + advertisable
                + ",\"needsUserAction\":" + needsUserAction
                + ",\"actionType\":\"" + escapeJson(actionType)
                + "\",\"hint\":\"" + escapeJson(hint)
                + "\"}";
    }
}
