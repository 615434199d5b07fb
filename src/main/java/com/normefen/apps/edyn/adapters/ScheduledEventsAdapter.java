package com.normefen.apps.edyn.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.models.UpcomingWatering;
import com.normefen.apps.edyn.views.WateringView;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Used for displaying list of edyn watering events on a {@link ListView}.
 */
public class ScheduledEventsAdapter extends BaseAdapter
{
    /**
     * Denotes the state of the {@link ListView}. It can be in Edit / delete
     * mode or not.
     */
    private boolean mEditMode;

    /**
     * {@link LayoutInflater} used for creating list cell views.
     */
    private LayoutInflater mLayoutInflater;

    private List<UpcomingWatering> mWateringEvents;

    private TimeZone mTimezone;

    public ScheduledEventsAdapter()
    {
        // Starts empty so that getCount() is 0 before setData().
        mWateringEvents = new ArrayList<>(0);
    }

    public void setEditMode(boolean editMode)
    {
        // Redraws only when the mode actually changes.
        if (editMode != mEditMode)
        {
            mEditMode = editMode;
            notifyDataSetChanged();
        }
    }

    public boolean isInEditMode()
    {
        return mEditMode;
    }

    /**
     * This does not notify the view. The new time zone shows only when rows are next bound.
     */
    public void setTimezone(TimeZone tz)
    {
        mTimezone = tz;
    }

    @Override
    public int getCount()
    {
        return mWateringEvents.size();
    }

    @Override
    public UpcomingWatering getItem(int position)
    {
        return mWateringEvents.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        VHolder vHolder;

        if (convertView == null)
        {
            if (mLayoutInflater == null)
                mLayoutInflater = LayoutInflater.from(parent.getContext());

            convertView = setupViewItem(mLayoutInflater, parent);
            vHolder = (VHolder) convertView.getTag();
        }
        else
            vHolder = (VHolder) convertView.getTag();

        final UpcomingWatering event = getItem(position);

        // Set on every bind because a recycled view may still carry the previous row's mode.
        vHolder.view.setInEditMode(mEditMode);
        vHolder.view.setWateringEvent(event, mTimezone);
        return convertView;
    }

    /**
     * Setup list item view
     *
     * @param layoutInflater
     * @param parent
     * @return
     */
    private View setupViewItem(LayoutInflater layoutInflater, ViewGroup parent)
    {
        View convertView;
        convertView = layoutInflater.inflate(
                R.layout.schedule_event_item, parent, false);
        VHolder vHolder = new VHolder();
        // The root of schedule_event_item must be a WateringView, or this cast fails.
        vHolder.view = (WateringView) convertView;

        // One-time setup is done when the view is inflated, not on each bind.
        vHolder.view.setupForWateringList();

        convertView.setTag(vHolder);

        return convertView;
    }

    @Override
    public boolean isEnabled(int position)
    {
        return true;
    }

    /**
     * Used to set data for the list. The complete list is reloaded.
     * 
     * @param watering
     */
    public void setData(List<UpcomingWatering> watering)
    {
        if (watering != null)
        {
            // Keeps the caller's list object itself. A null argument leaves the previous events in
            // place.
            mWateringEvents = watering;
            // refresh data
            notifyDataSetChanged();
        }
    }

    /**
     * Static internal class used to refer to ListView cells used in
     * {@link ScheduledEventsAdapter}.
     */
    private static class VHolder
    {
        public WateringView view;
    }
}
