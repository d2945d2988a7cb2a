/*
 * Represents a three-part version number and gives it ordering, equality, a dotted string form and
 * two serialized forms, an Android Bundle and a Parcel. Comparison, equality and hashing all look
 * at major, then minor, then patch.
 */
package version;

import com.google.android.exoplayer2.Bundleable;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.cache.media.ParcelCreatorFactory;

/** A major.minor.patch version that is comparable, bundleable and parcelable. */
public final class Version
    implements Comparable, Parcelable, Bundleable {


  /**
   * Base-36 renderings of 0, 1 and 2, which are simply "0", "1" and "2".
   */
  public static final String FIELD_MAJOR = Integer.toString(0, 36);
  public static final String FIELD_MINOR = Integer.toString(1, 36);
  public static final String FIELD_PATCH = Integer.toString(2, 36);

  public final int major;
  public final int minor;
  public final int patch;


  public Version(int major, int minor, int patch) {
    this.major = major;
    this.minor = minor;
    this.patch = patch;
  }

  @Override
  public final int compareTo(Object obj) {
    // The result is the difference at the first component that differs: 1.2.3 against 1.4.0 gives
    // 2 - 4 = -2, so the first is smaller; a non-Version argument throws ClassCastException.
    Version other = (Version) obj;
    int i = this.major - other.major;
    if (i == 0) {
      i = this.minor - other.minor;
      if (i == 0) {
        return this.patch - other.patch;
      }
    }
    return i;
  }


  @Override
  public final int describeContents() {
    return 0;
  }


  @Override
  public final boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || Version.class != obj.getClass()) {
      return false;
    }
    Version other = (Version) obj;
    return this.major == other.major && this.minor == other.minor && this.patch == other.patch;
  }


  @Override
  public final int hashCode() {
    // For 1.2.3 this is (1*31 + 2)*31 + 3 = 1026.
    return (this.major * 31 + this.minor) * 31 + this.patch;
  }


  @Override
  public final Bundle toBundle() {
    Bundle bundle = new Bundle();
    // Zero components are left out of the bundle, so 0.0.0 yields an empty bundle.
    int i = this.major;
    if (i != 0) {
      bundle.putInt(FIELD_MAJOR, i);
    }
    int i2 = this.minor;
    if (i2 != 0) {
      bundle.putInt(FIELD_MINOR, i2);
    }
    int i3 = this.patch;
    if (i3 != 0) {
      bundle.putInt(FIELD_PATCH, i3);
    }
    return bundle;
  }


  @Override
  public final String toString() {
    return "" + this.major + "." + this.minor + "." + this.patch;
  }


  @Override
  public final void writeToParcel(Parcel parcel, int flags) {
    // The write order must match the read order in the Parcel constructor below: major, minor,
    // patch.
    parcel.writeInt(this.major);
    parcel.writeInt(this.minor);
    parcel.writeInt(this.patch);
  }


  public Version(Parcel parcel) {
    this.major = parcel.readInt();
    this.minor = parcel.readInt();
    this.patch = parcel.readInt();
  }


  public static final Parcelable.Creator<Version> CREATOR = new ParcelCreatorFactory(5);
}
