/*
 * Computes the scale and centring offsets for drawing a photo of a given source size in a view,
 * either filling the view (cover) or fitting inside it, never scaling beyond what the decoded
 * bitmap's resolution allows.
 */
package com.dorrator.android;

final class NativePhotoFit {
    private NativePhotoFit() {}

    static Frame fit(int width, int height, int sourceWidth, int sourceHeight,
                     int bitmapWidth, int bitmapHeight, boolean cover) {
        // Any non-positive size gives an unscaled frame with no offset.
        if (width <= 0 || height <= 0 || sourceWidth <= 0 || sourceHeight <= 0
                || bitmapWidth <= 0 || bitmapHeight <= 0) {
            return new Frame(1f, 0f, 0f);
        }
        float layoutScale = cover
                ? Math.max((float) width / sourceWidth, (float) height / sourceHeight)
                : Math.min((float) width / sourceWidth, (float) height / sourceHeight);
        float physicalMaximum = Math.min(
                (float) bitmapWidth / sourceWidth,
                (float) bitmapHeight / sourceHeight);
        // Example: a 400x300 view, an 800x600 source and a 200x150 bitmap give a fit scale of 0.5,
        // the bitmap caps it at 0.25, and the offsets are 100 and 75.
        float scale = Math.min(physicalMaximum, layoutScale);
        return new Frame(
                scale,
                (width - sourceWidth * scale) / 2f,
                (height - sourceHeight * scale) / 2f);
    }

    static final class Frame {
        final float scale;
        final float left;
        final float top;

        Frame(float scale, float left, float top) {
            this.scale = scale;
            this.left = left;
            this.top = top;
        }
    }
}
