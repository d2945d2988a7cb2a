package picture;

import android.os.Parcel;

import app.castplayer.ByteHolder;
import app.media.MetadataEntry;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A FLAC picture block (a Vorbis comment's METADATA_BLOCK_PICTURE, Base64-decoded) as a metadata
 * entry. The block is big-endian: picture type, MIME length and ASCII MIME type, description
 * length and UTF-8 description, width, height, colour depth, indexed colours, data length, data.
 */
public final class PictureBlockParser implements MetadataEntry {

  public final int pictureType;
  public final String mimeType;
  public final String description;
  public final int width;
  public final int height;
  public final int depth;
  public final int colors;
  public final byte[] pictureData;

  public PictureBlockParser(int pictureType, String mimeType, String description, int width,
      int height, int depth, int colors, byte[] pictureData) {
    this.pictureType = pictureType;
    this.mimeType = mimeType;
    this.description = description;
    this.width = width;
    this.height = height;
    this.depth = depth;
    this.colors = colors;
    this.pictureData = pictureData;
  }

  /** Reads one picture block from the holder's position; a truncated block throws. */
  public static PictureBlockParser parse(ByteHolder block) {
    int pictureType = block.readInt();
    String mimeType = block.readString(block.readInt(), StandardCharsets.US_ASCII);
    String description = block.readString(block.readInt(), StandardCharsets.UTF_8);
    int width = block.readInt();
    int height = block.readInt();
    int depth = block.readInt();
    int colors = block.readInt();
    byte[] pictureData = new byte[block.readInt()];
    block.readBytes(pictureData, 0, pictureData.length);
    return new PictureBlockParser(pictureType, mimeType, description, width, height, depth, colors,
        pictureData);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    PictureBlockParser other = (PictureBlockParser) obj;
    return pictureType == other.pictureType && mimeType.equals(other.mimeType)
        && description.equals(other.description) && width == other.width
        && height == other.height && depth == other.depth && colors == other.colors
        && Arrays.equals(pictureData, other.pictureData);
  }

  @Override
  public int hashCode() {
    int result = 527 + pictureType;
    result = 31 * result + mimeType.hashCode();
    result = 31 * result + description.hashCode();
    result = 31 * result + width;
    result = 31 * result + height;
    result = 31 * result + depth;
    result = 31 * result + colors;
    return 31 * result + Arrays.hashCode(pictureData);
  }

  @Override
  public String toString() {
    return "Picture: mimeType=" + mimeType + ", description=" + description;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(pictureType);
    dest.writeString(mimeType);
    dest.writeString(description);
    dest.writeInt(width);
    dest.writeInt(height);
    dest.writeInt(depth);
    dest.writeInt(colors);
    dest.writeByteArray(pictureData);
  }

  @Override
  public int describeContents() {
    return 0;
  }
}
