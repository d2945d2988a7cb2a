package common;

/** Names PlaybackSession writes into its log lines and canvas XML. */
public final class Labels {
    private Labels() {
    }

    /** The image fit modes as CastHelpers.parseScaleMode reads them back. */
    public static String fitModeName(int mode) {
        switch (mode) {
            case 2:
                return "fitWidth";
            case 3:
                return "fitHeight";
            case 4:
                return "actualSize";
            case 5:
                return "manual";
            default:
                return "fitInside";
        }
    }

    /** PlaybackDecision levels: 1 unknown duration, 2 on demand, 3 live or remote. */
    public static String classificationName(int level) {
        switch (level) {
            case 2:
                return "vod";
            case 3:
                return "live";
            default:
                return "unknown";
        }
    }

    /** Buffer profiles as LiveTransportConfig.profileCode gives them. */
    public static String profileName(int profile) {
        switch (profile) {
            case 2:
                return "short";
            case 3:
                return "medium";
            case 4:
                return "long";
            default:
                return "default";
        }
    }

    /** Content profiles 1 to 4 (1 default; 2, 3 and 4 pick the short, medium and long buffer). */
    public static boolean isValidProfile(int profile) {
        return profile >= 1 && profile <= 4;
    }
}
