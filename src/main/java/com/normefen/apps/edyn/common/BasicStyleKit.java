/*
 * Draws the tiles for environment values with Canvas: an icon clipped to a rotated rounded square,
 * with centered white text and an optional red warning badge. imageOfSmallQuadrantWithFrame builds
 * each tile as a new ARGB bitmap, scales its layout to a design that is 60 units wide, and calls
 * drawWarningSignWithFrame for the badge. The icon bitmaps are decoded from resources on first
 * request and then kept in static fields for reuse.
 */
package com.normefen.apps.edyn.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;

public class BasicStyleKit {
	
	/**
	 * Lazily decoded icons; once decoded, each getter returns the same Bitmap instance on every
	 * later call.
	 */
	private static Bitmap envdatahumidity1;
	private static Bitmap envdatalight1;
	private static Bitmap envdatamoisture1;
	private static Bitmap envdatasoil1;
	private static Bitmap envdataweather1;
	
	/**
	 * Draws a red filled circle containing a white exclamation mark, fitted inside the given
	 * frame.
	 */
	public static void drawWarningSignWithFrame(Canvas canvas, RectF frame)
	{
		// The 0.0 and 1.0 fractions, each plus 0.5 and floored, round the frame's size to whole
		// pixels. outerGroup and innerFrame are therefore the frame at a rounded size, with its
		// origin unchanged.
		RectF outerGroup = Util.makeRectF(Util.RectGetMinX(frame) 
				+ floor(Util.RectGetWidth(frame) * 0.0D + 0.5D), Util.RectGetMinY(frame) 
						+ floor(Util.RectGetHeight(frame) * 0.0D + 0.5D), floor
								(Util.RectGetWidth(frame) * 1.0D + 0.5D) - floor(Util.RectGetWidth(frame) * 0.0D + 0.5D), 
								floor(Util.RectGetHeight(frame) * 1.0D + 0.5D) - floor(Util.RectGetHeight(frame) * 0.0D + 0.5D));
		RectF innerFrame = Util.makeRectF(Util.RectGetMinX(outerGroup) + floor(Util.RectGetWidth(outerGroup) * 0.0D + 0.5D), 
				Util.RectGetMinY(outerGroup) + floor(Util.RectGetHeight(outerGroup) * 0.0D + 0.5D), floor(Util.RectGetWidth(outerGroup) * 1.0D + 0.5D) 
						- floor(Util.RectGetWidth(outerGroup) * 0.0D + 0.5D), floor(Util.RectGetHeight(outerGroup) 
								* 1.0D + 0.5D) - floor(Util.RectGetHeight(outerGroup) * 0.0D + 0.5D));
		// Insets the sign by about 9.7% on each side and by 3 px at the top. Example: a 20x20
		// frame gives x = 1 + 0.85 = 1.85, y = 3, width floor(17.59) - floor(1.59) = 16 and height
		// floor(15.11 + 0.5) = 15.
		RectF signGroup = Util.makeRectF(Util.RectGetMinX(innerFrame) + floor(Util.RectGetWidth(innerFrame) * 0.097D - 0.35D) + 0.85F, 
				Util.RectGetMinY(innerFrame) + 3.0F, floor(Util.RectGetWidth(innerFrame) * 0.897D - 0.35D) 
						- floor(Util.RectGetWidth(innerFrame) * 0.097D - 0.35D), floor((Util.RectGetHeight(innerFrame) 
								- 3.0F) * 0.88889D + 0.5D));
		
		Path oval2Path = new Path();
		// The circle fills the whole of signGroup, because its offset fractions are 0 and its size
		// fraction is 1.
		oval2Path.addOval(new RectF(Util.RectGetMinX(signGroup) + floor(Util.RectGetWidth(signGroup) * 0.0D + 0.5D), Util.RectGetMinY(signGroup) + floor(Util.RectGetHeight(signGroup) * 0.0D + 0.5D), Util.RectGetMinX(signGroup) + floor(Util.RectGetWidth(signGroup) * 0.0D + 0.5D) + floor(Util.RectGetWidth(signGroup) * 1.0D + 0.5D) - floor(Util.RectGetWidth(signGroup) * 0.0D + 0.5D), Util.RectGetMinY(signGroup) + floor(Util.RectGetHeight(signGroup) * 0.0D + 0.5D) + floor(Util.RectGetHeight(signGroup) * 1.0D + 0.5D) - floor(Util.RectGetHeight(signGroup) * 0.0D + 0.5D)), Path.Direction.CW);
		
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(EdynApp.getInstance().getResources().getColor(R.color.edynRed));
		paint.setStyle(Paint.Style.FILL);// 设置填满
		canvas.drawPath(oval2Path, paint);
		
		// The exclamation bar is a tapered quad that runs from 20% to 60.5% of the sign's height.
		// It is slightly wider at the top (43.5% to 56.75% of the width) than at the bottom.
		Path bezier4Path = new Path();
		bezier4Path.moveTo(Util.RectGetMinX(signGroup) + 0.555F * Util.RectGetWidth(signGroup), Util.RectGetMinY(signGroup) + 0.605F * Util.RectGetHeight(signGroup));
		bezier4Path.lineTo(Util.RectGetMinX(signGroup) + 0.5675F * Util.RectGetWidth(signGroup), Util.RectGetMinY(signGroup) + 0.2F * Util.RectGetHeight(signGroup));
		bezier4Path.lineTo(Util.RectGetMinX(signGroup) + 0.435F * Util.RectGetWidth(signGroup), Util.RectGetMinY(signGroup) + 0.2F * Util.RectGetHeight(signGroup));
		bezier4Path.lineTo(Util.RectGetMinX(signGroup) + 0.4475F * Util.RectGetWidth(signGroup), Util.RectGetMinY(signGroup) + 0.605F * Util.RectGetHeight(signGroup));
		bezier4Path.lineTo(Util.RectGetMinX(signGroup) + 0.555F * Util.RectGetWidth(signGroup), Util.RectGetMinY(signGroup) + 0.605F * Util.RectGetHeight(signGroup));
		bezier4Path.close();
		
		paint.setStrokeMiter(4.0F);
		paint.setColor(0xffffffff);
		canvas.drawPath(bezier4Path, paint);
		
		Path oval4Path = new Path();
		// The dot fills roughly the 43% to 57% band of the width and the 67% to 81% band of the
		// height, each bound floored with small offsets. Example: a 16x15 sign gives a dot 1.6
		// wide and 2.6 tall.
		oval4Path.addOval(new RectF(Util.RectGetMinX(signGroup) + floor(Util.RectGetWidth(signGroup) * 0.43D + 0.3D) + 0.2F, Util.RectGetMinY(signGroup) + floor(Util.RectGetHeight(signGroup) * 0.67D - 0.1D) + 0.6F, Util.RectGetMinX(signGroup) + floor(Util.RectGetWidth(signGroup) * 0.43D + 0.3D) + 0.2F + floor(Util.RectGetWidth(signGroup) * 0.57D - 0.3D) - floor(Util.RectGetWidth(signGroup) * 0.43D + 0.3D) + 0.6F, Util.RectGetMinY(signGroup) + floor(Util.RectGetHeight(signGroup) * 0.67D - 0.1D) + 0.6F + floor(Util.RectGetHeight(signGroup) * 0.81D + 0.3D) - floor(Util.RectGetHeight(signGroup) * 0.67D - 0.1D) - 0.4F), Path.Direction.CW);
		paint.setColor(0xffffffff);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawPath(oval4Path, paint);
	}
	
