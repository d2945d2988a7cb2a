package app.cast.timer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

/**
 * A cursor asset being uploaded: the offer's size and hotspot, and its base64 chunks as they
 * arrive. Once all chunks are in, decode() turns it into a DecodedImage.
 */
public final class EncodedImage {
    public final String assetId;
    public final String key;
    public final int width;
    public final int height;
    public final int hotspotX;
    public final int hotspotY;
    public final int encodedBytes;
    public final String[] chunks;
    public int received;

    public EncodedImage(CursorMessage offer) {
        this.assetId = offer.assetId;
        this.key = offer.assetId;
        this.width = offer.width;
        this.height = offer.height;
        this.hotspotX = offer.hotspotX;
        this.hotspotY = offer.hotspotY;
        this.encodedBytes = offer.encodedBytes;
        this.chunks = new String[offer.chunkCount];
    }

    /**
     * Joins the chunks and decodes the png. Returns null when the data is not base64, its length
     * differs from the offer's encodedBytes, or the image is not the offered size.
     */
    public DecodedImage decode() {
        StringBuilder joined = new StringBuilder();
        for (String chunk : chunks) {
            joined.append(chunk);
        }
        byte[] bytes;
        try {
            bytes = Base64.decode(joined.toString(), Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (bytes.length != encodedBytes) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) {
            return null;
        }
        if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
            bitmap.recycle();
            return null;
        }
        return new DecodedImage(assetId, bitmap, hotspotX, hotspotY);
    }
}
