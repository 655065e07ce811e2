/*
 * A Picasso transformation that turns a bitmap into a circle drawn on a square canvas whose side
 * is the shorter edge of the source.
 */
package com.obretro.caminosantiago;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.squareup.picasso.Transformation;

/** Recorta la imagen en un círculo, como Usuario.getCroppedBitmap. */
public class PicassoCircleTransformation implements Transformation {

	@Override
	public Bitmap transform(Bitmap source) {
		int lado = Math.min(source.getWidth(), source.getHeight());
		Bitmap output = Bitmap.createBitmap(lado, lado, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		// Source and target share this rect, so the top-left square of the source is copied
		// unscaled; a 400x300 bitmap uses only its columns 0 to 299.
		final Rect rect = new Rect(0, 0, lado, lado);

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawCircle(lado / 2, lado / 2, lado / 2, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(source, rect, rect, paint);
		// Picasso expects a transformation that returns a new bitmap to recycle its input.
		source.recycle();
		return output;
	}

	@Override
	public String key() {
		return "circulo";
	}
}
