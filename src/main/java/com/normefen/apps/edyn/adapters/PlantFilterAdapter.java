/*
 * Renders a filter screen as a pinned-section list whose rows are maps, each carrying an Integer
 * under "category" that picks one of five layouts. getView inflates a layout by category only when
 * no recycled view is given, then always refills it, so each row's state comes from the adapter's
 * selection fields rather than from the view. Taps on plant-type and season cells toggle values in
 * two string lists, and the difficulty slider stores a zero-based level; callers read these
 * through the getters and may preload them through the setters before the list is drawn. Section
 * rows are disabled and pinned.
 */
package com.normefen.apps.edyn.adapters;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.activities.PlantFilterActivity;
import com.normefen.apps.edyn.common.Util;
import com.normefen.apps.edyn.views.TextDrawable;
import de.halfbit.pinnedsection.PinnedSectionListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PlantFilterAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {

    private LayoutInflater mLayoutInflater;
    /**
     * Each map needs "category"; two-cell rows also need "label" and "value" String arrays of at
     * least two, and section rows a String "label".
     */
    private List<Map<String, Object>> mFiltersList;
    /**
     * Holds the values, not the labels, of the selected plant-type cells; the click listener adds
     * and removes in place, so the getter returns the live list.
     */
    private ArrayList<String> mSelectedPlantTypes = new ArrayList<>();
    private ArrayList<String> mSelectedSeasons = new ArrayList<>();
    /**
     * Zero-based slider progress; the thumb shows it plus one.
     */
    private int mSelectedDifficultyLevel;

    /**
     * Passed through Util.applyDimension to get the thumb's width and height in pixels.
     */
    private static final int DIFFICULTY_THUMB_SIZE  = 40;

    /**
     * Selections start empty and the level starts at 0; the list is kept as given.
     */
    public PlantFilterAdapter(List<Map<String, Object>> filtersList){
        mFiltersList = filtersList;
    }

    @Override
    public int getCount() {
        return mFiltersList.size();
    }

    @Override
    public Map<String, Object> getItem(int position) {
        return mFiltersList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        VHolder holder;

        // Reuse the old view, if possible
        if (convertView==null) {

            // Initialize the LayoutInflater if it isn't ready yet
            if (mLayoutInflater ==null) {
                mLayoutInflater = LayoutInflater.from(parent.getContext());
            }

            holder = new VHolder();
            // ListView hands back only views of the same type as convertView, so the holder built
            // here matches the row's category on every later bind.
            int viewType = getItemViewType(position);
            // Every category must match a case, since convertView is tagged right after.
            switch (viewType) {
                case PlantFilterActivity.PLANT_FILTER_TYPE:
                    convertView = getPlantTypeView(parent, holder);
                    break;
                case PlantFilterActivity.DIFFICULTY_FILTER_TYPE:
                    convertView = getDifficultyTypeView(parent, holder);
                    break;
                case PlantFilterActivity.COLOR_FILTER_TYPE:
                    convertView = getColorTypeView(parent, holder);
                    break;
                case PlantFilterActivity.SEASON_FILTER_TYPE:
                    convertView = getSeasonTypeView(parent, holder);
                    break;
                case PlantFilterActivity.SECTION_TYPE:
                    convertView = getSectionTypeView(parent, holder);
                    break;
            }

            convertView.setTag(holder);
        }
        else {
            holder = (VHolder) convertView.getTag();
        }

        Map<String,Object> data = getItem(position);
        // Runs on every bind, new or recycled, so a reused view shows this row's labels and
        // selection.
        switch (getItemViewType(position)) {
            case PlantFilterActivity.PLANT_FILTER_TYPE:populatePlantTypeView(data, holder);
                break;
            case PlantFilterActivity.DIFFICULTY_FILTER_TYPE:populateDifficultyTypeView(data, holder);
                break;
            case PlantFilterActivity.COLOR_FILTER_TYPE:populateColorTypeView(data, holder);
                break;
            case PlantFilterActivity.SEASON_FILTER_TYPE:populateSeasonTypeView(data, holder);
                break;
            case PlantFilterActivity.SECTION_TYPE:populateSectionTypeView(data, holder);
                break;
        }

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Section headers cannot be selected or clicked; every other row can.
        return getItemViewType(position) != PlantFilterActivity.SECTION_TYPE;
    }
    @Override
    public boolean isItemViewTypePinned(int viewType) {
        // PinnedSectionListView keeps a header of this type stuck at the top while its section
        // scrolls.
        return viewType == PlantFilterActivity.SECTION_TYPE;
    }

    @Override
    public int getItemViewType(int position) {
        Map<String,Object> data = getItem(position);
        // A missing key or a non-Integer value throws here, and ListView recycling requires the
        // result to lie from 0 to 4 to fit getViewTypeCount.
        return (Integer)data.get("category");
    }

    @Override
    public int getViewTypeCount() {
        // one in each category
        return 5;
    }

    /**
     * Selections are kept across a data swap, so values still selected show as selected after the
     * rebind.
     */
    public void setData(List<Map<String, Object>> data) {
        mFiltersList = data;
        notifyDataSetChanged();
    }

    public int getSelectedDifficultyLevel() {
        return  mSelectedDifficultyLevel;
    }

    public ArrayList<String> getSelectedPlantTypes() {
        return mSelectedPlantTypes;
    }

    public ArrayList<String> getSelectedSeasons() {
        return mSelectedSeasons;
    }

    public void setSelectedDifficultyLevel(int selectedDifficultyLevel) {
        this.mSelectedDifficultyLevel = selectedDifficultyLevel;
    }

    /**
     * Replaces the list, after which taps change the list passed in.
     */
    public void setSelectedPlantTypes(ArrayList<String> selectedPlantTypes) {
        this.mSelectedPlantTypes = selectedPlantTypes;
    }

    public void setSelectedSeasons(ArrayList<String> selectedSeasons) {
        this.mSelectedSeasons = selectedSeasons;
    }

    // the VHolder
    private static class VHolder {
        TextView leftLabelView;
        TextView rightLabelView;
        /**
         * Recorded at inflation; the bind step is chosen from the row data, not from this field.
         */
        int category;
        public SeekBar sliderV;
    }

    // -----------------------------------------------------------------------------------
    // Click listeners inside the adapter
    // -----------------------------------------------------------------------------------
    private View.OnClickListener mOnPlantTypeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag holds the cell's value set during binding; tapping a cell tagged X when X is
            // absent adds it and marks the view selected, and a second tap removes it and clears
            // the mark.
            String selectedString = (String)v.getTag();
            if (mSelectedPlantTypes.contains(selectedString)) {
                mSelectedPlantTypes.remove(selectedString);
            }
            else {
                mSelectedPlantTypes.add(selectedString);
            }
            // Flipping the view directly shows the change without a rebind, and later binds set
            // the same state from the list.
            v.setSelected(!v.isSelected());
        }
    };

    private View.OnClickListener mOnSeasonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same toggle as for plant types, applied to the season list.
            String selectedString = (String)v.getTag();
            if (mSelectedSeasons.contains(selectedString)) {
                mSelectedSeasons.remove(selectedString);
            }
            else {
                mSelectedSeasons.add(selectedString);
            }
            v.setSelected(!v.isSelected());
        }
    };

    // -----------------------------------------------------------------------------------
    // Getting the view for different types of the list item
    // -----------------------------------------------------------------------------------

    private View getPlantTypeView(ViewGroup parent, VHolder holder) {
        View view;
        // Shares its layout with season rows; only the click listener attached below differs.
        view = mLayoutInflater.inflate(R.layout.plant_filter_plant_season, parent, false);

        holder.category = PlantFilterActivity.PLANT_FILTER_TYPE; //Plant Type
        holder.leftLabelView = (TextView) view.findViewById(R.id.leftLabelTxtV);
        holder.rightLabelView = (TextView) view.findViewById(R.id.rightLabelTxtV);

        // Typeface
        holder.leftLabelView.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaRegular());
        holder.rightLabelView.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaRegular());

        // click events
        holder.leftLabelView.setOnClickListener(mOnPlantTypeClickListener);
        holder.rightLabelView.setOnClickListener(mOnPlantTypeClickListener);

        return view;
    }

    private View getColorTypeView(ViewGroup parent, VHolder holder) {
        View view;
        // No child views are cached, which matches the empty populateColorTypeView.
        view = mLayoutInflater.inflate(R.layout.plant_filter_color, parent, false);
        return view;
    }

    private View getDifficultyTypeView(ViewGroup parent, VHolder holder) {
        View view;
        view = mLayoutInflater.inflate(R.layout.plant_filter_difficulty, parent, false);

        holder.category = PlantFilterActivity.DIFFICULTY_FILTER_TYPE; // difficulty level
        holder.sliderV = (SeekBar) view.findViewById(R.id.difficultySliderView);

        // The textdrawable for the thumb
        int textColor = parent.getResources().getColor(R.color.edynYellow);
        // The font size below converts 25sp to pixels and adds 0.5 before truncating to round; at
        // a scaled density of 2 that is 50.5, giving 50.
        int thumbSizePX = Util.applyDimension(DIFFICULTY_THUMB_SIZE, EdynApp.getInstance().getResources());

        // round
        TextDrawable btnTxtDrawable = TextDrawable.builder()
                .beginConfig()
                .width(thumbSizePX)  // width in px
                .height(thumbSizePX)
                .fontSize((int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 25, EdynApp.getInstance().getResources().getDisplayMetrics()) + 0.5f))
                .textColor(Color.BLACK)
                .useFont(EdynApp.getInstance().getTypeFaceProximaNovaBold())
                .endConfig()
                .buildRound(""+(mSelectedDifficultyLevel+1), textColor);

        // pad both sides by half the thumb width
        holder.sliderV.setPadding(thumbSizePX/2, 0, thumbSizePX/2, 0);

        // The thumb text starts from the level at inflation time; later changes go through the
        // listener below.
        holder.sliderV.setThumb(btnTxtDrawable);
        holder.sliderV.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Also fires when populateDifficultyTypeView calls setProgress with a new value,
                // since fromUser is not checked, so the label and the stored level follow either
                // source; progress 2 shows 3.
                TextDrawable d =  (TextDrawable) seekBar.getThumb();
                d.setText(""+(progress+1));
                mSelectedDifficultyLevel = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        return view;
    }

    private View getSeasonTypeView(ViewGroup parent, VHolder holder) {
        View view;
        view = mLayoutInflater.inflate(R.layout.plant_filter_plant_season, parent, false);

        // Season rows are filled by populatePlantTypeView; their selected state is then read from
        // mSelectedSeasons, which taps here change.
        holder.category = PlantFilterActivity.PLANT_FILTER_TYPE;
        holder.leftLabelView = (TextView) view.findViewById(R.id.leftLabelTxtV);
        holder.rightLabelView = (TextView) view.findViewById(R.id.rightLabelTxtV);

        // Typeface
        holder.leftLabelView.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaRegular());
        holder.rightLabelView.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaRegular());

        // click listeners
        holder.leftLabelView.setOnClickListener(mOnSeasonClickListener);
        holder.rightLabelView.setOnClickListener(mOnSeasonClickListener);


        return view;
    }

    private View getSectionTypeView(ViewGroup parent, VHolder holder) {
        View view;
        view = mLayoutInflater.inflate(R.layout.plant_filter_section, parent, false);

        holder.category = PlantFilterActivity.SECTION_TYPE; // section
        holder.leftLabelView = (TextView) view.findViewById(R.id.labelTxtV);
        // Typeface
        holder.leftLabelView.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaRegular());

        // make this view un-clickable
        view.setClickable(false);
        // Together with isEnabled returning false for this type, the header does not react to
        // touches.
        view.setEnabled(false);

        return view;
    }

    // -----------------------------------------------------------------------------------
    // Populating the different types of list views
    // -----------------------------------------------------------------------------------
    private void populateColorTypeView(Map<String,Object> data, VHolder holder) {
    }

    private void populateDifficultyTypeView(Map<String,Object> data, VHolder holder) {
        // A value different from the current progress triggers onProgressChanged, which refreshes
        // the thumb text.
        holder.sliderV.setProgress(mSelectedDifficultyLevel); // pre-selected state, if any
    }

    private void populatePlantTypeView(Map<String,Object> data, VHolder holder) {
        // Index 0 fills the left cell and index 1 the right; a shorter array throws.
        String[] labelsArray = (String[]) data.get("label");

        String leftLabel  = labelsArray[0];
        String rightLabel = labelsArray[1];

        holder.leftLabelView.setText(leftLabel);
        holder.rightLabelView.setText(rightLabel);

        // An empty label hides its cell with INVISIBLE, which keeps its space so the other cell
        // stays in place.
        holder.leftLabelView.setVisibility(TextUtils.isEmpty(leftLabel) ? View.INVISIBLE : View.VISIBLE);
        holder.rightLabelView.setVisibility(TextUtils.isEmpty(rightLabel) ? View.INVISIBLE : View.VISIBLE);

        String[] valuesArray = (String[]) data.get("value");
        String leftLabelValue = valuesArray[0];
        String rightLabelValue = valuesArray[1];

        // Values go into the tags for the click listeners, so a cell's shown label and its stored
        // selection value can differ.
        holder.leftLabelView.setTag(leftLabelValue);
        holder.rightLabelView.setTag(rightLabelValue);

        // Selection is set from the list on every bind, so a recycled cell drops the previous
        // row's state.
        holder.leftLabelView.setSelected(mSelectedPlantTypes.contains(leftLabelValue));
        holder.rightLabelView.setSelected(mSelectedPlantTypes.contains(rightLabelValue));
    }

    private void populateSeasonTypeView(Map<String,Object> data, VHolder holder) {
        // Labels and tags are filled the same way, then the plant-type selection it set is
        // overwritten from the season list.
        populatePlantTypeView(data, holder);
        holder.leftLabelView.setSelected(mSelectedSeasons.contains(holder.leftLabelView.getTag()));
        holder.rightLabelView.setSelected(mSelectedSeasons.contains(holder.rightLabelView.getTag()));
    }

    private void populateSectionTypeView(Map<String,Object> data, VHolder holder) {
        // Section rows hold a plain String under "label", unlike the two-element arrays of cell
        // rows.
        holder.leftLabelView.setText((String)data.get("label"));
    }
}
