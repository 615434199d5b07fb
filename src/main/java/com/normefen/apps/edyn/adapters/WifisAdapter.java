/*
 * Backs a list of nearby Wi-Fi networks in which one row at a time is selected and, for secured
 * networks, shows a password field. Each scan list passed to setData is merged into the existing
 * rows by BSSID, so rows that are still present keep their typed password and show-password state.
 * Each bind in getView runs Item.resetHolder to load that row's state into the recycled views and
 * then Item.setSelected to apply the selection styling. The BSSID and password of the last clicked
 * row are kept in the adapter, so the next scan update selects that network again and prefills its
 * password.
 */
package com.normefen.apps.edyn.adapters;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.common.Util;
import com.kyleduo.switchbutton.SwitchButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class WifisAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * BSSID and password of the remembered network, loaded from preferences or from setClicked;
     * _updateData uses them to choose the selected row and to prefill a newly created row.
     */
    private String mCurrentBssid;
    private String mCurrentPwd;
    private LayoutInflater mInflater;
    private List<Item> mItemsList = new ArrayList<>();
    /**
     * Stays -1 until the first update; after that, _updateData always sets it to a valid index or
     * to 0.
     */
    private int mSelectedItemPosition = -1;
    /**
     * Must equal the length of WIFI_LEVELS_RES_IDS, because getWifiLevelResId indexes that array
     * with a level in the range 0 to WIFI_NUM_LEVELS - 1.
     */
    private static final int WIFI_NUM_LEVELS = 3;
    private static final int[] WIFI_LEVELS_RES_IDS = {
            R.drawable.wifi_level_1,
            R.drawable.wifi_level_2,
            R.drawable.wifi_level_3
    };

    public WifisAdapter() {
    }

    /**
     * @param activity
     */
    public WifisAdapter(Activity activity) {
        // Loads the saved BSSID and password, so that network is preselected and prefilled on the
        // next update.
        mContext = activity;
        mCurrentBssid = EdynApp.getInstance().getPref("wifi_bssid");
        mCurrentPwd = EdynApp.getInstance().getPref("wifi_pwd");
    }

    /**
     * @param data
     */
    public WifisAdapter(List<ScanResult> data) {
        // mCurrentBssid is still null at this point, so no row matches it and position 0 becomes
        // selected.
        _updateData(data);
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return !hasData() ? 0 : mItemsList.size();
    }

    public int getSelectedItemPosition() {
        return mSelectedItemPosition;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Item getItem(int position) {
        return mItemsList.get(position);
    }

    public Item getSelectedItem() {
        // The list check covers an update that selected position 0 on an empty list; a null is
        // returned in that case instead of an index error.
        return (mSelectedItemPosition < 0 || mItemsList == null || mItemsList.isEmpty()) ? null : mItemsList.get(mSelectedItemPosition);
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /* (non-Javadoc)
     * @see android.widget.BaseAdapter#getItemViewType(int)
     */
    public int getItemViewType(int position) {
        // Selected and unselected rows use different view types, so the ListView only recycles a
        // row view for another row in the same state.
        return position == getSelectedItemPosition() ? 1 : 0;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Item item = mItemsList.get(position);
        VHolder holder = null;
        if (convertView == null) {
            if (mInflater == null)
                mInflater = LayoutInflater.from(parent.getContext());
            // The inflater is created lazily from the parent, because the constructors never set
            // it; the new holder is only attached as the tag later, inside resetHolder.
            holder = item.getHolder(mInflater.inflate(R.layout.list_item_wifi_pwd, parent, false));

        } else {
            holder = (VHolder) convertView.getTag();
        }
        // resetHolder must run before setSelected: it makes the password wrapper visible for every
        // secured row, and setSelected then hides it again unless the row is selected.
        holder = item.resetHolder(holder);
        return item.setSelected(holder, getItemViewType(position) == 1).convertView;
    }

    /* (non-Javadoc)
     * @see android.widget.BaseAdapter#getViewTypeCount()
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * @param position
     */
    public void setClicked(int position) {
        // Stores the clicked row's BSSID and current password, so that a later setData selects
        // this network again. For an open network the stored password is "", because getPassword
        // returns that.
        Timber.d("Wi-Fi at position %d selected", position);
        setSelectedItemPosition(position);
        Item item = getItem(position);
        if (item != null) {
            ScanResult result = item.getScanResult();
            mCurrentBssid = result.BSSID;
            mCurrentPwd = item.getPassword();
            Timber.d("The current Wi-Fi %s(%s) at position %d was selected", result.SSID, result.BSSID, position);
        }

    }

    /**
     * @param currentSelectedPosition
     */
    public void setSelectedItemPosition(int currentSelectedPosition) {
        mSelectedItemPosition = currentSelectedPosition;
    }

    /**
     * @param data
     */
    public void setData(List<ScanResult> data) {
        // A null list is ignored, so the rows and the selection stay as they were.
        if (data != null) {
            _updateData(data);
            this.notifyDataSetChanged();
        }

    }

    private void _updateData(List<ScanResult> data) {
        if (data != null) {
            // When two scan results share a BSSID, the later one in the list overwrites the
            // earlier one, so each BSSID yields at most one row.
            Map<String, ScanResult> dataMap = new HashMap();
            for (ScanResult scanresult : data) {
                dataMap.put(scanresult.BSSID, scanresult);
            }
            List<Item> toBeRemoved = new ArrayList<>();
            // Rows that are still present get the fresh ScanResult, but they keep their Item
            // object and therefore their password. Their BSSIDs are removed from the map, so only
            // unseen networks are left to be added below.
            for (Item item : mItemsList) {
                if (dataMap.containsKey(item.getScanResult().BSSID)) {
                    item.setScanResult(dataMap.get(item.getScanResult().BSSID));
                    dataMap.remove(item.getScanResult().BSSID);
                } else {
                    toBeRemoved.add(item);
                }
            }

            // Removal happens after the loop, because removing from mItemsList while iterating
            // over it would throw ConcurrentModificationException.
            mItemsList.removeAll(toBeRemoved);

            // New networks are appended after the existing rows in HashMap iteration order, which
            // is unspecified.
            Iterator<ScanResult> it = dataMap.values().iterator();
            while (it.hasNext()) {
                ScanResult scanresult = it.next();
                // Results with an empty BSSID are skipped here, which keeps the equals calls below
                // and in the selection loop from running on a null BSSID.
                if (!TextUtils.isEmpty(scanresult.BSSID)) {
                    Item item = new Item(scanresult);
                    if (item.getScanResult().BSSID.equals(mCurrentBssid)) {
                        item.setPassword(mCurrentPwd);
                        item.setShowPassword(false);
                    }
                    mItemsList.add(item);
                }
            }

            // Falls back to row 0 when no row matches the remembered BSSID. Example: rows A, B, C
            // with a remembered BSSID of B select position 1, while an unknown or null BSSID
            // selects position 0.
            int pos = 0;
            for (int i = 0; i < mItemsList.size(); i++) {
                Item item = mItemsList.get(i);
                if (item.getScanResult().BSSID.equals(mCurrentBssid)) {
                    pos = i;
                    break;
                }
            }
            setSelectedItemPosition(pos);
        }
    }

    public boolean hasData() {
        return mItemsList != null && !mItemsList.isEmpty();
    }

    /**
     * @ClassName VHolder
     */
    public static class VHolder {
        /**
         * The inflated row view; resetHolder stores this holder on it as its tag, which getView
         * reads back when the row is recycled.
         */
        public View convertView;
        public EditText pwdV;
        public View pwdWraper;
        public SwitchButton showHidePwd;
        public TextView showWifiLabel;
        public TextView ssid;
        public ImageView level;
        public ImageView lock;
        private TextWatcher txtWatcher;

        public VHolder() {
        }

        /**
         * Removes the previous watcher before adding the new one. Without this step, a recycled
         * EditText would keep the old row's watcher and would write typed text into that row's
         * password as well.
         */
        public void addTextChangedListener(TextWatcher txtWatcher) {
            if (pwdV != null) {
                pwdV.removeTextChangedListener(this.txtWatcher);
                this.txtWatcher = txtWatcher;
                pwdV.addTextChangedListener(this.txtWatcher);
            }
        }

    }

    /**
     * @ClassName Item
     */
    public static class Item {
        /**
         * Cached result; isOpenWifi recomputes it from scanResult on each call and only falls back
         * to this value when scanResult is null.
         */
        private boolean isOpenWifi = false;
        private String password = "";
        private ScanResult scanResult;
        private boolean showPassword = false;


        public Item() {
        }

        /**
         * @param result
         */
        public Item(ScanResult result) {
            scanResult = result;
        }

        /**
         * @return the scanResult
         */
        public ScanResult getScanResult() {
            return scanResult;
        }

        /**
         * @param result the scanResult to set
         */
        public void setScanResult(ScanResult result) {
            scanResult = result;
        }

        /**
         * @return the isOpenWifi
         */
        public boolean isOpenWifi() {
            // A network counts as open when Util.hasSecurity returns false for its scan result.
            if (scanResult != null)
                isOpenWifi = Util.hasSecurity(scanResult) ? false : true;
            return isOpenWifi;
        }


        /**
         * Returns null for a null view. The typeface calls assume the layout contains the ssid,
         * password and label views.
         */
        public VHolder getHolder(View convertView) {
            VHolder holder = null;
            if (convertView != null) {
                holder = new VHolder();
                holder.convertView = convertView;
                holder.pwdWraper = convertView.findViewById(R.id.wifiPwdWraper);
                holder.pwdV = (EditText) convertView.findViewById(R.id.wifiPasswordV);
                holder.showHidePwd = (SwitchButton) convertView.findViewById(R.id.showWifiPasswordV);
                holder.showWifiLabel = (TextView) convertView.findViewById(R.id.showWifiLabel);
                holder.ssid = (TextView) convertView.findViewById(R.id.ssidV);
                holder.level = (ImageView) convertView.findViewById(R.id.levelImgV);
                holder.lock = (ImageView) convertView.findViewById(R.id.lockImgV);
                holder.ssid.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
                holder.pwdV.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
                holder.showWifiLabel.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaRegular());
            }
            return holder;
        }

        /**
         * The listeners are replaced on every bind, so each callback writes into this Item's
         * fields and not into those of the row the view showed before.
         */
        public VHolder resetHolder(final VHolder holder) {
            holder.showHidePwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked)
                        holder.pwdV.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    else
                        holder.pwdV.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    // Changing the input type resets the cursor, so it is moved back to the end of
                    // the text.
                    holder.pwdV.setSelection(holder.pwdV.length());
                    showPassword = isChecked;
                }
            });
            // The watcher is attached before setText below, so setText fires afterTextChanged with
            // this row's own password and leaves the field unchanged.
            holder.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    password = editable.toString();
                }
            });
            holder.pwdV.setText(password);
            holder.showHidePwd.setChecked(showPassword);
            if (scanResult != null) {
                // Rows with a hidden or empty SSID are labelled "Unknown".
                holder.ssid.setText(TextUtils.isEmpty(scanResult.SSID) ? "Unknown" : scanResult.SSID);
                holder.level.setImageResource(getWifiLevelResId());
                if (isOpenWifi()) {
                    holder.lock.setVisibility(View.INVISIBLE);
                    holder.showWifiLabel.setVisibility(View.GONE);
                    holder.pwdWraper.setVisibility(View.GONE);
                } else {
                    holder.lock.setVisibility(View.VISIBLE);
                    holder.showWifiLabel.setVisibility(View.VISIBLE);
                    holder.pwdWraper.setVisibility(View.VISIBLE);
                }
            }

            holder.convertView.setTag(holder);
            return holder;
        }

        /**
         * Returns null for a null holder, which would make the convertView access in getView fail.
         */
        public VHolder setSelected(VHolder holder, boolean selected) {
            if (holder == null)
                return null;

            if (!isOpenWifi()) {
                // Overrides the VISIBLE state set by resetHolder, so that only the selected
                // secured row shows its password field.
                holder.pwdWraper.setVisibility(selected ? View.VISIBLE : View.GONE);
                Editable pwd = holder.pwdV.getText();
                if (!TextUtils.isEmpty(pwd))
                    holder.pwdV.setSelection(pwd.length());
            }
            // The check or uncheck icon is drawn to the left of the SSID text; the zeros mean no
            // top, right or bottom drawables.
            holder.ssid.setCompoundDrawablesWithIntrinsicBounds(selected ? R.drawable.wifi_check : R.drawable.wifi_uncheck, 0, 0, 0);
            return holder;
        }

        /**
         * @return the password
         */
        public String getPassword() {
            // Open networks always report an empty password, even when text was typed before the
            // network was seen as open.
            return isOpenWifi() ? "" : password;
        }



        /**
         * @param pwd
         */
        public void setPassword(String pwd) {
            password = pwd;
        }



        /**
         * @param show
         */
        public void setShowPassword(boolean show) {
            showPassword = show;
        }

        private int getWifiLevelResId() {
            // A missing scan result is drawn at the lowest level, 0. Example: with 3 levels, a
            // strong signal gives 2, which selects wifi_level_3.
            int level = scanResult == null ? 0 : WifiManager.calculateSignalLevel(scanResult.level, WifisAdapter.WIFI_NUM_LEVELS);
            // calculateSignalLevel already returns a value from 0 to numLevels - 1; the clamp
            // keeps the array index valid regardless.
            if (level < 0)
                level = 0;
            else if (level >= WifisAdapter.WIFI_NUM_LEVELS) {
                level = WifisAdapter.WIFI_NUM_LEVELS - 1;
            }
            return WifisAdapter.WIFI_LEVELS_RES_IDS[level];
        }

    }
}
