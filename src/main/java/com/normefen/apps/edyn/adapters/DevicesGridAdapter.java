/*
 * Offers a fixed grid of two device kinds, a garden sensor and a water valve, as buttons that
 * start the blink-up steps for the chosen kind. The constructor builds one map per entry. getView
 * writes the row position into each button's tag, and the shared click listener reads it back to
 * decide which device type to pass to DeviceBlinkUpStepsActivity.
 */
package com.normefen.apps.edyn.adapters;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.activities.DeviceBlinkUpStepsActivity;
import com.normefen.apps.edyn.firebase.UpdateManager;
import com.normefen.apps.edyn.models.GardenDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class DevicesGridAdapter extends BaseAdapter {

    private static class VHolder {
        public Button device;
    }
    private LayoutInflater mInflater;
    /**
     * Each map holds a drawable id under "imgId", a string id under "desc", and 1 under "enabled"
     * when the button may be pressed.
     */
    private List<Map<String, Integer>> mDataList = new ArrayList<>();
    public DevicesGridAdapter() {
        Map<String, Integer> map = new HashMap<>();
        map.put("imgId", R.drawable.garden_sensor_small);
        map.put("desc", R.string.sensor_garden);
        map.put("enabled", 1);
        mDataList.add(map);
        Map<String, Integer> map1 = new HashMap<>();
        map1.put("imgId", R.drawable.water_valve_small);
        map1.put("desc", R.string.water_valve);
        map1.put("enabled", 1);
        mDataList.add(map1);
    }
    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public Map<String, Integer> getItem(int position) {
        return mDataList.get(position);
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
            convertView = mInflater.inflate(R.layout.list_item_choose_device, null);
            vHolder = new VHolder();
            vHolder.device = (Button)convertView.findViewById(R.id.deviceV);
            vHolder.device.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
            // One listener serves every button, so it tells them apart by the position tag set
            // below, not by the view it was attached to.
            vHolder.device.setOnClickListener(mOnClickListener);
            convertView.setTag(vHolder);
        } else {
            vHolder = (VHolder)convertView.getTag();
        }

        Map<String, Integer> item = getItem(position);
        // Set on every bind because a recycled button may have shown another position.
        vHolder.device.setTag(position);
        vHolder.device.setText(item.get("desc"));
        vHolder.device.setCompoundDrawablesWithIntrinsicBounds(0, item.get("imgId"), 0, 0);
        // Comparing through Integer.valueOf(1).equals treats a missing or non-1 "enabled" value as
        // disabled, without unboxing a null.
        vHolder.device.setEnabled(Integer.valueOf(1).equals(item.get("enabled")));
        if(!vHolder.device.isEnabled()) {
            // Index 1 of getCompoundDrawables is the top drawable set just above. An alpha of 70
            // out of 255 fades it to mark the button as disabled.
            vHolder.device.getCompoundDrawables()[1].setAlpha(70);
        }

        return convertView;
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the boxed position from getView. Position 0 starts a sensor and position
            // 1 a valve, matching the order in which the constructor adds the entries.
            int pos = (int)v.getTag();
            // Both cases clear the shared garden metadata before starting the activity, so no
            // values from an earlier blink-up carry into the new one.
            switch(pos) {
                case 0:
                    // blink up a sensor device
                    UpdateManager.getInstance().gardenMetaData.clear();
                    Timber.i("BU Adding a new sensor started");
                    // The device type is passed under the "deviceType" extra as the enum
                    // constant's name.
                    v.getContext().startActivity(
                            new Intent(v.getContext(), DeviceBlinkUpStepsActivity.class).putExtra("deviceType", GardenDevice.DeviceType.sensor.toString()));
                    break;
                case 1:
                    // blink up a water valve
                    UpdateManager.getInstance().gardenMetaData.clear();
                    Timber.i("BU Adding a new valve started");
                    v.getContext().startActivity(
                            new Intent(v.getContext(), DeviceBlinkUpStepsActivity.class).putExtra("deviceType", GardenDevice.DeviceType.valve.toString()));
                    break;
            }
        }
    };
}
