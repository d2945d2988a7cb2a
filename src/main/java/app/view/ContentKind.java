package app.view;

/** What the playback host shows: nothing yet, a video, audio or an image. */
public enum ContentKind {
    EMPTY,
    VIDEO,
    AUDIO,
    IMAGE
}
