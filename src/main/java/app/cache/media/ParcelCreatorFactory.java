package app.cache.media;

import android.os.Parcel;
import android.os.Parcelable;

import app.metadata.MdtaMetadataEntry;
import app.metadata.MotionPhotoMetadata;
import app.metadata.SlowMotionData;
import app.metadata.SlowMotionSegment;
import app.metadata.SmtaMetadataEntry;
import app.session2.SessionParcel;

import java.util.ArrayList;

import media.id3.PrivFrame;
import media.id3.UrlLinkFrame;

import version.Version;

/**
 * The Parcelable.Creator of the parcelable values, picked by kind: 4 session parcel (a Vorbis
 * comment key/value), 5 version, 21 PRIV frame, 23 URL link frame,
 * 24 mdta entry, 25 motion photo, 26 slow-motion data, 27 slow-motion segment, 28 smta entry. Each
 * reads back what the class's writeToParcel wrote.
 */
public final class ParcelCreatorFactory implements Parcelable.Creator {

    public final int kind;

    public ParcelCreatorFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        switch (kind) {
            case 4:
                return new SessionParcel(parcel);
            case 5:
                return new Version(parcel);
            case 21:
                return new PrivFrame(parcel);
            case 23:
                return new UrlLinkFrame(parcel);
            case 24:
                return new MdtaMetadataEntry(parcel);
            case 25:
                return new MotionPhotoMetadata(parcel);
            case 26:
                ArrayList segments = new ArrayList();
                parcel.readList(segments, SlowMotionSegment.class.getClassLoader());
                return new SlowMotionData(segments);
            case 27:
                return new SlowMotionSegment(parcel.readLong(), parcel.readLong(), parcel.readInt());
            case 28:
                return new SmtaMetadataEntry(parcel);
            default:
                throw new IllegalStateException("Unknown parcel kind " + kind);
        }
    }

    @Override
    public Object[] newArray(int size) {
        switch (kind) {
            case 4:
                return new SessionParcel[size];
            case 5:
                return new Version[size];
            case 21:
                return new PrivFrame[size];
            case 23:
                return new UrlLinkFrame[size];
            case 24:
                return new MdtaMetadataEntry[size];
            case 25:
                return new MotionPhotoMetadata[size];
            case 26:
                return new SlowMotionData[size];
            case 27:
                return new SlowMotionSegment[size];
            case 28:
                return new SmtaMetadataEntry[size];
            default:
                throw new IllegalStateException("Unknown parcel kind " + kind);
        }
    }
}