	public static Bitmap envdatahumidity1()
	{
		// Decodes the icon only on the first call, through the application's Resources.
		if (envdatahumidity1 == null)
		{
			envdatahumidity1 = BitmapFactory.decodeResource(EdynApp.getInstance().getResources(), R.drawable.envdatahumidity1);
		}
		
		return envdatahumidity1;
	}
	
	public static Bitmap envdatalight1()
	{
		if (envdatalight1 == null)
		{
			envdatalight1 = BitmapFactory.decodeResource(EdynApp.getInstance().getResources(), R.drawable.envdatalight1);
		}
				
		return envdatalight1;
	}
	
	public static Bitmap envdatamoisture1()
	{
		if (envdatamoisture1 == null)
		{
			envdatamoisture1 = BitmapFactory.decodeResource(EdynApp.getInstance().getResources(), R.drawable.envdatamoisture1);
		}
		
		return envdatamoisture1;
	}
	
	public static Bitmap envdatasoil1()
	{
		if (envdatasoil1 == null)
		{
			envdatasoil1 = BitmapFactory.decodeResource(EdynApp.getInstance().getResources(), R.drawable.envdatasoil1);
		}
		
		return envdatasoil1;
	}
	
	public static Bitmap envdataweather1()
	{
		if (envdataweather1 == null)
		{
			envdataweather1 = BitmapFactory.decodeResource(EdynApp.getInstance().getResources(), R.drawable.envdataweather1);
		}
		
		return envdataweather1;
	}
	
