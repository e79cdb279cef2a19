/*
 * Stand-in for com.polites.android.GestureImageView, a third-party widget that no registry
 * serves: an ImageView that shows its image scaled to fit and centred, and reports that placement
 * (scale, image size, image centre in view coordinates) through the getters ImageEditor uses.
 * Gestures are not handled.
 */
package com.polites.android;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GestureImageView extends ImageView {
    private float scale = 1.0f;

    public GestureImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public GestureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    private void fit() {
        if (getImageWidth() <= 0 || getImageHeight() <= 0 || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        scale = Math.min((float) getWidth() / getImageWidth(), (float) getHeight() / getImageHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(getImageX() - getImageWidth() * scale / 2.0f, getImageY() - getImageHeight() * scale / 2.0f);
        setImageMatrix(matrix);
    }

    public float getScale() {
        return scale;
    }

    public int getImageWidth() {
        return getDrawable() == null ? 0 : getDrawable().getIntrinsicWidth();
    }

    public int getImageHeight() {
        return getDrawable() == null ? 0 : getDrawable().getIntrinsicHeight();
    }

    public float getImageX() {
        return getWidth() / 2.0f;
    }

    public float getImageY() {
        return getHeight() / 2.0f;
    }
}
