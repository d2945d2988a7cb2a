package app.subtitle;

/** Marks text that a TTML cue drops before its spaces are normalized (the text of a deleted node). */
public final class DeleteTextSpan {
}
