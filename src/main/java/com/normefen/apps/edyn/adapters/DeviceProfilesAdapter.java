/*
 * Lists gardens by name in rows that all use one layout. setData replaces the list and refreshes
 * the view. getView inflates each new row once, sets its font and caches the title view in the
 * row's tag; a reused row only gets its name rewritten.
 */
package com.normefen.apps.edyn.adapters;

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

public class DeviceProfilesAdapter extends BaseAdapter {

    private static class VHolder {
        public TextView title;
    }
    private LayoutInflater mLayoutInflater;

    /**
     * Starts empty, so isEmpty is true and getCount is 0 until setData receives a list.
     */
    private List<Garden> mGardenList = new ArrayList<>(0);

    @Override
    public int getCount() {
        return mGardenList.size();
    }

    @Override
    public Garden getItem(int position) {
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
            if(null == mLayoutInflater) {
                // The inflater comes from the first parent's context and is reused for later rows.
                mLayoutInflater = LayoutInflater.from(parent.getContext());
            }
            convertView = mLayoutInflater.inflate(R.layout.list_item_device_profiles, null);
            vHolder = new VHolder();
            vHolder.title = (TextView)convertView.findViewById(R.id.titleV);
            vHolder.title.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaRegular());
            convertView.setTag(vHolder);
        } else {
            vHolder = (VHolder)convertView.getTag();
        }

        Garden garden = getItem(position);
        vHolder.title.setText(garden.getName());
        return convertView;
    }

    @Override
    public boolean isEmpty() {
        return mGardenList.isEmpty();
    }

    public void setData(List<Garden> gardenList) {
        // A null list is ignored. Otherwise the given list is kept, not copied, so later changes
        // to it appear after the next refresh.
        if(null != gardenList) {
            mGardenList = gardenList;
            notifyDataSetChanged();
        }
    }
}
