/*
 * Seven media kinds; MediaSource2 infers all except WEB_PAGE.
 */
package app.capability;

public enum MediaType {
    WEB_PAGE,
    IMAGE,
    AUDIO,
    VIDEO,
    HLS,
    RTSP,
    UNKNOWN
}
