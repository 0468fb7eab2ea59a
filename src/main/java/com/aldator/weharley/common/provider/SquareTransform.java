/*
 * Cuts the centred square of side min(width, height); for example, 400x300 gives a 300x300 crop
 * starting at x 50, y 0.
 */
package com.aldator.weharley.common.provider;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Crops an image to the square in its middle.
 */
public class SquareTransform implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap squared = Bitmap.createBitmap(source, (source.getWidth() - size) / 2,
                (source.getHeight() - size) / 2, size, size);
        // createBitmap can return the source itself when the crop covers the whole image, as for
        // an already square bitmap, so the source is recycled only when a new bitmap was made.
        if (squared != source) {
            source.recycle();
        }
        return squared;
    }

    @Override
    public String key() {
        return "square";
    }
}
