/*
 * An image view with gesture support that draws a square frame over the picture and can return the
 * bitmap pixels under that square. The square's side is the view's width and it is centred
 * vertically. It is computed on the first draw, drawn after the image in every onDraw, and the
 * same geometry is used by getSelectAreaBitmap to map the frame back onto bitmap coordinates.
 */
package com.zenmetor.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import com.polites.android.GestureImageView;

public class ImageEditor extends GestureImageView {
	private Rect rectIn;
	private Rect rectOut;
	private Rect rect;
	private boolean inited = false;
	private final Context context;
	private final Paint paint;

	public ImageEditor(Context context) {
		super(context);
		this.context = context;
		this.paint = new Paint();
		this.paint.setAntiAlias(true);
		this.paint.setStyle(Paint.Style.STROKE);
	}
	
	public ImageEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.paint = new Paint();
		this.paint.setAntiAlias(true);
		this.paint.setStyle(Paint.Style.STROKE);
	}
	
	/**
	 * Runs on the first draw only, so the square keeps the view size of that draw. For a 720x1280
	 * view the centre is (360, 640) and the half side is 360, giving (0, 280, 720, 1000); the
	 * inner and outer outlines are inset 2 and 1 px from it.
	 */
	private void initRect() {
		if (!inited) {
			Point o = new Point(this.getWidth() / 2, this.getHeight() / 2);
			Point oc = new Point(this.getWidth() / 2, this.getWidth() / 2);
			rect = new Rect(o.x - oc.x, o.y - oc.y, o.x + oc.x, o.y + oc.y);
			rectIn = new Rect(rect);
			rectOut = new Rect(rect);
			rectIn.inset(2, 2);
			rectOut.inset(1, 1);
		}
		inited = true;
	}
	
	/**
	 * Draws a grey outline and then a white one 1 px further out, both 1 dp wide, so the frame
	 * stays visible on light and dark images.
	 */
	private void drawRect(Canvas canvas) {
		this.initRect();
		paint.setStrokeWidth(dip2px(this.context, 1));
		paint.setARGB(255, 200, 200, 200);
		canvas.drawRect(rectIn, paint);
		paint.setARGB(255, 255, 255, 255);
		canvas.drawRect(rectOut, paint);
	}
	
	private void drawCircle(Canvas canvas) {
		int wight = this.getWidth() / 2;
		int insideRadius = ImageEditor.dip2px(this.context, 83);
		int singleRadius = ImageEditor.dip2px(this.context, 10);
		
		paint.setARGB(255, 138, 43, 226);
		paint.setStrokeWidth(2);
		canvas.drawCircle(wight, wight, insideRadius, paint);
		paint.setARGB(255, 138, 43, 226);
		paint.setStrokeWidth(singleRadius);
		canvas.drawCircle(wight, wight, insideRadius + 1 + singleRadius / 2, paint);
		paint.setARGB(255, 138, 43, 226);
		paint.setStrokeWidth(2);
		canvas.drawCircle(wight, wight, insideRadius + singleRadius, paint);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		this.drawRect(canvas);
	}
	
	/**
	 * Converts dp to pixels, rounding to nearest: 1 dp at density 1.5 gives 1.5 + 0.5 = 2 px.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
	
	/**
	 * Maps the square's top-left view point (0, offset) into bitmap pixels using the image centre
	 * (cx, cy) and the scale. For a 720x1280 view showing a 1440x960 bitmap at scale 0.5 centred
	 * at (360, 640): x = 360, y = 240, offset = 280, so pt = (0, -240) and width = 1440.
	 */
	public Bitmap getSelectAreaBitmap() {
		float scale = this.getScale();
		float nowWidth = this.getImageWidth();
		float nowHeight = this.getImageHeight();
		float x = this.getImageWidth() / 2.0f * scale;
		float y = this.getImageHeight() / 2.0f * scale;
		float cx = this.getImageX();
		float cy = this.getImageY();
		float offset = (this.getHeight() - this.getWidth()) / 2.0f;
		Point pt = new Point();
		pt.x = (int) ((x - cx) / scale);
		pt.y = (int) ((y - cy + offset) / scale);
		int width = (int) (this.getWidth() / scale);
		BitmapDrawable bd = null;
		Bitmap bitmap = null;
		if (this.getDrawable() instanceof BitmapDrawable) {
			bd = (BitmapDrawable) this.getDrawable();
			bitmap = bd.getBitmap();
			// The crop keeps to the part of the square that lies on the bitmap, e.g. the height of a
			// wide picture.
			Rect crop = new Rect(pt.x, pt.y, pt.x + width, pt.y + width);
			if (!crop.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
				return null;
			}
			Bitmap newBitmap = Bitmap.createBitmap(bitmap, crop.left, crop.top, crop.width(),
					crop.height());
			// Only the width is tested, and the result is always made 256x256, so a crop that is
			// not square is stretched; in the example above the 1440x960 crop becomes 256x256.
			if (newBitmap.getWidth() > 256) {
				newBitmap = Bitmap.createScaledBitmap(newBitmap, 256, 256, true);
			}
			return newBitmap;
		}
		// Returns null when the drawable is not bitmap-backed or the square misses it.
		return null;
	}
}
