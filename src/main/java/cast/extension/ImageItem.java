package cast.extension;

import app.capability.MediaSource2;
import app.capability.MediaSourceBuilder;
import app.capability.MediaType;

public final class ImageItem {
	public final String url;
	public final String itemId;
	public final String mimeType;
	public final String altText;
	public final String caption;
	public final String source;
	public final int width;
	public final int height;
	public final int cropWidth;
	public final int cropHeight;
	public final long byteSize;
	public final long lastModified;
	public final boolean pinned;

	/**
	 * url must be non-blank. Null or empty text fields get defaults, and negative sizes and times
	 * are clamped to 0.
	 */
	public ImageItem(String itemId, String url, String mimeType, int width, int height, int cropWidth,
			int cropHeight, long byteSize, long lastModified, String caption, boolean pinned,
			String source, String altText) {
		if (url.trim().length() == 0) throw new IllegalArgumentException("image item url is required.");
		this.itemId = itemId == null ? "" : itemId;
		this.url = url;
		this.mimeType = mimeType != null && mimeType.length() != 0 ? mimeType : "image/jpeg";
		this.width = Math.max(0, width);
		this.height = Math.max(0, height);
		this.cropWidth = Math.max(0, cropWidth);
		this.cropHeight = Math.max(0, cropHeight);
		this.byteSize = Math.max(0L, byteSize);
		this.lastModified = Math.max(0L, lastModified);
		this.caption = caption == null ? "" : caption;
		this.pinned = pinned;
		this.source = source == null || source.length() == 0 ? "unknown" : source;
		this.altText = altText == null ? "" : altText;
	}

    public final MediaSource2 toDisplayItem() {
        MediaSourceBuilder b = new MediaSourceBuilder();
        b.uri = this.url;
        b.type = MediaType.IMAGE;
        b.mimeType = this.mimeType;
        b.title = this.altText;
        // A positive crop size wins over the full size, so cropWidth 0 with width 1920 gives 1920.
        int effectiveWidth = this.cropWidth > 0 ? this.cropWidth : this.width;
        int effectiveHeight = this.cropHeight > 0 ? this.cropHeight : this.height;
        b.width = effectiveWidth;
        b.height = effectiveHeight;
        // Remaining fields go into builder slots named for other uses: byteSize in endMs,
        // lastModified in timeoutMs, itemId in userAgent, caption in referer, pinned in
        // cacheEnabled.
        b.endMs = this.byteSize;
        b.timeoutMs = this.lastModified;
        b.userAgent = this.itemId;
        b.referer = this.caption;
        b.cacheEnabled = this.pinned;
        b.tag = this.source;
        return b.build();
    }
}
