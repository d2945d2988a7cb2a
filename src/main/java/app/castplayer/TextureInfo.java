package app.castplayer;

/** An OpenGL texture, the framebuffer bound to it (or -1 when none) and its size. */
public final class TextureInfo {

    public final int texId;

    public final int fboId;

    public final int width;

    public final int height;

    public TextureInfo(int texId, int fboId, int width, int height) {
        this.texId = texId;
        this.fboId = fboId;
        this.width = width;
        this.height = height;
    }
}
