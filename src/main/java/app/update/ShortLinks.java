package app.update;

/** Checks a short link that the short-link service answered against the code it was issued for. */
public abstract class ShortLinks {
    /**
     * True when the code is not blank and the URL is the HTTPS short link of that code under the
     * configured base, e.g. code "K7Q2" and "https://cast.example/tv/K7Q2".
     */
    public static boolean isShortUrlFor(String shortUrl, String code) {
        if (shortUrl == null || code == null || code.trim().isEmpty()) {
            return false;
        }
        return ReceiverUiUtils.isHttpsUrl(shortUrl) && shortUrl.equals(ShortLinkConfig.BASE_URL + code);
    }
}
