/*
 * Feeds an adapter view with one "add plant" tile followed by the garden's plants in name order.
 * Row 0 is always the add tile and row i shows plant i-1, so getCount and getItem shift indexes by
 * one. getView binds recycled row views through a cached holder and sets every click handler again
 * on each bind: tapping a plant opens PlantDetailsActivity, long-pressing opens
 * DeletePlantActivity, and the add tile opens PlantsActivity. Edit mode is shared state that
 * highlights thumbnails and shows a delete overlay when on, and changing it through toggleEditMode
 * or setEditMode rebinds the visible rows.
 */
package com.normefen.apps.edyn.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.activities.DeletePlantActivity;
import com.normefen.apps.edyn.activities.PlantDetailsActivity;
import com.normefen.apps.edyn.activities.PlantsActivity;
import com.normefen.apps.edyn.common.Log;
import com.normefen.apps.edyn.models.GardenPlant;
import com.normefen.apps.edyn.views.CircleImageView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GardenPlantsAdapter extends BaseAdapter
{
    private static final String TAG = GardenPlantsAdapter.class.getSimpleName() + " [EDYN] ";

    /**
     * Sorted in place by the constructor; the adapter keeps the caller's list itself, so plants
     * added to it later are not re-sorted.
     */
    private List<GardenPlant> mGardenPlantList;
    /**
     * Created lazily from the first parent's context in getView, because the constructor is not
     * given a Context.
     */
    private LayoutInflater    mLayoutInflater;
    private Activity mActivity;
    /**
     * False until toggled or set; read on every bind to choose between a highlighted thumbnail
     * with a delete overlay and the plain tile.
     */
    private boolean mIsEditMode;

    // Constructor
    // ----------------------------------------------------------------------
    // ----------------------------------------------------------------------
    public GardenPlantsAdapter(Activity activity, List<GardenPlant> gardenPlantList)   {
        Log.d(TAG, " [constructor] ");
        mGardenPlantList = gardenPlantList;
        // Collections.sort reorders the caller's own list, and every plant name must be non-null
        // for the comparator.
        Collections.sort(mGardenPlantList, new MyComparator());
        mActivity = activity;
    }

    // Public methods
    // ----------------------------------------------------------------------
    // ----------------------------------------------------------------------

    public void toggleEditMode() {
        // notifyDataSetChanged makes the visible rows rebind, so the overlay appears or disappears
        // right away.
        mIsEditMode = !mIsEditMode;
        notifyDataSetChanged();
    }

    public boolean isEditMode() {
        return mIsEditMode;
    }

    public void setEditMode(boolean mode) {
        mIsEditMode = mode;
        notifyDataSetChanged();
    }

    // BaseAdapter override
    @Override
    public int getCount() {
        // Both branches give size plus one: three plants give 4 rows, and an empty list gives 1 so
        // the add tile still shows.
        return mGardenPlantList.isEmpty() ? 1 : 1+mGardenPlantList.size();
    }

    /**
     * Index 0 maps to null, which getView uses to draw the add tile; index 3 returns the plant at
     * list index 2.
     */
    @Override
    public GardenPlant getItem(int i) {
        // don't return the '+' object
        return (i == 0) ? null : mGardenPlantList.get(i-1);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow the sorted order rather than a particular
        // plant.
        return position;
    }

    @Override
    public View getView(int i, View view, final ViewGroup viewGroup) {
        final VHolder holder;
        GardenPlant gardenPlant = null;

        // Reuse the old view, if possible
        if (view==null) {
            if (mLayoutInflater==null) {
                mLayoutInflater = LayoutInflater.from(viewGroup.getContext());
            }

            view =  mLayoutInflater.inflate(R.layout.list_item_garden_plants, null);

            // The holder keeps the child views found once at inflation; later binds of a recycled
            // view read it from the tag instead of searching again.
            holder = new VHolder();
            holder.thumbnail  = (CircleImageView) view.findViewById(R.id.garden_plants_list_item_circle_image_view);
            holder.titleLabel = (TextView)    view.findViewById(R.id.garden_plants_list_item_title);
            holder.overlay = (ImageButton) view.findViewById(R.id.overlay);

            // Set only at inflation, since a recycled view keeps its typeface.
            holder.titleLabel.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaBold());

            view.setTag(holder);
        }
        else {
            holder = (VHolder) view.getTag();
        }

        // Row 0 leaves gardenPlant null, which selects the add-tile branch below.
        if (i != 0) gardenPlant = getItem(i);

        if (gardenPlant != null) {
            holder.titleLabel.setText(gardenPlant.getName());
            EdynApp.getInstance().getImageLoader().displayImage(gardenPlant.getImageUrl(), holder.thumbnail, EdynApp.getInstance().getDisplayOptions());

            // Listeners are replaced on every bind because a recycled view would otherwise still
            // act on the plant it showed before.
            final GardenPlant plant = gardenPlant;
            // register for 'tap'
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.startActivity(new Intent(mActivity, PlantDetailsActivity.class).putExtra("plantId", plant.getPlantId()));
                }
            });

            // register 'long-press'
            view.setOnLongClickListener((new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Returning true consumes the long-press, so no tap fires after it.
                    mActivity.startActivity(new Intent(mActivity, DeletePlantActivity.class).putExtra("gardenPlantId", plant.getPlantId()));
                    return true;
                }
            }));

            if (mIsEditMode) {
                holder.thumbnail.setHighlighted(true);
                holder.overlay.setVisibility(View.VISIBLE);
                // The overlay gets its delete listener only in edit mode; outside edit mode it is
                // hidden.
                holder.overlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mActivity.startActivity(new Intent(mActivity, DeletePlantActivity.class).putExtra("gardenPlantId", plant.getPlantId()));
                    }
                });
            }
            else {
                holder.thumbnail.setHighlighted(false);
                holder.overlay.setVisibility(View.GONE);
            }

        }
        else {
            // The add tile resets everything a plant bind may have changed: title, image,
            // highlight and overlay.
            holder.titleLabel.setText(R.string.plant_add);
            // A recycled plant view still shows that plant's photo, or is about to.
            EdynApp.getInstance().getImageLoader().cancelDisplayTask(holder.thumbnail);
            holder.thumbnail.setImageResource(R.drawable.plus);
            holder.thumbnail.setHighlighted(false);
            holder.overlay.setVisibility(View.GONE);

            // the "+" button only honors 'tap'
            holder.overlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Replaces a delete listener that a recycled plant row's overlay may still
                    // hold, so the add tile can never start a deletion.
                    Log.d(TAG, " [Not tappable] ");
                }
            });

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, " [addPlantClicked] ");
                    mActivity.startActivity(new Intent(mActivity, PlantsActivity.class));
                }
            });
            // Consumes long-presses so the add tile ignores them and no tap follows.
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // do nothing
                    return true;
                }
            });
        }

        view.requestLayout();

        return view;
    }

    /**
     * Holds the three child views looked up once per inflated row.
     */
    private static class VHolder {
        CircleImageView thumbnail;
        TextView titleLabel;
        ImageButton overlay;
    }

    public class MyComparator implements Comparator<GardenPlant> {

        @Override
        public int compare(GardenPlant plant, GardenPlant plant2) {
            // String.compareTo orders by character code, so uppercase names sort before lowercase
            // ones: "Zucchini" comes before "apple".
            return plant.getName().compareTo(plant2.getName());
        }
    }
}
