/*
 * Immutable metadata entry holding a string key, a raw byte value and two integer indicators,
 * passed through the media pipeline as a MetadataEntry and across processes as a Parcelable.
 * Equality and hashing cover all four fields, comparing the byte value by content. toString
 * decodes the value by typeIndicator: 1 as UTF-8 text, 23 as a big-endian float, 67 as a
 * big-endian int, and anything else as hex. The Parcel constructor reads fields in exactly the
 * order writeToParcel writes them.
 */
package app.metadata;

import app.cache.media.ParcelCreatorFactory;

import app.castplayer.Assertions;

import app.castplayer.Util;

import playback.events.ViewFactory;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.exoplayer2.Format;

import java.util.Arrays;

import app.media.MetadataEntry;

public final class MdtaMetadataEntry implements MetadataEntry {

    public final String key;
    public final byte[] value;
    public final int localeIndicator;
    public final int typeIndicator;

    /**
     * Adds nothing to the metadata builder, and the two getters below return null because this
     * entry wraps no other metadata.
     */
    @Override
    public final void populateMediaMetadata(ViewFactory builder) {
    }

    @Override
    public final byte[] getWrappedMetadataBytes() {
        return null;
    }

    @Override
    public final Format getWrappedMetadataFormat() {
        return null;
    }

    public MdtaMetadataEntry(String key, byte[] value, int localeIndicator, int typeIndicator) {
        this.key = key;
        this.value = value;
        this.localeIndicator = localeIndicator;
        this.typeIndicator = typeIndicator;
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
        if (obj == null || MdtaMetadataEntry.class != obj.getClass()) {
            return false;
        }
        MdtaMetadataEntry mdtaMetadataEntry = (MdtaMetadataEntry) obj;
        // Arrays.equals compares the value arrays element by element, so entries built from
        // different arrays holding the same bytes are equal; a null key on this side throws
        // NullPointerException.
        return this.key.equals(mdtaMetadataEntry.key) && Arrays.equals(this.value, mdtaMetadataEntry.value) && this.localeIndicator == mdtaMetadataEntry.localeIndicator && this.typeIndicator == mdtaMetadataEntry.typeIndicator;
    }

    @Override
    public final int hashCode() {
        // The usual 31-multiplier fold seeded at 527 (17 * 31), taking key, value contents, locale
        // and type in that order, so equal entries hash equally.
        int keyHash = (527 + this.key.hashCode()) * 31;
        return ((Arrays.hashCode(this.value) + keyHash) * 31 + this.localeIndicator) * 31 + this.typeIndicator;
    }

    @Override
    public final String toString() {
        int fourBytes;
        String formatted;
        byte[] bytes = this.value;
        int type = this.typeIndicator;
        // Picks the decoding; for example, type 67 with bytes {0, 0, 1, 0} prints "256".
        if (type != 1) {
            if (type != 23) {
                if (type != 67) {
                    formatted = Util.toHexString(bytes);
                } else {
                    int sdkInt = Util.SDK_INT;
                    if (bytes.length == 4) {
                        fourBytes = 1;
                    } else {
                        fourBytes = 0;
                    }
                    // Rejects any value that is not exactly 4 bytes long before bytes[3] is read.
                    Assertions.checkArgument(fourBytes != 0);
                    // Big-endian assembly: only bytes[0] is left unmasked, so its sign carries
                    // into the result, and {0xFF, 0xFF, 0xFF, 0xFE} gives -2.
                    formatted = String.valueOf((bytes[3] & 255) | (bytes[0] << 24) | ((bytes[1] & 255) << 16) | ((bytes[2] & 255) << 8));
                }
            } else {
                int sdkInt = Util.SDK_INT;
                if (bytes.length == 4) {
                    fourBytes = 1;
                } else {
                    fourBytes = 0;
                }
                Assertions.checkArgument(fourBytes != 0);
                // Same big-endian int, reinterpreted as IEEE 754 float bits, so {0x3F, 0x80, 0, 0}
                // prints "1.0".
                formatted = String.valueOf(Float.intBitsToFloat((bytes[3] & 255) | (bytes[0] << 24) | ((bytes[1] & 255) << 16) | ((bytes[2] & 255) << 8)));
            }
        } else {
            formatted = Util.fromUtf8Bytes(bytes);
        }
        return "mdta: key=" + this.key + ", value=" + formatted;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // This write order must match the read order of the Parcel constructor, or fields will
        // come back swapped.
        parcel.writeString(this.key);
        parcel.writeByteArray(this.value);
        parcel.writeInt(this.localeIndicator);
        parcel.writeInt(this.typeIndicator);
    }

    public static final Parcelable.Creator<MdtaMetadataEntry> CREATOR = new ParcelCreatorFactory(24);

    /**
     * createByteArray returns a new array read from the parcel, or null if a null array was
     * written.
     */
    public MdtaMetadataEntry(Parcel parcel) {
        String readString = parcel.readString();
        int sdkInt = Util.SDK_INT;
        this.key = readString;
        this.value = parcel.createByteArray();
        this.localeIndicator = parcel.readInt();
        this.typeIndicator = parcel.readInt();
    }
}
