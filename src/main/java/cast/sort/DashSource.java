package cast.sort;

/** A DASH media source as its time-offset load sees it: a failed or unusable result refreshes the manifest. */
public interface DashSource {
    void refreshManifest(boolean force);
}
