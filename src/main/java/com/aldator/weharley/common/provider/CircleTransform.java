/*
 * The circle is made in two passes. SquareTransform first crops the centre square and recycles the
 * source. The square is then painted through a clamped BitmapShader as a circle whose diameter
 * equals its side, onto a new ARGB_8888 bitmap that stays transparent outside the circle.
 */
package com.aldator.weharley.common.provider;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Crops an image to the circle in its middle, transparent outside it.
 */
public class CircleTransform implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap squared = new SquareTransform().transform(source);
        int size = squared.getWidth();
        Bitmap circle = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float radius = size / 2f;
        new Canvas(circle).drawCircle(radius, radius, radius, paint);

        // The square serves only as the shader's image, so it can be freed after drawing; Picasso
        // receives the circle bitmap.
        squared.recycle();
        return circle;
    }

    /**
     * Picasso builds its cache key from this, so it must differ from the keys of other
     * transformations.
     */
    @Override
    public String key() {
        return "circle";
    }
}
