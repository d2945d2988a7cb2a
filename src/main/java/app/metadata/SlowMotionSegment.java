/*
 * One time span in milliseconds with an integer speed divisor. The constructor requires the start
 * to be strictly before the end, so zero-length and reversed spans are rejected. All three values
 * take part in equals and hashCode, and they are parcelled in the order start, end, divisor.
 */
package app.metadata;

import app.cache.media.ParcelCreatorFactory;

import app.castplayer.Assertions;

import app.castplayer.Util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Locale;

public final class SlowMotionSegment implements Parcelable {
    public final long startTimeMs;
    public final long endTimeMs;
    public final int speedDivisor;

    public SlowMotionSegment(long startTimeMs, long endTimeMs, int speedDivisor) {
        boolean validRange;
        if (startTimeMs < endTimeMs) {
            validRange = true;
        } else {
            validRange = false;
        }
        // For example, (1000, 1000, 4) fails this check while (1000, 1001, 4) passes; speedDivisor
        // is not checked at all, so zero or negative values are accepted.
        Assertions.checkArgument(validRange);
        this.startTimeMs = startTimeMs;
        this.endTimeMs = endTimeMs;
        this.speedDivisor = speedDivisor;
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
        if (obj == null || SlowMotionSegment.class != obj.getClass()) {
            return false;
        }
        SlowMotionSegment slowMotionSegment = (SlowMotionSegment) obj;
        return this.startTimeMs == slowMotionSegment.startTimeMs && this.endTimeMs == slowMotionSegment.endTimeMs && this.speedDivisor == slowMotionSegment.speedDivisor;
    }

    @Override
    public final int hashCode() {
        long start = this.startTimeMs;
        long end = this.endTimeMs;
        // Arrays.hashCode over the boxed values gives equal hashes for segments that compare equal
        // under equals.
        return Arrays.hashCode(new Object[]{Long.valueOf(start), Long.valueOf(end), Integer.valueOf(this.speedDivisor)});
    }

    @Override
    public final String toString() {
        int sdkInt = Util.SDK_INT;
        Locale locale = Locale.US;
        return "Segment: startTimeMs=" + this.startTimeMs + ", endTimeMs=" + this.endTimeMs + ", speedDivisor=" + this.speedDivisor;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Any reader must consume two longs and then an int, in this order.
        parcel.writeLong(this.startTimeMs);
        parcel.writeLong(this.endTimeMs);
        parcel.writeInt(this.speedDivisor);
    }

    public static final Parcelable.Creator<SlowMotionSegment> CREATOR = new ParcelCreatorFactory(27);
}
