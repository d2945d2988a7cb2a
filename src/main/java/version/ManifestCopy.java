package version;

import java.util.List;

/** A playlist that can be copied down to the given stream keys. */
public interface ManifestCopy {
    Object copy(List streamKeys);
}
