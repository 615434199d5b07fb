/*
 * Builds the ordered page list for a step-by-step sensor setup pager and creates each page's
 * fragment when the pager asks for it. The list mixes plain strings, which getItem maps to
 * dedicated fragments, with maps of resource ids, which become ValveBlinkUpStepsFragment pages.
 * connectWifiStep records the index of the "connectWifi" entry. removeGardenInfo, addGardenInfo
 * and setChangeWifiSteps each update it whenever they insert or remove entries. Because
 * getItemPosition returns POSITION_NONE, every notifyDataSetChanged makes the pager rebuild its
 * pages, so each fragment gets its current position and the current page count.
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
import com.normefen.apps.edyn.models.GardenDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SensorBlinkUpStepsFragmentAdapter extends SmartFragmentStatePagerAdapter implements IDeviceBlinkUpStepsFragmentAdapter {
    /**
     * Holds, in page order, either a String tag or a Map<String, Integer> of page settings; the
     * constructor leaves 13 entries.
     */
    private List<Object> mDataList;
    /**
     * Starts at 4 because the constructor places four entries ahead of "connectWifi".
     */
    private int connectWifiStep = 4;

    /**
     * The order of the add calls is the page order. setChangeWifiSteps removes entries by fixed
     * index, so if you insert or reorder entries here, also update its index array and the initial
     * connectWifiStep.
     */
    public SensorBlinkUpStepsFragmentAdapter(FragmentManager fm) {
        super(fm);
        mDataList = new ArrayList<>();

        mDataList.add("ConnectToSensor");
        mDataList.add("NameYourSensor");
        mDataList.add("GardenInfo");

        // These keys are what getItem reads; values of 0 are passed to the fragment unchanged.
        Map<String, Integer> static0 = new HashMap<>();
        static0.put("titleId", R.string.BLINKUP_PAGE_0_TITLE);
        static0.put("subTitleId", R.string.BLINKUP_PAGE_0_SUBTITLE);
        static0.put("imgId", 0);
        static0.put("actionId", R.string.BLINKUP_PAGE_0_ACTION);
        static0.put("layoutId", R.layout.fragment_blink_up_steps);
        static0.put("legendId", 0);
        mDataList.add(static0);

        mDataList.add("connectWifi");


        Map<String, Integer> static1 = new HashMap<>();
        static1.put("titleId", R.string.BLINKUP_PAGE_2_TITLE);
        static1.put("subTitleId", 0);
        static1.put("imgId", R.drawable.garden_sensor_know);
        static1.put("actionId", R.string.BLINKUP_PAGE_2_ACTION);
        static1.put("layoutId", R.layout.fragment_blink_up_steps_1);
        static1.put("legendId", 0);
        mDataList.add(static1);

        Map<String, Integer> static2 = new HashMap<>();
        static2.put("titleId", R.string.BLINKUP_PAGE_3_TITLE);
        static2.put("subTitleId", R.string.BLINKUP_PAGE_3_SUBTITLE);
        static2.put("imgId", R.drawable.blink_up_reader);
        static2.put("actionId", R.string.BLINKUP_PAGE_3_ACTION);
        static2.put("layoutId", R.layout.fragment_blink_up_steps_1);
        static2.put("legendId", 0);
        mDataList.add(static2);

        Map<String, Integer> static3 = new HashMap<>();
        static3.put("titleId", R.string.BLINKUP_PAGE_4_TITLE);
        static3.put("subTitleId", R.string.BLINKUP_PAGE_4_SUBTITLE);
        static3.put("imgId", R.drawable.sync_but);
        static3.put("actionId", R.string.BLINKUP_PAGE_4_ACTION);
        static3.put("layoutId", R.layout.fragment_blink_up_steps_1);
        static3.put("legendId", 0);
        mDataList.add(static3);


        Map<String, Integer> static4 = new HashMap<>();
        static4.put("titleId", R.string.BLINKUP_PAGE_5_TITLE);
        static4.put("subTitleId", R.string.BLINKUP_PAGE_5_SUBTITLE);
        static4.put("imgId", R.drawable.sync_but_2);
        static4.put("actionId", R.string.BLINKUP_PAGE_5_ACTION);
        static4.put("layoutId", R.layout.fragment_blink_up_steps_1);
        static4.put("legendId", 0);
        mDataList.add(static4);

        Map<String, Integer> static6 = new HashMap<>();
        static6.put("titleId", R.string.BLINKUP_PAGE_6_TITLE);
        static6.put("subTitleId", R.string.BLINKUP_PAGE_6_SUBTITLE);
        static6.put("imgId", 0);
        static6.put("actionId", R.string.BLINKUP_PAGE_6_ACTION);
        static6.put("layoutId", R.layout.fragment_blink_up_steps);
        static6.put("legendId", R.string.BLINKUP_PAGE_6_LEGEND);
        mDataList.add(static6);

        mDataList.add("place_phone_now");

        Map<String, Integer> static7 = new HashMap<>();
        static7.put("titleId", R.string.BLINKUP_PAGE_7_TITLE);
        static7.put("subTitleId", R.string.BLINKUP_PAGE_7_SUBTITLE);
        static7.put("imgId", R.drawable.success_sensor_conf);
        // Stored as the enum's ordinal so it fits in the Integer map; for maps without this key,
        // getItem uses CENTER_CROP's ordinal.
        static7.put("imgScaleType", ImageView.ScaleType.CENTER_INSIDE.ordinal());
        static7.put("actionId", R.string.BLINKUP_PAGE_7_ACTION);
        static7.put("layoutId", R.layout.fragment_blink_up_steps_succes);
        static7.put("legendId", 0);
        // Only the key's presence matters: getItem turns any value into 1 and an absent key into
        // 0.
        static7.put("hideBack", 1);
        static7.put("hideAbort", 1);
        mDataList.add(static7);

        Map<String, Integer> static9 = new HashMap<>();
        static9.put("titleId", R.string.BLINKUP_PAGE_9_TITLE);
        static9.put("subTitleId", R.string.BLINKUP_PAGE_9_SUBTITLE);
        static9.put("imgId", 0);
        static9.put("actionId", R.string.BLINKUP_PAGE_9_ACTION);
        static9.put("layoutId", R.layout.fragment_blink_up_steps);
        static9.put("legendId", 0);
        static9.put("hideAbort", 1);
        mDataList.add(static9);
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    /**
     * Trims the flow so that it starts at the Wi-Fi connection page, and resets connectWifiStep to
     * match.
     */
    @Override
    public void setChangeWifiSteps(){
        // The indices assume the list exactly as the constructor builds it. With its 13 entries
        // this removes ConnectToSensor, NameYourSensor, GardenInfo, the first map page and the map
        // page right after "place_phone_now". That leaves 8 entries with "connectWifi" first.
        int[] steps = new int[]{0, 1, 2, 3, 11};
        // Sorting lets the loop below remove from the highest index down, whatever order the
        // literal uses. Removing index 0 first would shift everything after it, and 11 would then
        // hit a different page.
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
     * POSITION_NONE makes the ViewPager drop and recreate every page after notifyDataSetChanged.
     * This is needed because each page receives its position and getCount() only when it is
     * created, and insertions or removals shift both.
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
            // hideBack and hideAbort become 1 when the key exists and 0 otherwise. imgScaleType
            // falls back to CENTER_CROP's ordinal.
            f = ValveBlinkUpStepsFragment.newInstance(iobj.get("titleId"), iobj.get("subTitleId"), iobj.get("imgId"), iobj.get("actionId"), position, getCount(), iobj.get("layoutId")
                    , iobj.get("legendId"), iobj.get("hideBack") != null ? 1 : 0, iobj.get("hideAbort") != null ? 1 : 0, iobj.get("imgScaleType") != null ? iobj.get("imgScaleType") : ImageView.ScaleType.CENTER_CROP.ordinal());
        } else if (obj instanceof String) {
            // String tags pick a dedicated fragment; the device-typed ones are all created for the
            // sensor type.
            String sobj = (String) obj;
            if ("connectWifi".equals(sobj)) {
                f = ConnectWifiFragment.newInstance(GardenDevice.DeviceType.sensor, position, getCount());
            } else if ("NameYourSensor".equals(sobj)) {
                f = DeviceNameFragment.newInstance(GardenDevice.DeviceType.sensor, position, getCount());
            }else if ("GardenInfo".equals(sobj)){
                f = GardenInfoFragment.newInstance(position, getCount());
            } else if ("ConnectToSensor".equals(sobj)) {
                f = ConnectDeviceFragment.newInstance(GardenDevice.DeviceType.sensor, position, getCount());
            } else if ("place_phone_now".equals(sobj)) {
                f = PlacePhoneFragment.newInstance(GardenDevice.DeviceType.sensor, position, getCount());
            }

        }
        return f;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }


    /**
     * Removes the naming and garden-info pages if they are present.
     */
    @Override
    public void removeGardenInfo(){
        // remove(Object) matches by equals and reports whether anything was removed, so a repeated
        // call changes nothing.
        boolean removeGardenInfo = mDataList.remove("GardenInfo");
        boolean removeNameDevice = mDataList.remove("NameYourSensor");
        // In the constructor's order both entries sit before "connectWifi", so each removal moves
        // it down one: 4 becomes 2 when both are removed.
        if (removeGardenInfo)
            connectWifiStep --;
        if (removeNameDevice)
            connectWifiStep --;
        // The pager is notified only when the list actually changed.
        if (removeGardenInfo || removeNameDevice)
            notifyDataSetChanged();
    }

    /**
     * Puts back the pages removeGardenInfo took out, in their constructor order.
     */
    @Override
    public void addGardenInfo(){
        boolean notify = false;
        if (!mDataList.contains("NameYourSensor")) {
            // NameYourSensor goes in first at 1, so GardenInfo inserted at 2 lands right after it,
            // with ConnectToSensor still at 0. In the constructor's order both positions come
            // before "connectWifi", which is why each insertion increments connectWifiStep.
            mDataList.add(1, "NameYourSensor");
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
}
