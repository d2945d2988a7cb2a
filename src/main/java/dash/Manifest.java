package dash;

/** A DASH manifest; the in-band event handler only keeps a reference to the current one. */
public final class Manifest {
}
