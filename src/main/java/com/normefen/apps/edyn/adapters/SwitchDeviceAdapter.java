package com.normefen.apps.edyn.adapters;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.common.Util;
import com.normefen.apps.edyn.fragments.SwitchDeviceFragment;
import com.normefen.apps.edyn.models.Garden;
import com.normefen.apps.edyn.views.ZoneProfileDiamondView;

import java.util.List;

/**
 * Row of zone diamonds, one per MyGarden, each showing whether that garden has a sensor and a
 * valve.
 */
public class SwitchDeviceAdapter extends RecyclerView.Adapter<SwitchDeviceAdapter.ViewHolder> {

    public static class MyGarden {
        public Garden garden;
        public boolean hasSensor;
        public boolean hasValve;
        public MyGarden(Garden g, boolean hasSensor, boolean hasValve){
            garden=g;
            this.hasSensor = hasSensor;
            this.hasValve = hasValve;
        }
    }

    private final List<MyGarden> mDataset;
    private final SwitchDeviceFragment delegate;
    private final int mItemWidth;
    private final int mItemHeight;
    private final int padding;

    private final Bitmap bg;
    private final Bitmap valveBg;
    private final Bitmap dropletWithBg;

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ZoneProfileDiamondView zoneDiamond;
        public ViewHolder(ZoneProfileDiamondView v) {
            super(v);
            zoneDiamond = v;
        }
    }


    // Provide a suitable constructor (depends on the kind of dataset)
    public SwitchDeviceAdapter(List<MyGarden> myDataset, SwitchDeviceFragment deleg) {
        // The caller's list is kept by reference, so changes made to it later show up here.
        mDataset = myDataset;
        delegate = deleg;
        Resources r = delegate.getResources();
        mItemWidth = Util.applyDimension(140, r);
        mItemHeight =  Util.applyDimension(160, r);
        padding = Util.applyDimension(10, r);
        // The bitmaps are built once, sized to one item, and shared by every row instead of being
        // made on each bind. The droplet is a quarter of the item in each dimension.
        bg = ZoneProfileDiamondView.createZoneDiamondBg(mItemWidth, mItemHeight, r);
        valveBg = ZoneProfileDiamondView.createZoneValveBg(mItemWidth, mItemHeight, r);
        dropletWithBg = ZoneProfileDiamondView.createZoneDroplet(mItemWidth / 4, mItemHeight / 4, r);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public SwitchDeviceAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.zone_profile_item, parent, false);
        // The root of zone_profile_item must be a ZoneProfileDiamondView, or this cast throws.
        return new SwitchDeviceAdapter.ViewHolder((ZoneProfileDiamondView) v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(SwitchDeviceAdapter.ViewHolder holder, int position) {
        MyGarden g = mDataset.get(position);
        // The tag holds the position at bind time.
        holder.zoneDiamond.setTag(position);
        holder.zoneDiamond.setBackgroundBitmap(bg);
        holder.zoneDiamond.setValveBackgroundBitmap(valveBg);
        holder.zoneDiamond.setDropletBitmap(dropletWithBg);
        holder.zoneDiamond.setSensor(g.hasSensor);
        holder.zoneDiamond.setValve(g.hasValve);
        holder.zoneDiamond.setDelegate(delegate);

        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(mItemWidth, mItemHeight);
        // Every item except the last gets a right margin, so there is spacing between items but
        // none after the final one.
        if (position < getItemCount() - 1){
            params.rightMargin = padding;
        }
        params.bottomMargin = params.topMargin = padding;
        holder.zoneDiamond.setLayoutParams(params);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }



}
