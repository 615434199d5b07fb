/*
 * Lists each sensor metric with its Firebase key, dashboard image, title, subtitle and overlay
 * colour. Lookups work either by quadrant index, which is the enum ordinal, or by appearance id,
 * which is the enum name, so the order of the enum constants decides which quadrant each metric
 * fills. Titles and images are read through the EdynApp instance, so the application must already
 * be created.
 */
package com.normefen.apps.edyn;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.normefen.apps.edyn.helpers.BaseAppearence;

import java.util.Arrays;
import java.util.Locale;

/**
 * The sensor metrics and their look. The ordinal of a metric is its dashboard quadrant: 0 light
 * (top), 1 humidity (right), 2 nutrition (bottom), 3 moisture (left) and 4 the weather box. An
 * appearance identifier is the metric's enum name.
 */
public final class SensorConstants {

    public enum kSensorMetric {
        /**
         * Arguments, in order: Firebase key, quadrant drawable, title string, subtitle string and
         * overlay colour.
         */
        kSensorLight("light", R.drawable.quadrant_light, R.string.metric_light, R.string.metric_light_subtitle, 0x99C99A1E),
        kSensorHumidity("humidity", R.drawable.quadrant_humidity, R.string.metric_humidity, R.string.metric_humidity_subtitle, 0x994A90C2),
        kSensorNutrition("nutrition", R.drawable.quadrant_nutrition, R.string.metric_nutrition, R.string.metric_nutrition_subtitle, 0x996A9A3A),
        kSensorMoisture("moisture", R.drawable.quadrant_moisture, R.string.metric_moisture, R.string.metric_moisture_subtitle, 0x99345E9E),
        kSensorTemperature("temperature", R.drawable.quadrant_weather, R.string.metric_weather, R.string.metric_weather_subtitle, 0x99C2602E);

        private final String mLocalName;
        private final int mDrawable;
        private final int mTitle;
        private final int mSubtitle;
        private final int mOverlay;

        kSensorMetric(String localName, int drawable, int title, int subtitle, int overlay) {
            mLocalName = localName;
            mDrawable = drawable;
            mTitle = title;
            mSubtitle = subtitle;
            mOverlay = overlay;
        }

        /**
         * The metric's key in Firebase statuses and in the insights JSON.
         */
        public String localName() {
            return mLocalName;
        }
    }

    /**
     * Public and mutable. It holds only the four quadrant keys, "light", "humidity", "nutrition"
     * and "moisture"; temperature is left out.
     */
    public static String[] METRICS_NAME = {
            kSensorMetric.kSensorLight.localName(),
            kSensorMetric.kSensorHumidity.localName(),
            kSensorMetric.kSensorNutrition.localName(),
            kSensorMetric.kSensorMoisture.localName()
    };

    private SensorConstants() {
    }

    /**
     * The four quadrant metrics, in quadrant order.
     */
    public static kSensorMetric[] getSensorMetricArray() {
        // Takes the first four constants in declaration order, which drops kSensorTemperature.
        return Arrays.copyOf(kSensorMetric.values(), 4);
    }

    public static kSensorMetric getMetricOnQuadrantSelected(int quadrant) {
        // Valid quadrants are 0 to 4; any other index throws ArrayIndexOutOfBoundsException.
        return kSensorMetric.values()[quadrant];
    }

    public static int getDrawableOnQuadrantSelected(int quadrant) {
        return kSensorMetric.values()[quadrant].mDrawable;
    }

    public static String getNameForQuadrant(int quadrant) {
        return EdynApp.getInstance().getString(kSensorMetric.values()[quadrant].mTitle);
    }

    public static String getSubTitleForQuadrant(int quadrant) {
        return EdynApp.getInstance().getString(kSensorMetric.values()[quadrant].mSubtitle);
    }

    public static BaseAppearence chartAppearenceForMetric(String metricName) {
        return new BaseAppearence(metricName);
    }

    public static Bitmap getBackground(String id) {
        // The id must be the enum name, such as "kSensorLight", not the key "light"; an unknown id
        // makes valueOf throw IllegalArgumentException.
        return BitmapFactory.decodeResource(EdynApp.getInstance().getResources(), kSensorMetric.valueOf(id).mDrawable);
    }

    public static int getBackgroundOverlay(String id) {
        return kSensorMetric.valueOf(id).mOverlay;
    }

    public static String getDescription(String id) {
        // For example, "kSensorMoisture" gives index 3, and that quadrant's subtitle is returned
        // in lower case.
        return getSubTitleForQuadrant(getQuadrantIndex(id)).toLowerCase(Locale.getDefault());
    }

    public static int getQuadrantIndex(String id) {
        return kSensorMetric.valueOf(id).ordinal();
    }

    public static String getSuffix(String id) {
        // Every id gets the same "%" suffix; the id is ignored.
        return "%";
    }

    public static String getTitle(String id) {
        return getNameForQuadrant(getQuadrantIndex(id));
    }
}
