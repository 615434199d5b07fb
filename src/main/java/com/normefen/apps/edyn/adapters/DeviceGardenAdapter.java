/*
 * Lists the gardens a device can be connected to, each paired with a flag that picks an enabled
 * row layout or a disabled one. setData takes the list, puts an "Add new garden" entry with gid
 * "-1" at the top and refreshes the view. getItemViewType turns the flag into view type 0 or 1.
 * Both getView and isEnabled rely on that type, so only rows flagged true can be tapped.
 */
package com.normefen.apps.edyn.adapters;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.models.Garden;

import java.util.ArrayList;
import java.util.List;

public class DeviceGardenAdapter extends BaseAdapter {

    private static class VHolder {
        public TextView gardenName;
    }
    private LayoutInflater mInflater;

    /**
     * Starts empty, so getCount returns 0 until setData is called.
     */
    private List<Pair<Garden, Boolean>> mGardenList = new ArrayList<>();

    @Override
    public int getCount() {
        return mGardenList.size();
    }

    @Override
    public Pair<Garden, Boolean> getItem(int position) {
        return mGardenList.get(position);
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
                // Created lazily from the first parent's context and reused for every later row.
                mInflater = LayoutInflater.from(parent.getContext());
            }
            vHolder = new VHolder();
            // The list view only hands back a recycled row for a position of the same view type,
            // so the layout chosen here stays correct when the row is reused.
            if(getItemViewType(position) == 0) {
                convertView = mInflater.inflate(R.layout.list_item_connect_device, null);
            } else {
                convertView = mInflater.inflate(R.layout.list_item_connect_device_disable, null);
            }
            vHolder.gardenName = (TextView)convertView.findViewById(R.id.gardenName);
            vHolder.gardenName.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
            convertView.setTag(vHolder);
        } else {
            vHolder = (VHolder)convertView.getTag();
        }

        Pair<Garden, Boolean> gardenBooleanPair = getItem(position);
        Garden g = gardenBooleanPair.first;

        vHolder.gardenName.setText(g.getName());
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).second ? 0 : 1;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == 0;
    }

    public void setData(List<Pair<Garden, Boolean>> dataList) {
        // A null list is ignored and the current rows stay.
        if(null != dataList) {
            // The caller's list is kept and changed in place. The extra entry is inserted into it,
            // so the caller sees that list grow by one.
            mGardenList = dataList;
            Garden addNewGarden = new Garden();
            addNewGarden.setName("Add new garden");
            addNewGarden.setGid("-1");
            mGardenList.add(0, new Pair<>(addNewGarden, true));
            notifyDataSetChanged();
        }
    }
}
