package task;

import android.os.Parcel;

import app.media.MetadataEntry;

/** A Vorbis comment (key=value) metadata entry; app.session2.SessionParcel is its parcelable form. */
public class AcceptTask implements MetadataEntry {

  public final String key;
  public final String value;

  public AcceptTask(String key, String value) {
    this.key = key;
    this.value = value;
  }

  public AcceptTask(Parcel in) {
    this.key = in.readString();
    this.value = in.readString();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    AcceptTask other = (AcceptTask) obj;
    return key.equals(other.key) && value.equals(other.value);
  }

  @Override
  public int hashCode() {
    return (527 + key.hashCode()) * 31 + value.hashCode();
  }

  @Override
  public String toString() {
    return "VC: " + key + "=" + value;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(key);
    dest.writeString(value);
  }

  @Override
  public int describeContents() {
    return 0;
  }
}
