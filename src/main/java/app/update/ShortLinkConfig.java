package app.update;

public abstract class ShortLinkConfig {
    public static final String BASE_URL;

    static {
        // The trimmed configured URL is used only if isHttpsUrl accepts it; otherwise it is the
        // default server URL plus "/tv/". BASE_URL always ends with "/".
        final String configured = ReceiverUiUtils.firstNonBlank(ReceiverUiUtils.getDefaultServerUrl() + "/tv/", "https://cast.example/tv/");
        String baseUrl = ReceiverUiUtils.getDefaultServerUrl() + "/tv/";
        final String trimmed = (configured == null) ? "" : configured.trim();
        if (ReceiverUiUtils.isHttpsUrl(trimmed)) {
            baseUrl = trimmed;
        }
        if (!baseUrl.endsWith("/")) {
            baseUrl += "/";
        }
        BASE_URL = baseUrl;
    }
}
