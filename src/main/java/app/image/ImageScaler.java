/*
 * Keeps the scale and translation that place an image of a given size inside a view. Scale modes
 * are integers: 1 fits the whole image, 2 fits the width, 3 fits the height, 4 shows natural size,
 * and 5 is a free zoom. setImageDimensions resets everything for a new image. setScaleMode and
 * restoreScaleMode pick a fixed mode, zoomTo and translateBy drive the free zoom, and
 * applyTransform restores a saved ZoomState. Most changes end in updateState, which sets
 * transformMode from ViewportConfig.isOutOfBounds on the scaled size; toSnapshot copies every
 * field into a ViewportConfig.
 */
package app.image;

import app.capability.ViewportConfig;
import app.capability.ZoomState;

public final class ImageScaler {
    public int scaleMode = 1;
    /**
     * The last fit mode (1, 2 or 3) in use, kept so restoreScaleMode can return to it after a zoom
     * or a natural-size view.
     */
    public int lastScaleMode = 1;
    /**
     * Either 1 or 2 as set by updateState; setImageDimensions and restoreScaleMode force it back
     * to 1.
     */
    public int transformMode = 1;
    public int orientation;
    /**
     * Factor from image pixels to view pixels; it is reset to 1.0 whenever any image or view
     * dimension is zero.
     */
    public float scale = 1.0F;
    /**
     * View-space position of the image's top-left corner; it is negative on an axis where the
     * scaled image is larger than the view and has been panned.
     */
    public float translateX;
    public float translateY;
    public int imageWidth;
    public int imageHeight;
    public int viewWidth;
    public int viewHeight;
    public boolean mirrored;

    /**
     * Chooses fit-width (2) when the image is relatively narrower than the view and fit-height (3)
     * otherwise. It keeps that choice only when its scale beats the fit-whole scale by more than
     * 0.001; otherwise it uses fit-whole (1), which is also what equal aspect ratios give.
     * Example: a 100x200 image in a 400x400 view gives widthScale 4, heightScale 2 and minScale 2;
     * 0.5 < 1 picks mode 2, and 4 > 2.001 keeps it.
     */
    public final int computeAndApplyScaleMode() {
        int mode = 1;
        if(this.imageWidth > 0 && this.imageHeight > 0 && this.viewWidth > 0 && this.viewHeight > 0) {
            float minScale = Math.min((float)this.viewWidth / this.imageWidth, (float)this.viewHeight / this.imageHeight);
            float viewW = (float)this.viewWidth;
            float imageW = (float)this.imageWidth;
            float widthScale = viewW / imageW;
            float viewH = (float)this.viewHeight;
            float imageH = (float)this.imageHeight;
            float heightScale = viewH / imageH;
            int fitMode;
            if(imageW / imageH < viewW / viewH) {
                fitMode = 2;
            } else {
                fitMode = 3;
            }

            if((fitMode != 2 ? heightScale : widthScale) > minScale + 0.001F) {
                mode = fitMode;
            }
        }

        this.setScaleMode(mode);
        return this.scaleMode;
    }

    /**
     * Mode 0 is treated as fit-whole. A fit mode is remembered in lastScaleMode, then the scale is
     * recomputed with the image re-centered and transformMode is refreshed.
     */
    public final void setScaleMode(int mode) {
        if(mode == 0) {
            mode = 1;
        }

        this.scaleMode = mode;
        if(isFitMode(mode)) {
            this.lastScaleMode = this.scaleMode;
        }

        this.updateScale(true);
        this.updateState();
    }

    /**
     * A null state falls back to fit-whole. For base mode 5, the saved zoom factor becomes the
     * scale directly. Otherwise the zoom multiplies the base mode's scale (1.0 for mode 4), capped
     * at maxScale; for example, fit-width of a 100-wide image in a 400 view with zoom 1.5 and
     * maxScale 2 gives 4 × 1.5 = 6. In both cases the saved relative center is then placed
     * mid-view.
     */
    public final void applyTransform(ZoomState state) {
        if(state == null) {
            this.setScaleMode(1);
        } else {
            this.scaleMode = state.baseFitMode;
            if(isFitMode(this.scaleMode)) {
                this.lastScaleMode = this.scaleMode;
            }

            int mode = this.scaleMode;
            float centerY = state.centerY;
            float centerX = state.centerX;
            float zoom = state.zoomFactor;
            if(mode == 5) {
                if(isFitMode(mode)) {
                    this.lastScaleMode = this.scaleMode;
                }

                this.scale = zoom;
                this.updateOffsets(centerX, centerY);
                this.updateState();
            } else {
                this.updateScale(false);
                if(this.scaleMode == 4) {
                    this.scale = 1.0F;
                }

                this.scale *= Math.min(zoom, state.maxScale);
                this.updateOffsets(centerX, centerY);
                this.updateState();
            }
        }
    }

