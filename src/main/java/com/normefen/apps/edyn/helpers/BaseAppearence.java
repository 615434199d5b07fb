/*
 * Supplies display data for one sensor identifier: most text and images are looked up by that
 * identifier in SensorConstants, and the rest is built into styled spans for showing on screen.
 * formatValue is the main entry point. It turns a reading into a whole-number percentage of the
 * ideal, styles it large and bold, and joins it with the prefix and the styled suffix. icon
 * rotates a shared quadrant drawable according to the identifier's quadrant index. Resources are
 * taken once from the application singleton when the object is built, and reused by every method
 * that sizes text or decodes a bitmap.
 */
package com.normefen.apps.edyn.helpers;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.SensorConstants;

import java.util.Locale;

public class BaseAppearence {
	private String mIdentifier;
	private Resources mRes;
	
	
	/**
	 * Caches the application's Resources, so EdynApp.getInstance() must already return a live
	 * instance when this is constructed.
	 */
	public BaseAppearence(String identifier) {
		mIdentifier = identifier;
		mRes = EdynApp.getInstance().getResources();
	}
	
	public final Bitmap background() {
		return SensorConstants.getBackground(mIdentifier);
	}	
	
	public final int backgroundOverlay() {
		return SensorConstants.getBackgroundOverlay(mIdentifier);
	}
	
	public final String description() {
		return SensorConstants.getDescription(mIdentifier);
	}
	
	/**
	 * Ignores all its arguments and returns an empty span, so the text from formatValue starts
	 * directly with the number.
	 */
	public final Spannable formatPrefix(float value, float ideal, float min, float max) {
		return new SpannableString("");
	}	
	
	public final Spannable formatSuffix() {
		Spannable sb = new SpannableString(this.suffix());
		
		TextAppearanceSpan tSpan;
		// 35sp is converted to pixels through the display metrics and truncated to int, because
		// TextAppearanceSpan takes its size in pixels.
		tSpan = new MyTextAppearanceSpan(null, 0, 
            (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 35, mRes.getDisplayMetrics()), 
            null, null, EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
        
        sb.setSpan(tSpan, 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		return sb;
	}
	
	
	/**
	 * The percentage is value/ideal*100, truncated toward zero by the int cast: value 45 with
	 * ideal 60 gives "75", and 59.9 with 60 gives "99". An ideal of zero or below skips the
	 * division and shows "0"; min and max are only passed on to formatPrefix.
	 */
	public final SpannedString formatValue(float value, float ideal, float min, float max) {

		String txt = "0";
		if ( ideal > 0) {
			txt = String.format(Locale.getDefault(), "%d", (int)(value/ideal * 100));
		}
		TextAppearanceSpan tSpan;
		tSpan= new MyTextAppearanceSpan(null, 0, 
                (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 50, mRes.getDisplayMetrics()), 
                null, null,
                EdynApp.getInstance().getTypeFaceProximaNovaBold());		
        Spannable sb = new SpannableString(txt); 
        sb.setSpan(tSpan, 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		

		Spannable prefixStr = formatPrefix(value, ideal, min, max);
		Spannable suffix = formatSuffix();
		// TextUtils.concat returns a SpannedString when any piece carries spans, which sb always
		// does, so the cast holds and each piece keeps its own size and typeface.
		return (SpannedString) TextUtils.concat(prefixStr, sb, suffix);
	}

	
	public final Bitmap icon() {
		Matrix matrix = new Matrix();
		// Rotation is (quadrantIndex + 1) * 90 degrees: index 0 gives 90, index 3 gives 360, which
		// leaves the drawable unrotated.
		int endDeg = (this.quadrantIndex() + 1) * 90;
        matrix.postRotate(endDeg);				

        Bitmap icon = BitmapFactory.decodeResource(mRes, R.drawable.ic_quadrant);
        // Decodes the drawable again on every call and returns a new rotated, filtered copy of it.
        return (Bitmap.createBitmap(icon, 0, 0, icon.getWidth(), icon.getHeight(), matrix, true));
	}
	
	
	public final int quadrantIndex() {
		return SensorConstants.getQuadrantIndex(mIdentifier);
	}

	
	public final Spannable subtitle() {
		String txt = String.format("Current %s", this.description());
		Spannable sb = new SpannableString(txt);

		TextAppearanceSpan tSpan;
		// Size 17 is passed as raw pixels here, not converted from sp like the spans in
		// formatSuffix and formatValue.
		tSpan = new TextAppearanceSpan(null, 0, 17, null, null);
        sb.setSpan(tSpan, 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 

		return sb;
	}
	
	
	public final String suffix() {
		return SensorConstants.getSuffix(mIdentifier);				
	}
	
	
	public final String title() {
		return SensorConstants.getTitle(mIdentifier);	
	}
	
}
