/*
 * Parcelable task that carries a session alias and a target id, built either from those two
 * strings or from a Parcel, with CREATOR supplied by a factory.
 */
package app.session2;

import android.os.Parcel;
import android.os.Parcelable;

import task.AcceptTask;

import app.cache.media.ParcelCreatorFactory;

public final class SessionParcel extends AcceptTask {
  public static final Parcelable.Creator<SessionParcel> CREATOR =
      new ParcelCreatorFactory(4);

  public SessionParcel(String sessionAlias, String targetId) {
    super(sessionAlias, targetId);
  }

  public SessionParcel(Parcel in) {
    super(in);
  }
}
