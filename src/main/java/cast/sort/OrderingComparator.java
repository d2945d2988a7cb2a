/*
 * Packs many unrelated orderings into one comparator, chosen by sortKey inside compare. Each case
 * casts both arguments to its own expected type, so an instance must only be given objects of that
 * case's type. Cases 9 and 13 reuse other cases by creating new instances with keys 12 and 13. Any
 * key outside 0 to 14 falls through to the default ordering by AudioBuffer weight.
 */
package cast.sort;

import app.cache.net.LanEndpoint;
import app.cast.dispatch.RtpReorderingQueue;
import app.cast.dispatch.TimestampedRtpPacket;

import entries.RankedEntry;
import app.subtitle.CueEntry;

import selection.ArgChecks;
import selection.ComparisonConstants;
import selection.RankedFormat;
import selection.SelectionOption;

import loader.AudioBuffer;

import ordering.AppBuildInfoInput;
import ordering.CallbackTask;
import ordering.SessionEndpoint;

import app.track.TrackOption;

import util.ScoredEntry;

import com.google.android.exoplayer2.Format;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Comparator whose ordering is chosen by the value passed to the constructor.
 */
public final class OrderingComparator implements Comparator {
    public final int sortKey;

    public OrderingComparator(int value) {
        this.sortKey = value;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        int index = 0;
        switch (this.sortKey) {
            case 0:
                TrackOption trackOption = (TrackOption) obj;
                TrackOption trackOption2 = (TrackOption) obj2;
                // Orders by key ascending, then by the labels' natural string order when keys are
                // equal.
                if (Integer.compare(trackOption.key, trackOption2.key) == 0) {
                    return trackOption.label.compareTo(trackOption2.label);
                } else {
                    return Integer.compare(trackOption.key, trackOption2.key);
                }
            case 1:
                LanEndpoint lanEndpoint = (LanEndpoint) obj;
                LanEndpoint lanEndpoint2 = (LanEndpoint) obj2;
                // Compares id and address joined by a colon as one string, so ids decide first and
                // addresses break ties, both compared as text.
                return (lanEndpoint.id + ":" + lanEndpoint.address).compareTo(lanEndpoint2.id + ":" + lanEndpoint2.address);
            case 2:
                TimestampedRtpPacket timestampedRtpPacket = (TimestampedRtpPacket) obj;
                return RtpReorderingQueue.sequenceDelta(timestampedRtpPacket.packet.sequenceNumber, ((TimestampedRtpPacket) obj2).packet.sequenceNumber);
            case 3:
                // The arguments are swapped, which gives descending score order.
                return Integer.compare(((ScoredEntry) obj2).score, ((ScoredEntry) obj).score);
            case 4:
                RankedEntry rankedEntry = (RankedEntry) obj;
                RankedEntry rankedEntry2 = (RankedEntry) obj2;
                return Integer.compare(rankedEntry.entry.timeUs, rankedEntry2.entry.timeUs);
            case 5:
                CueEntry timedEntry = (CueEntry) obj;
                CueEntry timedEntry2 = (CueEntry) obj2;
                return Long.compare(timedEntry.startUs, timedEntry2.startUs);
            case 6:
                Format format = (Format) obj;
                // Subtracting the first from the second gives descending bitrate. For bitrates 500
                // and 800 the result is 300, so the 800 format sorts first.
                return ((Format) obj2).bitrate - format.bitrate;
            case 7:
                Integer num = (Integer) obj;
                Integer num2 = (Integer) obj2;
                // -1 sorts before every other value and equals another -1. Other values are
                // ordered ascending by their difference, so -1, 2, 5 is already in sorted order.
                if (num.intValue() == -1) {
                    if (num2.intValue() != -1) {
                        index = -1;
                    }
                    return index;
                } else if (num2.intValue() == -1) {
                    return 1;
                } else {
                    return num.intValue() - num2.intValue();
                }
            case 8:
                Integer num3 = (Integer) obj;
                Integer num4 = (Integer) obj2;
                AppBuildInfoInput appBuildInfoInput = ComparisonConstants.strictComparator;
                // Every pair compares as equal under this key.
                return 0;
            case 9:
                List list = (List) obj;
                List list2 = (List) obj2;
                // Compares two lists by their best element under key 12, then by size, then by
                // their best elements under key 13. Collections.max throws on an empty list, so
                // both lists need at least one element.
                return CallbackTask.comparing(ArgChecks.compareTrackRank((ArgChecks) Collections.max(list, new OrderingComparator(12)), (ArgChecks) Collections.max(list2, new OrderingComparator(12)))).thenInt(list.size(), list2.size()).thenComparing((ArgChecks) Collections.max(list, new OrderingComparator(13)), (ArgChecks) Collections.max(list2, new OrderingComparator(13)), new OrderingComparator(13)).build();
            case 10:
                List list3 = (List) obj;
                List list4 = (List) obj2;
                // Compares lists by the rank of their largest element under the elements' natural
                // ordering.
                return ((RankedFormat) Collections.max(list3)).compareRank((RankedFormat) Collections.max(list4));
            case 11:
                List list5 = (List) obj;
                List list6 = (List) obj2;
                // Only the first element of each list is compared, and an empty list fails at
                // get(0).
                return ((SelectionOption) list5.get(0)).compareRank((SelectionOption) list6.get(0));
            case 12:
                return ArgChecks.compareTrackRank((ArgChecks) obj, (ArgChecks) obj2);
            case 13:
                ArgChecks argChecks = (ArgChecks) obj;
                ArgChecks argChecks2 = (ArgChecks) obj2;
                // The later comparisons use reversed strict order unless the first argument is
                // both primary and enabled. This choice depends on the first argument only.
                AppBuildInfoInput appBuildInfoInput2 = (!argChecks.primary || !argChecks.enabled) ? ComparisonConstants.strictComparator.reversed() : ComparisonConstants.strictComparator;
                CallbackTask callbackTask = SessionEndpoint.ordering;
                int i = argChecks.index;
                int i2 = argChecks2.index;
                // Chains index, with a direction set by the first entry's preferred format, then
                // score, then index again, and builds the final result.
                return callbackTask.thenComparing(i, i2, argChecks.format.preferred ? ComparisonConstants.strictComparator.reversed() : ComparisonConstants.lenientComparator).thenComparing(argChecks.score, argChecks2.score, appBuildInfoInput2).thenComparing(i, i2, appBuildInfoInput2).build();
            case 14:
                AudioBuffer audioBuffer = (AudioBuffer) obj;
                AudioBuffer audioBuffer2 = (AudioBuffer) obj2;
                // Ascending index order, computed by subtraction.
                return audioBuffer.index - audioBuffer2.index;
            default:
                AudioBuffer audioBuffer3 = (AudioBuffer) obj;
                AudioBuffer audioBuffer4 = (AudioBuffer) obj2;
                // Ascending weight via Float.compare, which places NaN after all other values and
                // -0.0 before 0.0.
                return Float.compare(audioBuffer3.weight, audioBuffer4.weight);
        }
    }
}