	/**
	 * Only the frame's width and height size the bitmap; envDataType and value must be non-null,
	 * because their sizes are read directly.
	 */
	public static Bitmap imageOfSmallQuadrantWithFrame(RectF frame, Bitmap envDataType, String value, boolean hasWarning)
	{
		// Positions are designed on a 60-unit-wide grid. Example: a 120-px-wide frame gives a
		// scaleFactor of 2.
		float scaleFactor = frame.width() / 60.0F;
		Bitmap bitmap = Bitmap.createBitmap((int)frame.width(), (int)frame.height(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		
		Path bezierPath = new Path();
		// The icon area is a square with a side of 0.7 of the width and a corner radius of 0.155
		// of the width. For a width of 60 that is 42 with radius 9.3. Rotated, its diagonal of
		// about 59.4 still fits inside the width.
		RectF interFrame = new RectF(0.0F, 0.0F, frame.width() * 0.7F, frame.width() * 0.7F);
		bezierPath.addRoundRect(interFrame, frame.width() * 0.155F, frame.width() * 0.155F, Path.Direction.CW);
		bezierPath.close();
		
		canvas.save();
		canvas.translate(frame.width() * 0.15F, frame.width() * 0.15F);
		// Translating by 0.15 of the width and then rotating 45 degrees about the square's center
		// turns the clip into a diamond. The clip stays in effect until restore.
		canvas.rotate(45.0F, Util.RectGetMidX(interFrame), Util.RectGetMidY(interFrame));
		canvas.clipPath(bezierPath);
		
		RectF dst = new RectF(0.0F, 0.0F, interFrame.width(), interFrame.height());
		RectF src = Util.makeRectF(0, 0, envDataType.getWidth(), envDataType.getHeight());
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Matrix matrix = new Matrix();
		// FILL stretches the icon to fill the square exactly, so an icon that is not square loses
		// its aspect ratio.
		matrix.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);//设置缩放  
		canvas.drawBitmap(envDataType, matrix, paint);
		canvas.restore();

		canvas.save();
		Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(0xffffffff);
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                20, EdynApp.getInstance().getResources().getDisplayMetrics()));
		textPaint.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaBold());
		Rect textRect = new Rect();
		textPaint.getTextBounds(value, 0, value.length(), textRect);
		// The text width is centered on the frame's horizontal midpoint. Subtracting ascent, which
		// is negative, and descent from the height and halving the result places the baseline so
		// that the glyphs sit vertically centered.
		canvas.drawText(value, Util.RectGetMidX(frame) - (float)(textRect.width() 
				/ 2.0D), (frame.height() - textPaint.ascent() - textPaint.descent()) / 2.0F, textPaint);
		canvas.restore();

		if (hasWarning == true)
		{
			// The badge is 20 units square at (34, 2) on the 60-unit grid. With a scaleFactor of 2
			// it is drawn 40x40 at (68, 4), after translating so that the sign is drawn from the
			// origin.
			RectF warningSign = Util.makeRectF(34.0F * scaleFactor, 2.0F * scaleFactor, 20.0F * scaleFactor, 20.0F * scaleFactor);
			canvas.save();
			canvas.translate(warningSign.left, warningSign.top);
			BasicStyleKit.drawWarningSignWithFrame(canvas, new RectF(0.0F, 0.0F, warningSign.width(), warningSign.height()));
			canvas.restore();
		}
		
		return bitmap;
	}
	
	/**
	 * Floors a double and narrows it to float for the RectF arithmetic above.
	 */
	private static float floor(double value)
	  {
	    return (float)Math.floor(value);
	  }
}
