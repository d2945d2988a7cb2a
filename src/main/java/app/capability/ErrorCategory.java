/*
 * Ten error categories covering network, content, protection, decoding, routing and internal
 * failures.
 */
package app.capability;

public enum ErrorCategory {
    NETWORK,
    SOURCE,
    DRM,
    AUTHENTICATION,
    OUTPUT_PROTECTION,
    DECODE,
    FORMAT_UNSUPPORTED,
    ROUTE_UNAVAILABLE,
    COMMAND_UNSUPPORTED,
    PLAYER_INTERNAL
}