    /**
     * The fit-whole scale, the smaller of the two view-to-image ratios, or 1.0 when any dimension
     * is zero; zoomTo uses it as the lower zoom limit.
     */
    public final float computeMinScale() {
        if(this.imageWidth > 0 && this.imageHeight > 0 && this.viewWidth > 0 && this.viewHeight > 0) {
            return Math.min((float)this.viewWidth / (float)this.imageWidth, (float)this.viewHeight / (float)this.imageHeight);
        }

        return 1.0F;
    }

    /**
     * Sets the scale for the current mode; mode 5 keeps its scale but clamps it to 0.25..4. With
     * center true the image is centered on both axes. Otherwise the existing offsets are only
     * pulled back within bounds through computeOffset.
     */
    public final void updateScale(boolean center) {
        if(this.imageWidth > 0 && this.imageHeight > 0 && this.viewWidth > 0 && this.viewHeight > 0) {
            int mode = this.scaleMode;
            if(mode == 2) {
                this.scale = (float)this.viewWidth / this.imageWidth;
            } else if(mode == 3) {
                this.scale = (float)this.viewHeight / this.imageHeight;
            } else if(mode == 4) {
                this.scale = 1.0F;
            } else if(mode == 5) {
                this.scale = clampScale(this.scale, 0.25F, 4.0F);
            } else {
                this.scale = Math.min((float)this.viewWidth / this.imageWidth, (float)this.viewHeight / this.imageHeight);
            }

            if(center) {
                float scaledWidth = this.getScaledWidth();
                float viewW = (float)this.viewWidth;
                int widthOrder = scaledWidth < viewW ? -1 : (scaledWidth == viewW ? 0 : 1);
                // Centering does not clamp to the edges, so an image larger than the view starts
                // with its middle at the view's middle: 800 wide in a 400 view gives translateX
                // -200.
                this.translateX = (viewW - scaledWidth) / 2.0F;
                float scaledHeight = this.getScaledHeight();
                float viewH = (float)this.viewHeight;
                int heightOrder = scaledHeight < viewH ? -1 : (scaledHeight == viewH ? 0 : 1);
                this.translateY = (viewH - scaledHeight) / 2.0F;
                return;
            }

            this.translateX = computeOffset(this.translateX, this.getScaledWidth(), this.viewWidth);
            this.translateY = computeOffset(this.translateY, this.getScaledHeight(), this.viewHeight);
            return;
        }

        // If any dimension is zero, the identity transform is used instead of a ratio.
        this.scale = 1.0F;
        this.translateX = 0.0F;
        this.translateY = 0.0F;
    }

    /**
     * Negative sizes become zero, which sends updateScale to the identity branch. Mode, remembered
     * mode, transform mode, mirroring and orientation are all reset before the image is centered
     * at fit-whole scale.
     */
    public final void setImageDimensions(int imageWidth, int imageHeight, int viewWidth, int viewHeight) {
        this.imageWidth = Math.max(0, imageWidth);
        this.imageHeight = Math.max(0, imageHeight);
        this.viewWidth = Math.max(0, viewWidth);
        this.viewHeight = Math.max(0, viewHeight);
        this.scaleMode = 1;
        this.lastScaleMode = 1;
        this.transformMode = 1;
        this.mirrored = false;
        this.orientation = 0;
        this.updateScale(true);
    }

    /**
     * Returns to the last fit mode after zooming and re-centers the image; transformMode is set to
     * 1 here rather than recomputed by updateState.
     */
    public final int restoreScaleMode() {
        int mode = this.lastScaleMode;
        if(mode == 0) {
            mode = 1;
        }

        this.scaleMode = mode;
        this.transformMode = 1;
        this.updateScale(true);
        return this.scaleMode;
    }

    public final void updateState() {
        int mode;
        if(ViewportConfig.isOutOfBounds(this.getScaledWidth(), this.getScaledHeight(), this.viewWidth, this.viewHeight)) {
            mode = 2;
        } else {
            mode = 1;
        }

        this.transformMode = mode;
    }

    public final ViewportConfig toSnapshot() {
        // The two overflow flags use a half-pixel tolerance, so a scaled width of 400.3 in a 400
        // view is not reported as wider.
        return new ViewportConfig(this.transformMode, this.scaleMode, this.imageWidth, this.imageHeight,
                this.viewWidth, this.viewHeight, this.scale, this.translateX, this.translateY,
                this.getScaledWidth() > this.viewWidth + 0.5F, this.getScaledHeight() > this.viewHeight + 0.5F,
                this.lastScaleMode, this.mirrored, this.orientation);
    }

    public final float getScaledWidth() {
        return (float)this.imageWidth * this.scale;
    }

    public final float getScaledHeight() {
        return (float)this.imageHeight * this.scale;
    }

    /**
     * NaN, infinite, zero and negative inputs all map to min.
     */
    public static float clampScale(float value, float min, float max) {
        if(!Float.isNaN(value) && !Float.isInfinite(value) && !(value <= 0.0F)) {
            return value < min?min:(value > max?max:value);
        } else {
            return min;
        }
    }

