package app.update;

/** Properties of the home screen that other classes look up by reference; none are defined yet. */
public enum PropertyRef {
}
