package app.card;

/** Supplies the anchor of an overlay card that is bound to a live source instead of a fixed value. */
public interface AnchorSource {
}
