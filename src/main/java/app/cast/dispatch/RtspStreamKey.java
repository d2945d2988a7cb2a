/*
 * Identifies one stream by group index, track index, format, drmInitData and trackId. equals
 * compares all five fields and hashCode combines the same five, so equal keys hash alike in maps
 * and sets.
 */
package app.cast.dispatch;

import collect.CollectionUtil;
import collect.LogHolder;

import com.google.android.exoplayer2.Format;

public final class RtspStreamKey {
   public final int groupIndex;
   public final int trackIndex;
   public final Format format;
   public final LogHolder drmInitData;
   public final String trackId;

   public RtspStreamKey(Format format, int groupIndex, int trackIndex, LogHolder drmInitData, String trackId) {
      this.groupIndex = groupIndex;
      this.trackIndex = trackIndex;
      this.format = format;
      // Stores what LogHolder.copyOf returns rather than the argument itself.
      this.drmInitData = LogHolder.copyOf(drmInitData);
      this.trackId = trackId;
   }

   @Override
   public boolean equals(Object other) {
      boolean result = true;
      if (this == other) {
         return true;
      } else if (other != null) {
         // Requires the exact class, not just an assignable type.
         if (RtspStreamKey.class != other.getClass()) {
            return false;
         } else {
            RtspStreamKey that = (RtspStreamKey)other;
            // drmInitData is compared through CollectionUtil.isEqual, while format and trackId use
            // their own equals.
            if (this.groupIndex != that.groupIndex
               || this.trackIndex != that.trackIndex
               || !this.format.equals(that.format)
               || !CollectionUtil.isEqual(this.drmInitData, that.drmInitData)
               || !this.trackId.equals(that.trackId)) {
               result = false;
            }

            return result;
         }
      } else {
         return false;
      }
   }

   @Override
   public int hashCode() {
      // Starts from 217 and multiplies by 31 before adding each field, in the order equals checks
      // them.
      return ((((217 + this.groupIndex) * 31 + this.trackIndex) * 31 + this.format.hashCode()) * 31 + this.drmInitData.hashCode()) * 31 + this.trackId.hashCode();
   }
}
