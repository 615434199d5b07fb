/*
 * Adapts a JSON object into what a ChartProgress asks for through ChartProgressDataSource: a bar
 * scale from "value", plus a name, a title, three position labels, a title alignment and an
 * optional icon. scaleForChartProgress also sets the chart's title alignment from
 * "value_alignment" as a side effect. The class extends Observable, but setData only replaces the
 * object and marks no change.
 */
package com.normefen.apps.edyn.models.graph;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.TypedValue;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.common.Util;
import com.normefen.apps.edyn.views.ChartProgress;
import com.normefen.apps.edyn.views.ChartProgressDataSource;
import com.normefen.apps.edyn.views.GraphWidgetFactory;

import java.util.Locale;
import java.util.Observable;

import org.json.JSONObject;

public class GraphProgressModel extends Observable implements ChartProgressDataSource {

    private JSONObject mData;

    public GraphProgressModel(JSONObject data) {
        super();

        mData = data;
    }

    public JSONObject getData() {
        return mData;
    }

    @Override
    public Bitmap iconForChartProgress(ChartProgress chartProgress) {
        // Only the names "lows", "highs" and "avg" yield an icon; any other name, or a missing
        // key, gives null.
        String iconName = mData.optString("icon", "");

        Bitmap icon = null;

        EdynApp context = EdynApp.getInstance();
        Resources res = context.getResources();

        if (iconName.equals("lows"))
            icon = BitmapFactory.decodeResource(res, R.drawable.ic_lows);
        else if (iconName.equals("highs"))
            icon = BitmapFactory.decodeResource(res, R.drawable.ic_highs);
        else if(iconName.equals("avg")) {
            // For "avg" the icon is the text "AVG" drawn at 12sp in the app's yellow with an
            // EdynApp typeface. The bitmap height comes from Util.applyDimension(20, res).
            icon = textAsBitmap(iconName.toUpperCase(Locale.getDefault()), TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, res.getDisplayMetrics()), res.getColor(R.color.edynYellow), EdynApp.getInstance().getTypeFaceProximaNovaCondRegular(), Util.applyDimension(20, res));
        }

        return icon;
    }

    @Override
    public String labelForChartProgress(ChartProgress chartProgress, ChartProgress.kLabelPosition labelPosition) {
        String name = null;

        // A position other than the three handled ones returns null, while a missing label key
        // returns the empty string.
        if (labelPosition == ChartProgress.kLabelPosition.kLabelPositionMin)
            name = mData.optString("min_label", "");
        else if (labelPosition == ChartProgress.kLabelPosition.kLabelPositionMiddle)
            name = mData.optString("mid_label", "");
        else if (labelPosition == ChartProgress.kLabelPosition.kLabelPositionMax)
            name = mData.optString("max_label", "");

        return name;
    }

    @Override
    public String nameForChartProgress(ChartProgress chartProgress) {
        return GraphWidgetFactory.stringKeyValue(GraphWidgetFactory.valueForKey(mData, "name"));
    }

    @Override
    public float scaleForChartProgress(ChartProgress chartProgress) {
        chartProgress.setTitleAlignment(titleAlignment());

        Double value = null;
        Object returnValue = GraphWidgetFactory.valueForKey(mData, "value");
        // Integer, Float and Double are accepted; any other type, or no value, gives 0.
        if (returnValue instanceof Integer)
            value = ((Integer)returnValue).doubleValue();
        else if (returnValue instanceof Float)
            value = ((Float)returnValue ).doubleValue();
        else if (returnValue instanceof Double)
            value = (Double)returnValue;

        if(value == null)
            return 0.0f;

        // The percentage is clamped to the range 0 to 1: 42 gives 0.42, 150 gives 1.0 and -20
        // gives 0.0.
        float scale = (float)(value / 100.0);
        if (scale < 0)
            scale = 0.0f;
        else if (scale > 1)
            scale = 1.0f;

        return scale;
    }

    public void setData(JSONObject data) {
        mData = data;
    }

    public ChartProgress.kTitlePositionAlign titleAlignment() {
        String titlePos = mData.optString("value_alignment", "");
        // Only "track" and "right" are recognised; any other text, including a missing key, aligns
        // left.
        return titlePos.equals("track") ? ChartProgress.kTitlePositionAlign.kTitlePositionAlignTrackProgress : (titlePos.equals("right") ? ChartProgress.kTitlePositionAlign.kTitlePositionAlignRight : ChartProgress.kTitlePositionAlign.kTitlePositionAlignLeft);
    }

    @Override
    public String titleForChartProgress(ChartProgress chartProgress) {
        Object text = GraphWidgetFactory.valueForKey(mData, "title");
        // A title of any type other than String comes back as null rather than being converted.
        return text instanceof String ? (String)text : null;
    }

    public static Bitmap textAsBitmap(String text, float textSize, int textColor, Typeface typeface, int height) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTypeface(typeface);

        // Rounds the measured width to the nearest pixel. Empty text measures 0, and
        // Bitmap.createBitmap rejects a width of 0, so the text must be non-empty.
        int width = (int) (paint.measureText(text) + 0.5f);

        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Ascent is negative, so the baseline is half the height minus half of (descent plus
        // ascent). For height 40, ascent -10 and descent 3 it is 20 - (3 - 10) / 2 = 23.5.
        Canvas canvas = new Canvas(image);
        // Center the text vertically within the bitmap
        canvas.drawText(text, 0, height / 2f - (paint.descent() + paint.ascent()) / 2, paint);

        return image;
    }
}
