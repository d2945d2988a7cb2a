package app.card;

/** Supplies the user of an overlay card that is bound to a live source instead of a fixed value. */
public interface UserSource {
}
