package app.update;

/**
 * The colours of the home screen and its dialogs. The receiver uses one dark palette; the
 * several names under which views ask for it (current, defaults, fallback ...) all give it.
 */
public final class Theme {
    private static final Theme DARK = new Theme(true);

    public final boolean dark;
    public final boolean darkMode;
    public final boolean isDark;
    public final boolean enabled;
    public final boolean highlighted;
    public final int textColor;
    public final int primaryText;
    public final int secondaryText;
    public final int secondaryTextColor;
    public final int titleColor;
    public final int subtitleColor;
    public final int bodyColor;
    public final int hintColor;
    public final int optionTextColor;
    public final int linkColor;
    public final int warningColor;
    public final int accent;
    public final int accentColor;
    public final int focusColor;
    public final int focusBorder;
    public final int glowColor;
    public final int backgroundColor;
    public final int background;
    public final int panelColor;
    public final int inputBackgroundColor;
    public final int borderColor;
    public final int strokeColor;
    public final int dividerColor;
    public final int buttonColor;
    public final int buttonTextColor;
    public final int buttonBorderColor;
    public final int focusedButtonColor;
    public final int focusedButtonTextColor;
    public final int focusedButtonBorderColor;
    public final int focusedTitleColor;
    public final int selectedBackground;
    public final int selectedText;
    public final int selectedStroke;
    public final int hintTextColor;
    public final int cardStartColor;
    public final int cardEndColor;
    public final int cardStrokeColor;
    /** Tells palettes apart, so a view re-applies colours only when the palette changed. */
    public final int id;
    public final int gradientStart;
    public final int gradientEnd;

    public Theme(boolean dark) {
        this.dark = dark;
        this.darkMode = dark;
        this.isDark = dark;
        this.enabled = true;
        this.highlighted = dark;
        textColor = dark ? 0xFFF1F5F9 : 0xFF1F2937;
        primaryText = textColor;
        secondaryText = dark ? 0xFF9FB0C8 : 0xFF5F6B7A;
        secondaryTextColor = secondaryText;
        titleColor = textColor;
        subtitleColor = secondaryText;
        bodyColor = dark ? 0xFFD5DEEA : 0xFF374151;
        hintColor = dark ? 0xFF7C8BA3 : 0xFF8A94A6;
        optionTextColor = bodyColor;
        linkColor = 0xFF60A5FA;
        warningColor = 0xFFF59E0B;
        accent = 0xFF3B82F6;
        accentColor = accent;
        focusColor = 0xFF60A5FA;
        focusBorder = 0xFF93C5FD;
        glowColor = 0x663B82F6;
        backgroundColor = dark ? 0xFF0B1224 : 0xFFF5F7FB;
        background = dark ? 0xFF1A2438 : 0xFFFFFFFF;
        panelColor = dark ? 0xFF151F33 : 0xFFFFFFFF;
        inputBackgroundColor = dark ? 0xFF0F172A : 0xFFF1F5F9;
        borderColor = dark ? 0xFF2B3A55 : 0xFFD6DEE8;
        strokeColor = borderColor;
        dividerColor = dark ? 0x33FFFFFF : 0x1F000000;
        buttonColor = 0xFF2563EB;
        buttonTextColor = 0xFFFFFFFF;
        buttonBorderColor = dark ? 0xFF334155 : 0xFFCBD5E1;
        focusedButtonColor = 0xFF3B82F6;
        focusedButtonTextColor = 0xFFFFFFFF;
        focusedButtonBorderColor = 0xFFBFDBFE;
        focusedTitleColor = 0xFFFFFFFF;
        selectedBackground = dark ? 0xFF1E3A8A : 0xFFDBEAFE;
        selectedText = dark ? 0xFFFFFFFF : 0xFF1E3A8A;
        selectedStroke = 0xFF60A5FA;
        hintTextColor = hintColor;
        cardStartColor = dark ? 0xFF1B2A47 : 0xFFFFFFFF;
        cardEndColor = dark ? 0xFF111A2E : 0xFFF1F5FB;
        cardStrokeColor = dark ? 0x33FFFFFF : 0x1F1E3A8A;
        id = dark ? 1 : 2;
        gradientStart = dark ? 0xFF0B1224 : 0xFFF5F7FB;
        gradientEnd = dark ? 0xFF16213D : 0xFFE3ECF9;
    }

    public static Theme current() {
        return DARK;
    }

    public static Theme getInstance() {
        return DARK;
    }

    public static Theme defaults() {
        return DARK;
    }

    public static Theme defaultTheme() {
        return DARK;
    }

    public static Theme fallback() {
        return DARK;
    }

    public static Theme standard() {
        return DARK;
    }

    public static Theme defaultHomeTheme() {
        return DARK;
    }

    public static Theme defaultCardTheme() {
        return DARK;
    }
}
