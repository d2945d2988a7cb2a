package common;

import java.util.HashSet;

/**
 * The sources that currently hold the app in the foreground (an empty source counts as "app"), and
 * a generation that moves on every foreground change, so a deferred background commit can tell
 * whether it is still current.
 */
public final class ForegroundSources {
    public long generation;
    public final Object sources = new HashSet();
}
