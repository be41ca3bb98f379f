/*
 * Draws the view's bitmap drawable as a circular picture with a white backing disc and a soft gray
 * shadow. onDraw passes the drawable's bitmap to genRoundBitmap, which builds a new view-sized
 * ARGB bitmap on every draw and paints it at the origin; with no drawable, the normal ImageView
 * drawing runs. genRoundBitmap and drawRoundBitmap layer things in the same order. An opaque
 * circle acts as the mask, the picture is composited onto it with SRC_ATOP, and then the white
 * disc and shadow are slipped underneath with DST_OVER.
 */
package com.cynerel.settings.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SettingsCircleImageView extends ImageView {
	/**
	 * Default paint used only to copy the finished circular bitmap onto the view's canvas.
	 */
	private Paint paint = new Paint();

	public SettingsCircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		Drawable drawable = this.getDrawable();
		
		if(drawable != null) {
			// The cast requires a BitmapDrawable, and other drawable types are not handled here. A
			// fresh rounded bitmap is allocated on each onDraw call.
			BitmapDrawable bDrawable = ((BitmapDrawable) drawable);
			Bitmap image = bDrawable.getBitmap();
			Bitmap finalBitmap = genRoundBitmap(image);
			canvas.drawBitmap(finalBitmap, 0, 0, paint);
		} else {
			super.onDraw(canvas);
		}
	}

	public Bitmap genRoundBitmap(Bitmap bitmap) {
		// Sizes come from getWidth and getHeight, so the result is only meaningful after layout.
		// An 8-pixel margin plus the 5-pixel shadow allowance are taken off each side length for
		// the mask.
		int shadowSize = 5;
		int canvasWidth = this.getWidth();
		int canvasHeight = this.getHeight();
		int scaledBitmapWidth = this.getWidth() - 8 - shadowSize;
		int scaledBitmapHeight = this.getHeight() - 8 - shadowSize;
		Bitmap finalBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(finalBitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// Starts fully transparent, so only the circle and the layers drawn behind it end up
		// visible.
		canvas.drawARGB(0, 0, 0, 0);
		// The mask radius is half the smaller reduced side. A 100x80 view gives 87x67, so the
		// radius is 33.
		int ratio;
		if (scaledBitmapWidth > scaledBitmapHeight) {
			ratio = scaledBitmapHeight / 2;
		} else {
			ratio = scaledBitmapWidth / 2;
		}
		// This opaque circle is the destination that the following SRC_ATOP draw is clipped to.
		canvas.drawCircle(finalBitmap.getWidth() / 2,
				finalBitmap.getHeight() / 2, ratio, paint);
		// 新的图像为部分图像
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
		// left is the offset that centres a square crop along the longer side. A 200x100 bitmap
		// gives left 50 and a 100-pixel square, so sRect is (50,0)-(150,100).
		int left;
		if (bitmap.getWidth() > bitmap.getHeight()) {
			left = (bitmap.getWidth() - bitmap.getHeight()) / 2;
		} else {
			left = (bitmap.getHeight() - bitmap.getWidth()) / 2;
		}
		int widthHeight;
		if (bitmap.getWidth() > bitmap.getHeight()) {
			widthHeight = bitmap.getHeight();
		} else {
			widthHeight = bitmap.getWidth();
		}
		// Crops the centred square of the shorter side: the offset runs along the longer side.
		Rect sRect = bitmap.getWidth() > bitmap.getHeight()
				? new Rect(left, 0, left + widthHeight, widthHeight)
				: new Rect(0, left, widthHeight, left + widthHeight);
		// The destination starts at (0,0) because the canvas is exactly the view size, and it
		// stops 6 pixels short of the right and bottom edges. SRC_ATOP then keeps only the part
		// inside the mask circle.
		Rect dRect = new Rect((canvasWidth - this.getWidth()) / 2, (canvasHeight - this.getHeight()) / 2, 
				(canvasWidth - 6),
				(canvasHeight - 6));
		canvas.drawBitmap(bitmap, sRect, dRect,paint);

		// 白色底圆和阴影绘制在已有图像之下
		paint.setXfermode(new PorterDuffXfermode(
				android.graphics.PorterDuff.Mode.DST_OVER));
		// With DST_OVER this white disc lands only behind existing pixels, so it shows as a ring
		// around the picture. Its radius is half the smaller side less the shadow, e.g. (80 - 5) /
		// 2 = 37 for a 100x80 view.
		paint.setColor(Color.WHITE);
		int innerRadius;

		if (finalBitmap.getWidth() > finalBitmap.getHeight()) {
			innerRadius = (finalBitmap.getHeight() - shadowSize) / 2;
		} else {
			innerRadius = (finalBitmap.getWidth() - shadowSize) / 2;
		}

		canvas.drawCircle(finalBitmap.getWidth() / 2,
				finalBitmap.getHeight() / 2, innerRadius, paint);

		// Second pass of the same circle with a 2-pixel gray shadow offset by 1,1, also placed
		// behind everything already drawn.
		paint.setShadowLayer(2, 1, 1, Color.GRAY);
		canvas.drawCircle(finalBitmap.getWidth() / 2,
				finalBitmap.getHeight() / 2, innerRadius, paint);

		return finalBitmap;
	}

	/**
	 * Draws the same layered circle straight onto the given canvas instead of returning a bitmap.
	 * The picture is drawn unscaled, and finalBitmap only supplies the width and height used for
	 * the centre and radii.
	 */
	public void drawRoundBitmap(Bitmap bitmap, Canvas canvas) {
		int shadowSize = 5;
		int canvasWidth = canvas.getWidth();
		int canvasHeight = canvas.getHeight();
		int scaledBitmapHeight = canvasHeight - shadowSize - 8;
		int scaledBitmapWidth = canvasWidth - shadowSize - 8;
		Bitmap finalBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight,
				Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		System.out.println("bitmap h:" + bitmap.getHeight() + ", w:"
				+ bitmap.getWidth());
		System.out.println("view h:" + this.getHeight() + ", w:"
				+ this.getWidth());
		int ratio;
		if (scaledBitmapWidth > scaledBitmapHeight) {
			ratio = scaledBitmapHeight / 2;
		} else {
			ratio = scaledBitmapWidth / 2;
		}
		canvas.drawCircle(finalBitmap.getWidth() / 2,
				finalBitmap.getHeight() / 2, ratio, paint);
		// 新的图像为部分图像
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

		// The offset is half the 13-pixel reduction, so (100 - 87) / 2 = 6 for a 100-wide canvas,
		// which puts the unscaled bitmap's corner just inside the mask.
		canvas.drawBitmap(bitmap, (canvasWidth - scaledBitmapWidth) / 2,
				(canvasHeight - scaledBitmapHeight) / 2, paint);

		// 白色底圆和阴影绘制在已有图像之下
		paint.setXfermode(new PorterDuffXfermode(
				android.graphics.PorterDuff.Mode.DST_OVER));
		paint.setColor(Color.WHITE);
		int innerRadius;

		if (finalBitmap.getWidth() > finalBitmap.getHeight()) {
			innerRadius = (finalBitmap.getHeight() - shadowSize) / 2;
		} else {
			innerRadius = (finalBitmap.getWidth() - shadowSize) / 2;
		}

		canvas.drawCircle(finalBitmap.getWidth() / 2,
				finalBitmap.getHeight() / 2, innerRadius, paint);

		paint.setShadowLayer(2, 1, 1, Color.GRAY);
		canvas.drawCircle(finalBitmap.getWidth() / 2,
				finalBitmap.getHeight() / 2, innerRadius, paint);

	}
}
