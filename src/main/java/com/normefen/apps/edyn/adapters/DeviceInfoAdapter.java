/*
 * Shows a device's profile as a list with four kinds of row (header, status, history and footer),
 * taken from each DeviceProfileListItem's type. getItemViewType uses the type's ordinal, so
 * getView only receives recycled rows of the same kind. inflateView builds and styles the layout
 * once for each new row. A matching fill method then writes the item's text, icon and warning into
 * the cached holder. Only status rows that carry a warning accept taps, and setData swaps in a new
 * list and refreshes.
 */
package com.normefen.apps.edyn.adapters;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.models.DeviceProfileListItem;

import java.util.ArrayList;
import java.util.List;

public class DeviceInfoAdapter extends BaseAdapter {

    /**
     * Caches the row's child views. A field is null when the inflated layout has no view with that
     * id.
     */
    private static class VHolder {
        public View warning;
        public ImageView icon;
        public TextView title;
        public TextView subTitle;
        public TextView deviceId;
    }
    private LayoutInflater mLayoutInflater;

    /**
     * Starts empty, so the list shows no rows until setData is called.
     */
    private List<DeviceProfileListItem> mDeviceProfileStatusItems = new ArrayList<>(0);
    @Override
    public int getCount() {
        return mDeviceProfileStatusItems.size();
    }

    @Override
    public DeviceProfileListItem getItem(int position) {
        return mDeviceProfileStatusItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        DeviceProfileListItem item = getItem(position);
        // The ordinal must stay below getViewTypeCount, which returns 4 for the four types handled
        // here; adding a type means raising that count.
        return item.getmType().ordinal();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DeviceProfileListItem item = getItem(position);
        VHolder vHolder;
        if(null == convertView) {
            if(null == mLayoutInflater) {
                mLayoutInflater = LayoutInflater.from(parent.getContext());
            }
            // The layout is chosen from the type of the item the row is first built for. Recycled
            // rows keep that layout because their view type matches.
            convertView = inflateView(item.getmType());
            vHolder = new VHolder();
            vHolder.title = (TextView)convertView.findViewById(R.id.deviceTitle);
            vHolder.deviceId = (TextView)convertView.findViewById(R.id.deviceId);
            vHolder.subTitle = (TextView)convertView.findViewById(R.id.deviceSubTitle);
            vHolder.icon = (ImageView)convertView.findViewById(R.id.deviceImage);
            vHolder.warning = convertView.findViewById(R.id.warningV);
            convertView.setTag(vHolder);
        } else {
            vHolder = (VHolder)convertView.getTag();
        }

        // Each fill method sets only the views its row kind uses.
        switch(item.getmType()) {
            case Header:
                getHeaderView(vHolder, item);
                break;
            case Status:
                getStatusView(vHolder, item);
                break;
            case History:
                getHistoryView(vHolder, item);
                break;
            case Footer:
                getFooterView(vHolder, item);
                break;
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public boolean isEmpty() {
        return mDeviceProfileStatusItems.isEmpty();
    }

    @Override
    public boolean isEnabled(int position) {
        DeviceProfileListItem item = getItem(position);
        // Non-status rows cannot be clicked, and neither can status rows without a warning.
        return item.getmType() == DeviceProfileListItem.Type.Status && item.hasWarning();
    }

    public void setData(List<DeviceProfileListItem> deviceProfileStatusItems) {
        // A null list is ignored and the current rows stay. Otherwise the given list is kept as it
        // is, not copied.
        if(null != deviceProfileStatusItems) {
            mDeviceProfileStatusItems = deviceProfileStatusItems;
            notifyDataSetChanged();
        }
    }

    private void getFooterView(VHolder vHolder, DeviceProfileListItem item) {
        vHolder.title.setText(item.getTitle());
    }

    private void getHeaderView(VHolder vHolder, DeviceProfileListItem item) {
        vHolder.title.setText(item.getTitle());
        vHolder.deviceId.setText(item.getSubTitle());
    }

    private void getHistoryView(VHolder vHolder, DeviceProfileListItem item) {
        vHolder.title.setText(item.getTitle());
        vHolder.subTitle.setText(item.getSubTitle());
    }

    private void getStatusView(VHolder vHolder, DeviceProfileListItem item) {
        vHolder.icon.setImageResource(item.getDrawable());
        vHolder.title.setText(item.getTitle());
        vHolder.subTitle.setText(item.getSubTitle());
        if(item.hasWarning()) {
            vHolder.warning.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the warning's space, so rows with and without a
            // warning line up the same way.
            vHolder.warning.setVisibility(View.INVISIBLE);
        }
    }

    private View inflateView(DeviceProfileListItem.Type type) {
        // Returns null for a type that none of the cases match. Header titles get the bold font;
        // every other text view gets the condensed regular font.
        View view = null;
        switch(type) {
            case Header:
                view = mLayoutInflater.inflate(R.layout.header_device_info_item, null);
                ((TextView)view.findViewById(R.id.deviceTitle)).setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaBold());
                ((TextView)view.findViewById(R.id.deviceId)).setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
                break;
            case Status:
                view = mLayoutInflater.inflate(R.layout.list_item_device_info_status, null);
                ((TextView)view.findViewById(R.id.deviceTitle)).setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
                ((TextView)view.findViewById(R.id.deviceSubTitle)).setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
                TextView warningV = (TextView)view.findViewById(R.id.warningV);
                // Drawables passed to setCompoundDrawables are drawn only within their bounds, so
                // both get explicit bounds before being attached.
                final Drawable warningDrawable = view.getResources().getDrawable(R.drawable.warning);
                final Drawable arrowDrawable = view.getResources().getDrawable(R.drawable.next_arrow_white);
                // The warning icon is scaled to 70 percent of its natural size, and the int cast
                // drops the fraction. For example, a 45-pixel side gives 31.5, which becomes 31.
                float multiplier = 0.7f;
                warningDrawable.setBounds(0, 0, (int)(warningDrawable.getIntrinsicWidth() * multiplier),
                        (int)(warningDrawable.getIntrinsicHeight() * multiplier));
                arrowDrawable.setBounds(0, 0, arrowDrawable.getIntrinsicWidth(), arrowDrawable.getIntrinsicHeight());
                // Puts the warning icon on the left and the arrow on the right, with nothing above
                // or below.
                warningV.setCompoundDrawables(warningDrawable, null, arrowDrawable, null);
                break;
            case History:
                view = mLayoutInflater.inflate(R.layout.list_item_device_info_history, null);
                ((TextView)view.findViewById(R.id.deviceTitle)).setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
                ((TextView)view.findViewById(R.id.deviceSubTitle)).setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
                break;
            case Footer:
                view = mLayoutInflater.inflate(R.layout.footer_device_info_item, null);
                ((TextView)view.findViewById(R.id.deviceTitle)).setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
                break;
        }

        return view;
    }
}
