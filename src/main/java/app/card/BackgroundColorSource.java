package app.card;

/** Supplies the background colour of an overlay card that is bound to a live source instead of a fixed value. */
public interface BackgroundColorSource {
}
