/*
 * Builds the environmental-data list for the default garden. Each row shows a metric name, a
 * summary, and a picture overlaid with a rounded percentage and a warning mark. Rows are filled
 * only by notifyDataSetChanged, which reloads the default garden's status items before the list
 * redraws, so callers refresh the data just by calling it. Before the first call the list is
 * empty. Each row's picture is picked by its position, not by the metric it shows.
 */
package com.normefen.apps.edyn.adapters;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.common.BasicStyleKit;
import com.normefen.apps.edyn.common.Log;
import com.normefen.apps.edyn.models.Garden;
import com.normefen.apps.edyn.models.GardenStatusItem;
import com.normefen.apps.edyn.views.EnvDataImageView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class EnvironmentalDataAdapter extends BaseAdapter {
    private static class VHolder {
        public EnvDataImageView thumbnail;
        public TextView title;
        public TextView desc;

    }

    private static final String TAG = EnvironmentalDataAdapter.class.getSimpleName() + " [EDYN] ";

    private LayoutInflater mInflater;
    /**
     * Replaced with a new list on every notifyDataSetChanged and never edited in place.
     */
    private List<GardenStatusItem> mGardenStatusItemList;

    public EnvironmentalDataAdapter() {
        Log.d(TAG, " [constructor] ");
        mGardenStatusItemList = new ArrayList<GardenStatusItem>(0);
    }

    @Override
    public int getCount() {
        return mGardenStatusItemList.size();
    }

    @Override
    public GardenStatusItem getItem(int position) {
        return mGardenStatusItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VHolder vHolder;
        if(null == convertView) {
            if(null == mInflater) {
                mInflater = LayoutInflater.from(parent.getContext());
            }
            convertView = mInflater.inflate(R.layout.list_item_environmental, null);
            vHolder = new VHolder();
            vHolder.thumbnail = (EnvDataImageView)convertView.findViewById(R.id.envImgV);
            vHolder.title = (TextView)convertView.findViewById(R.id.titleV);
            vHolder.title.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaBold());
            vHolder.desc = (TextView)convertView.findViewById(R.id.subTitleV);
            vHolder.desc.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
            convertView.setTag(vHolder);
        } else {
            vHolder = (VHolder)convertView.getTag();
        }

        GardenStatusItem status = getItem(position);
        // Capitalizes only the first letter, so "moisture" becomes "Moisture".
        vHolder.title.setText(camelizeString(status.getMetric()));
        vHolder.desc.setText(status.getSummary());
        // The value is rounded to a whole number before the percent sign is added, so 42.6 shows
        // as "43%" and 42.4 as "42%".
        vHolder.thumbnail.setValue(Math.round(status.getValue()) + "%");
        // The constant comes first, so a null status gives no warning instead of throwing.
        vHolder.thumbnail.setHasWarning("danger".equals(status.getStatus()));
        // Positions past 4 get a null bitmap.
        vHolder.thumbnail.setImageBitmap(imageForMetric(position));
        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        // A fresh list is built each time, so the rows shown are exactly the garden's current
        // status items.
        mGardenStatusItemList = new ArrayList<>();
        for (GardenStatusItem item : loadData().toArray(new GardenStatusItem[] {})) {
            mGardenStatusItemList.add(item);
        }
        super.notifyDataSetChanged();
    }

    private CharSequence camelizeString(String str) {
        // Null and empty strings both give "".
        if(TextUtils.isEmpty(str)) {
            return "";
        }
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    /**
     * Maps positions 0 to 4 to the moisture, light, soil, humidity and weather images, in that
     * order. Any other position returns null.
     */
    private Bitmap imageForMetric(int position) {
        Bitmap demoImg = null;
        switch(position) {
            case 0:
                demoImg = BasicStyleKit.envdatamoisture1();
                break;
            case 1:
                demoImg = BasicStyleKit.envdatalight1();
                break;
            case 2:
                demoImg = BasicStyleKit.envdatasoil1();
                break;
            case 3:
                demoImg = BasicStyleKit.envdatahumidity1();
                break;
            case 4:
                demoImg = BasicStyleKit.envdataweather1();
                break;
        }
        return demoImg;
    }

    private Collection<GardenStatusItem> loadData() {
        // With no default garden, an empty list is returned and the list shows no rows.
        Garden garden = Garden.getDefaultGarden(EdynApp.getInstance());
        if(garden != null) {
            return garden.getStatus();
        } else {
            return new ArrayList<>(0);
        }
    }
}
