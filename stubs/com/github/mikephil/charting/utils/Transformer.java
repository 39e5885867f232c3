// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not on Maven Central): only the members this app calls.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/** Maps chart values to pixels inside the content rectangle, for the visible value window. */
public class Transformer {
    private final RectF content = new RectF();
    private float xMin, xMax, yMin, yMax;

    public void prepare(RectF contentRect, float xMin, float xMax, float yMin, float yMax) {
        content.set(contentRect);
        this.xMin = xMin;
        this.xMax = xMax == xMin ? xMin + 1f : xMax;
        this.yMin = yMin;
        this.yMax = yMax == yMin ? yMin + 1f : yMax;
    }

    public float xToPixel(float x) {
        return content.left + (x - xMin) / (xMax - xMin) * content.width();
    }

    public float yToPixel(float y) {
        return content.bottom - (y - yMin) / (yMax - yMin) * content.height();
    }

    public float pixelToX(float px) {
        return xMin + (px - content.left) / content.width() * (xMax - xMin);
    }

    /** Pixels per unit of x. */
    public float getScaleX() {
        return content.width() / (xMax - xMin);
    }

    public MPPointD getPixelForValues(float x, float y) {
        return MPPointD.getInstance(xToPixel(x), yToPixel(y));
    }
}
