/*
 * Builds the ordered page list for a step-by-step valve setup pager and creates each page's
 * fragment when the pager asks for it. String entries map to dedicated fragments in getItem, and
 * Map entries of resource ids become ValveBlinkUpStepsFragment pages. connectWifiStep records the
 * index of "connectWifi", and every method that inserts or removes entries updates it. Since
 * getItemPosition returns POSITION_NONE, each notifyDataSetChanged rebuilds all pages, so every
 * fragment gets its current position and the current page count.
 */
package com.normefen.apps.edyn.adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.widget.ImageView;

import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.fragments.ConnectDeviceFragment;
import com.normefen.apps.edyn.fragments.ConnectWifiFragment;
import com.normefen.apps.edyn.fragments.DeviceNameFragment;
import com.normefen.apps.edyn.fragments.GardenInfoFragment;
import com.normefen.apps.edyn.fragments.PlacePhoneFragment;
import com.normefen.apps.edyn.fragments.ValveBlinkUpStepsFragment;
import com.normefen.apps.edyn.fragments.ValveInfoFragment;
import com.normefen.apps.edyn.models.GardenDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ValveBlinkUpStepsFragmentAdapter extends SmartFragmentStatePagerAdapter implements IDeviceBlinkUpStepsFragmentAdapter {
    /**
     * Holds, in page order, either a String tag or a Map<String, Integer> of page settings; the
     * constructor leaves 14 entries.
     */
    private List<Object> mDataList;
    /**
     * Starts at 5 because five entries (four tags and one map page) precede "connectWifi" in the
     * constructor's list.
     */
    private int connectWifiStep = 5;

    /**
     * The order of the add calls is the page order. setChangeWifiSteps removes entries by fixed
     * index, so if you change this sequence, also update its index array and the initial
     * connectWifiStep.
     */
    public ValveBlinkUpStepsFragmentAdapter(FragmentManager fm) {
        super(fm);
        mDataList = new ArrayList<>();

        // The tag is shared with the sensor flow; getItem maps it to ConnectDeviceFragment with
        // the valve device type.
        mDataList.add("ConnectToSensor");
        mDataList.add("NameYourValve");
        mDataList.add("GardenInfo");
        // This valve-only page stays in place when removeGardenInfo runs, so afterwards it sits at
        // index 1.
        mDataList.add("ValveInfo");

        // These keys are what getItem reads; values of 0 reach the fragment unchanged.
        Map<String, Integer> static0 = new HashMap<>();
        static0.put("titleId", R.string.BLINKUP_PAGE_0_VALVE_TITLE);
        static0.put("subTitleId", R.string.BLINKUP_PAGE_0_VALVE_SUBTITLE);
        static0.put("imgId", 0);
        static0.put("actionId", R.string.BLINKUP_PAGE_0_VALVE_ACTION);
        static0.put("layoutId", R.layout.fragment_blink_up_steps);
        static0.put("legendId", 0);
        mDataList.add(static0);

        mDataList.add("connectWifi");

        Map<String, Integer> static1 = new HashMap<>();
        static1.put("titleId", R.string.BLINKUP_PAGE_2_VALVE_TITLE);
        static1.put("subTitleId", 0);
        static1.put("imgId", R.drawable.water_valve_know);
        static1.put("actionId", R.string.BLINKUP_PAGE_2_VALVE_ACTION);
        static1.put("layoutId", R.layout.fragment_blink_up_steps_1);
        static1.put("legendId", 0);
        mDataList.add(static1);

        Map<String, Integer> static2 = new HashMap<>();
        static2.put("titleId", R.string.BLINKUP_PAGE_3_VALVE_TITLE);
        static2.put("subTitleId", R.string.BLINKUP_PAGE_3_VALVE_SUBTITLE);
        static2.put("imgId", R.drawable.valve_blink_up_reader);
        static2.put("actionId", R.string.BLINKUP_PAGE_3_VALVE_ACTION);
        static2.put("layoutId", R.layout.fragment_blink_up_steps_1);
        static2.put("legendId", 0);
        mDataList.add(static2);

        Map<String, Integer> static3 = new HashMap<>();
        static3.put("titleId", R.string.BLINKUP_PAGE_4_TITLE);
        static3.put("subTitleId", R.string.BLINKUP_PAGE_4_VALVE_SUBTITLE);
        static3.put("imgId", R.drawable.valve_sync_but);
        static3.put("actionId", R.string.BLINKUP_PAGE_4_VALVE_ACTION);
        static3.put("layoutId", R.layout.fragment_blink_up_steps_1);
        static3.put("legendId", 0);
        mDataList.add(static3);


        Map<String, Integer> static4 = new HashMap<>();
        static4.put("titleId", R.string.BLINKUP_PAGE_5_VALVE_TITLE);
        static4.put("subTitleId", R.string.BLINKUP_PAGE_5_VALVE_SUBTITLE);
        static4.put("imgId", R.drawable.valve_sync_but);
        static4.put("actionId", R.string.BLINKUP_PAGE_5_VALVE_ACTION);
        static4.put("layoutId", R.layout.fragment_blink_up_steps_1);
        static4.put("legendId", 0);
        mDataList.add(static4);

        Map<String, Integer> static6 = new HashMap<>();
        static6.put("titleId", R.string.BLINKUP_PAGE_6_VALVE_TITLE);
        static6.put("subTitleId", R.string.BLINKUP_PAGE_6_VALVE_SUBTITLE);
        static6.put("imgId", 0);
        static6.put("actionId", R.string.BLINKUP_PAGE_6_VALVE_ACTION);
        static6.put("layoutId", R.layout.fragment_blink_up_steps);
        static6.put("legendId", R.string.BLINKUP_PAGE_6_VALVE_LEGEND);
        mDataList.add(static6);

        mDataList.add("place_phone_now");

        Map<String, Integer> static7 = new HashMap<>();
        static7.put("titleId", R.string.BLINKUP_PAGE_7_VALVE_TITLE);
        static7.put("subTitleId", R.string.BLINKUP_PAGE_7_VALVE_SUBTITLE);
        static7.put("imgId", R.drawable.success_sensor_conf);
        // Stored as the enum's ordinal to fit the Integer map; getItem uses CENTER_CROP's ordinal
        // when the key is absent.
        static7.put("imgScaleType", ImageView.ScaleType.CENTER_INSIDE.ordinal());
        static7.put("actionId", R.string.BLINKUP_PAGE_7_VALVE_ACTION);
        static7.put("layoutId", R.layout.fragment_blink_up_steps_succes);
        static7.put("legendId", 0);
        // getItem checks only whether the key exists, so any value hides the control.
        static7.put("hideBack", 1);
        static7.put("hideAbort", 1);
        mDataList.add(static7);

        Map<String, Integer> static9 = new HashMap<>();
        static9.put("titleId", R.string.BLINKUP_PAGE_9_VALVE_TITLE);
        static9.put("subTitleId", R.string.BLINKUP_PAGE_9_VALVE_SUBTITLE);
        static9.put("imgId", 0);
        static9.put("actionId", R.string.BLINKUP_PAGE_9_VALVE_ACTION);
        static9.put("layoutId", R.layout.fragment_blink_up_steps);
        static9.put("legendId", 0);
        static9.put("hideAbort", 1);
        mDataList.add(static9);
    }

    /**
     * Removes the naming and garden-info pages if present, and leaves ValveInfo in place.
     */
    @Override
    public void removeGardenInfo(){
        // remove(Object) returns false if the tag is already gone, so a repeated call does
        // nothing.
        boolean removeGardenInfo = mDataList.remove("GardenInfo");
        boolean removeNameDevice = mDataList.remove("NameYourValve");
        // Both tags come before "connectWifi" in the constructor's order, so each removal moves it
        // down one: 5 becomes 3 when both go.
        if (removeGardenInfo)
            connectWifiStep --;
        if (removeNameDevice)
            connectWifiStep --;
        // Notifies only when the list actually changed.
        if (removeGardenInfo || removeNameDevice)
            notifyDataSetChanged();
    }
    /**
     * Restores the pages removeGardenInfo took out.
     */
    @Override
    public void addGardenInfo(){
        boolean notify = false;
        if (!mDataList.contains("NameYourValve")) {
            // Inserting at 1 and then at 2 rebuilds the order ConnectToSensor, NameYourValve,
            // GardenInfo, ValveInfo. In the constructor's order both positions come before
            // "connectWifi", so each insertion increments connectWifiStep.
            mDataList.add(1, "NameYourValve");
            connectWifiStep ++;
            notify = true;
        }
        if (!mDataList.contains("GardenInfo")) {
            mDataList.add(2,"GardenInfo");
            connectWifiStep ++;
            notify = true;
        }
        if (notify)
            notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return mDataList.size();
    }

    /**
     * Trims the flow so that it starts at the Wi-Fi connection page.
     */
    @Override
    public void setChangeWifiSteps(){
        // The indices assume the list exactly as the constructor builds it. With its 14 entries
        // this removes the four leading tags, the first map page and the map page right after
        // "place_phone_now". That leaves 8 entries with "connectWifi" at 0.
        int [] steps = new int[] {0, 1, 2, 3, 4, 12};
        // Sorting lets the loop below remove from the highest index down, so earlier removals
        // never shift an index that is still to be removed.
        Arrays.sort(steps);
        for (int i = steps.length - 1; i >= 0; i--) {
            // steps[i] is an int, so this calls List.remove(int index), not remove(Object).
            mDataList.remove(steps[i]);
        }

        connectWifiStep = 0;
    }

    @Override
    public int getConnectWifiStep(){
        return connectWifiStep;
    }

    /**
     * Forces the ViewPager to recreate every page after notifyDataSetChanged. Without it, pages
     * would keep the position and count they received when created, even after insertions or
     * removals shift them.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        Object obj = mDataList.get(position);
        Fragment f = null;
        if (obj instanceof Map) {
            Map<String, Integer> iobj = (Map<String, Integer>) obj;
            // hideBack and hideAbort become 1 if the key exists and 0 otherwise. imgScaleType
            // falls back to CENTER_CROP's ordinal. position and getCount() tell the page where it
            // stands in the flow.
            f = ValveBlinkUpStepsFragment.newInstance(iobj.get("titleId"), iobj.get("subTitleId"), iobj.get("imgId"), iobj.get("actionId"), position, getCount(), iobj.get("layoutId")
                    , iobj.get("legendId"), iobj.get("hideBack") != null ? 1 : 0, iobj.get("hideAbort") != null ? 1 : 0, iobj.get("imgScaleType") != null ? iobj.get("imgScaleType") : ImageView.ScaleType.CENTER_CROP.ordinal());
        } else if (obj instanceof String) {
            // String tags pick a dedicated fragment; the device-typed ones are created for the
            // valve type.
            String sobj = (String) obj;
            if ("connectWifi".equals(sobj)) {
                f = ConnectWifiFragment.newInstance(GardenDevice.DeviceType.valve, position, getCount());
            } else if ("NameYourValve".equals(sobj)) {
                f = DeviceNameFragment.newInstance(GardenDevice.DeviceType.valve, position, getCount());
            }else if ("ConnectToSensor".equals(sobj)) {

                f = ConnectDeviceFragment.newInstance(GardenDevice.DeviceType.valve, position, getCount());
            }else if ("place_phone_now".equals(sobj)) {
                f = PlacePhoneFragment.newInstance(GardenDevice.DeviceType.valve, position, getCount());
            }else if ("GardenInfo".equals(sobj)){
                // GardenInfoFragment and ValveInfoFragment take no device type, only position and
                // count.
                f = GardenInfoFragment.newInstance(position, getCount());
            }else if ("ValveInfo".equals(sobj)){
                f = ValveInfoFragment.newInstance(position, getCount());
            }

        }
        return f;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }
}
