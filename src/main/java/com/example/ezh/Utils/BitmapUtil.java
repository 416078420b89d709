/*
 * Bitmap helpers: one scales to a size. Two others mask an image by first drawing a filled shape,
 * then painting the source with SRC_IN, so only pixels inside the shape remain.
 */
package com.example.ezh.Utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

/**
 * 图片缩放、圆形、圆角
 */
public class BitmapUtil {
	/**
	 * 缩放到给定宽高
	 */
	public static Bitmap zoomImage(Bitmap bitmap, double newWidth, double newHeight) {
		// Doubles are truncated toward zero, e.g. 99.9 becomes 99; a result of 0 makes
		// createScaledBitmap throw.
		return Bitmap.createScaledBitmap(bitmap, (int) newWidth, (int) newHeight, true);
	}

	/**
	 * 按给定直径裁成圆形
	 */
	public static Bitmap createCircleImage(Bitmap source, int min) {
		Bitmap target = Bitmap.createBitmap(min, min, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(target);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// With min 100, the circle is centred at (50,50) with radius 50, touching all four edges.
		canvas.drawCircle(min / 2f, min / 2f, min / 2f, paint);
		// The order matters: SRC_IN keeps source pixels only where the circle was already drawn.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// The source is scaled to a min-by-min square without keeping its aspect ratio.
		canvas.drawBitmap(Bitmap.createScaledBitmap(source, min, min, true), 0, 0, paint);
		return target;
	}

	/**
	 * 圆角图片
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), roundPx, roundPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return output;
	}
}
