/*
 * Feeds a RecyclerView from a flat list of Item records, where each item's type field picks both
 * its view type and how onBindViewHolder fills the row. Section items use a header row that shows
 * only primaryAddress. The three location kinds share one row layout and differ only in the
 * FontAwesome icon chosen when the holder is created. Callers fill the list through getData and
 * the addItem/addAllItems methods, none of which notify the adapter, so callers must trigger the
 * refresh themselves. Tapping a location row reads the Item stored as that row's tag and passes
 * its coordinates to the hosting SearchAddressActivity.
 */
package com.normefen.apps.edyn.adapters;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.activities.SearchAddressActivity;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Search Address list adapter
 */
public class SearchAddressAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /** Layout inflater */
    private LayoutInflater mLayoutInflater;

    // a list of results
    private List<Item> mData = new ArrayList<>();

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // The inflater is created from the first parent's context and reused for every later
        // holder.
        if (mLayoutInflater == null)
        {
            mLayoutInflater = LayoutInflater.from(parent.getContext());
        }

        RecyclerView.ViewHolder viewHolder = null;
        // A viewType matching none of the four constants falls through the switch, so null is
        // returned.
        switch (viewType)
        {
        case Item.VIEW_TYPE_SECTION:
            viewHolder = new HeaderViewHolder(mLayoutInflater.inflate(R.layout.search_address_item_section,
                    parent, false));
            break;
        case Item.VIEW_TYPE_CURRENT_LOCATION:
            viewHolder = inflateResultItem(parent, FontAwesome.Icon.faw_location_arrow);
            break;
        case Item.VIEW_TYPE_MY_GARDEN:
            viewHolder = inflateResultItem(parent, FontAwesome.Icon.faw_leaf);
            break;
        case Item.VIEW_TYPE_RESULT:
            viewHolder = inflateResultItem(parent, FontAwesome.Icon.faw_building_o);
            break;
        }

        return viewHolder;
    }

    /**
     * Inflate model view item.
     *
     * @param parent
     * @param fawId
     * @return
     */
    private RecyclerView.ViewHolder inflateResultItem(ViewGroup parent, FontAwesome.Icon fawId)
    {
        MyLocationViewHolder mlv = new MyLocationViewHolder(
                mLayoutInflater.inflate(R.layout.search_address_item, parent, false));
        // The icon is white at alpha 127 out of 255 (about half opaque) and 20dp in size. It is
        // set once per holder, which works because RecyclerView only reuses a holder for rows of
        // the same view type.
        mlv.setIconDrawable(new IconicsDrawable(parent.getContext())
                .icon(fawId)
                .alpha(127)
                .color(Color.WHITE)
                .sizeDp(20));
        return mlv;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        Item item = mData.get(position);

        // The holder was created for the type that getItemViewType reported for this position, so
        // the casts below hold as long as item.type is not changed between creation and binding.
        switch (item.type)
        {
        case Item.VIEW_TYPE_SECTION:
            HeaderViewHolder hh = (HeaderViewHolder) holder;
            hh.header.setText(item.primaryAddress);
            break;
        case Item.VIEW_TYPE_CURRENT_LOCATION:
        case Item.VIEW_TYPE_MY_GARDEN:
        case Item.VIEW_TYPE_RESULT:
            MyLocationViewHolder vh = (MyLocationViewHolder) holder;
            vh.primaryAddress.setText(item.primaryAddress);
            vh.secondaryAddress.setText(item.secondaryAddress);
            // The click listener in MyLocationViewHolder reads this tag, and rebinding replaces
            // it, so a recycled row always reports the item it currently shows.
            vh.itemView.setTag(item);
            break;
        }
    }

    /**
     * Get data
     *
     * @return
     */
    public List<Item> getData()
    {
        // This returns the live backing list, so edits made through it change what the adapter
        // shows once the RecyclerView is notified.
        return mData;
    }

    @Override
    public int getItemCount()
    {
        return mData.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        return mData.get(position).type;
    }

    /**
     * Add item
     *
     * @param item
     * @param position
     */
    public void addItem(Item item, int position)
    {
        // The position must be between 0 and the current size inclusive, or ArrayList throws
        // IndexOutOfBoundsException; no change notification is sent.
        mData.add(position, item);
    }

    /**
     * Add items
     *
     * @param position
     * @param newItems
     */
    public void addAllItems(int position, List<Item> newItems)
    {
        mData.addAll(position, newItems);
    }

    /**
     * Add item
     *
     * @param item
     */
    public void addItem(Item item)
    {
        mData.add(item);
    }

    /**
     * Address result section header
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder
    {
        public TextView header;

        public HeaderViewHolder(View v)
        {
            super(v);
            // This cast requires the root view of the section layout to be a TextView.
            header = (TextView) v;
            header.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaBold());
        }
    }

    /**
     * View holder for location result items
     */
    public static class MyLocationViewHolder extends RecyclerView.ViewHolder
    {
        public TextView primaryAddress;
        public TextView secondaryAddress;
        public ImageView icon;

        public MyLocationViewHolder(View v)
        {
            super(v);
            primaryAddress = (TextView) v.findViewById(R.id.primary_address);
            secondaryAddress = (TextView) v.findViewById(R.id.secondary_address);
            icon = (ImageView) v.findViewById(R.id.icon);
            primaryAddress.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaRegular());
            secondaryAddress.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaLight());
            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The tag is set in onBindViewHolder, and the cast below requires the row's
                    // context to be a SearchAddressActivity.
                    Item item = (Item) v.getTag();
                    ((SearchAddressActivity) v.getContext()).saveLocation(
                            item.latitude, item.longitude);

                }
            });
        }

        public void setIconDrawable(Drawable iconDrawable)
        {
            icon.setImageDrawable(iconDrawable);
        }
    }

    /**
     * Search address data item
     */
    public static class Item
    {
        /**
         * These values also serve as the RecyclerView view types, so they must stay distinct.
         */
        public static final int VIEW_TYPE_SECTION = 0;
        public static final int VIEW_TYPE_CURRENT_LOCATION = 1;
        public static final int VIEW_TYPE_MY_GARDEN = 2;
        public static final int VIEW_TYPE_RESULT = 3;

        public int type;
        public double latitude, longitude;
        public String primaryAddress;
        public String secondaryAddress;

        /**
         * This constructor leaves secondaryAddress null and both coordinates at 0.0, which suits
         * section items that only show a title.
         */
        public Item(int type, String primaryAddress)
        {
            this.type = type;
            this.primaryAddress = primaryAddress;
        }

        public Item(int type, String primaryAddress, String secondaryAddress,
                double latitude, double longitude)
        {
            this.type = type;
            this.primaryAddress = primaryAddress;
            this.secondaryAddress = secondaryAddress;
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }
}
