/*
 * ID3 PRIV frame holding an owner string and raw private bytes, compared by content and sent
 * through Android Parcels as owner then bytes.
 */
package media.id3;

import app.cache.media.ParcelCreatorFactory;

import app.castplayer.Util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/** PRIV frame. */
public final class PrivFrame extends Id3Frame {

  public static final Parcelable.Creator<PrivFrame> CREATOR = new ParcelCreatorFactory(21);

  public final String owner;
  public final byte[] data;

  public PrivFrame(String owner, byte[] data) {
    super("PRIV");
    this.owner = owner;
    this.data = data;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    PrivFrame other = (PrivFrame) obj;
    // Byte contents, not array identity, decide equality, which matches Arrays.hashCode in
    // hashCode.
    return Util.areEqual(owner, other.owner) && Arrays.equals(data, other.data);
  }

  @Override
  public int hashCode() {
    int result = 17;
    result = 31 * result + (owner != null ? owner.hashCode() : 0);
    result = 31 * result + Arrays.hashCode(data);
    return result;
  }

  @Override
  public String toString() {
    // Only the owner is printed; the byte payload is left out.
    return id + ": owner=" + owner;
  }

  // Parcelable implementation.

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(owner);
    dest.writeByteArray(data);
  }

  public PrivFrame(Parcel in) {
    super("PRIV");
    // Read order must mirror writeToParcel: owner string first, then the byte array.
    owner = in.readString();
    data = in.createByteArray();
  }
}