    /**
     * Clamps into 0..max and maps NaN or infinity to 0; it is used both for view coordinates and
     * for 0..1 relative centers.
     */
    public static float clamp(float value, float max) {
        if(!Float.isNaN(value) && !Float.isInfinite(value)) {
            return value < 0.0F?0.0F:(value > max?max:value);
        } else {
            return 0.0F;
        }
    }

    public static boolean isFitMode(int mode) {
        return mode == 1 || mode == 2 || mode == 3;
    }

    // Centers content smaller than the view, otherwise keeps the offset within the view's edges.
    public static float computeOffset(float offset, float contentSize, int viewSize) {
        float size = (float)viewSize;
        if(contentSize <= size) {
            return (size - contentSize) / 2.0F;
        } else {
            // minOffset is negative here; for example, content 800 wide in a 400 view allows
            // offsets -400..0, so an image edge never moves inside the view.
            float minOffset = (float)viewSize - contentSize;
            return offset < minOffset?minOffset:(offset > 0.0F ? 0.0F : offset);
        }
    }

    /**
     * Zooms by factor around a view point so that the image pixel under it stays under it unless
     * the edge clamp must move it. The point is clamped into the view and mapped to image
     * coordinates with the old scale. The new scale is limited to minScale..max(minScale, 4).
     * Example: at scale 1 and offset 0, factor 2 at (100, 50) maps to content (100, 50) and scale
     * 2, giving raw offsets -100 and -50 before clamping. An invalid factor or a zero dimension
     * leaves everything unchanged.
     */
    public final void zoomTo(float factor, float focusX, float focusY) {
        if(this.imageWidth > 0 && this.imageHeight > 0 && this.viewWidth > 0 && this.viewHeight > 0 && !Float.isNaN(factor) && !Float.isInfinite(factor) && !(factor <= 0.0F)) {
            float baseScale = this.scale;
            if(baseScale <= 0.0F) {
                baseScale = this.computeMinScale();
            }

            float pivotX = clamp(focusX, (float)this.viewWidth);
            float pivotY = clamp(focusY, (float)this.viewHeight);
            float contentX = (pivotX - this.translateX) / baseScale;
            float contentY = (pivotY - this.translateY) / baseScale;
            // The current fit mode is remembered before switching to free zoom, so
            // restoreScaleMode can return to it.
            if(isFitMode(this.scaleMode)) {
                this.lastScaleMode = this.scaleMode;
            }

            this.scaleMode = 5;
            float minScale = this.computeMinScale();
            this.scale = clampScale(baseScale * factor, minScale, Math.max(minScale, 4.0F));
            this.translateX = computeOffset(pivotX - contentX * this.scale, this.getScaledWidth(), this.viewWidth);
            this.translateY = computeOffset(pivotY - contentY * this.scale, this.getScaledHeight(), this.viewHeight);
            this.updateState();
        }
    }

    /**
     * Pans by a delta and clamps each axis; an axis whose scaled size fits in the view stays
     * centered and ignores the delta.
     */
    public final void translateBy(float dx, float dy) {
        this.translateX = computeOffset(this.translateX + dx, this.getScaledWidth(), this.viewWidth);
        this.translateY = computeOffset(this.translateY + dy, this.getScaledHeight(), this.viewHeight);
    }

    /** Keeps the current offsets within the view edges, as after a pan of zero. */
    public final void clampOffsets() {
        this.translateBy(0.0F, 0.0F);
    }

    /**
     * Places the relative image point (centerX, centerY), each 0..1, at the view's center, then
     * clamps. NaN or infinite inputs default to 0.5. Example: an image 1000 wide at scale 1 in a
     * 400 view with centerX 0.25 gives 200 - 250 = -50, which is within -600..0 and so is kept.
     */
    public final void updateOffsets(float centerX, float centerY) {
        if(this.imageWidth > 0 && this.imageHeight > 0 && this.viewWidth > 0 && this.viewHeight > 0) {
            if(!Float.isNaN(centerX) && !Float.isInfinite(centerX)) {
                centerX = clamp(centerX, 1.0F);
            } else {
                centerX = 0.5F;
            }

            if(!Float.isNaN(centerY) && !Float.isInfinite(centerY)) {
                centerY = clamp(centerY, 1.0F);
            } else {
                centerY = 0.5F;
            }

            float halfViewWidth = (float)this.viewWidth * 0.5F;
            float width = (float)this.imageWidth;
            float currentScale = this.scale;
            this.translateX = computeOffset(halfViewWidth - width * currentScale * centerX, this.getScaledWidth(), this.viewWidth);
            this.translateY = computeOffset((float)this.viewHeight * 0.5F - currentScale * this.imageHeight * centerY, this.getScaledHeight(), this.viewHeight);
        } else {
            this.translateX = 0.0F;
            this.translateY = 0.0F;
        }
    }
}
