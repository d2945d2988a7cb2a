package app.update;

/** What a home-screen view reports its clicks and keys to: the settings controller of the activity. */
public interface Controller {
}
