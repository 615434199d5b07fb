/*
 * Runs one step of a multi-step garden setup in which the user picks a watering system type from
 * an expandable list. onCreate builds a single group with four choices. onCreateView sets up the
 * list, the progress bar and a Continue button that starts disabled. onActivityCreated attaches
 * the adapter and handles clicks. Each pick is stored in mMapValues under the child's key, shown
 * as the group's value, and enables Continue once every group has an answer. A value already in
 * the shared garden metadata is restored on entry, and blinkMoveNextStep writes the chosen values
 * back into that metadata.
 */
package com.normefen.apps.edyn.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.adapters.MyExpandableListAdapter;
import com.normefen.apps.edyn.common.Util;
import com.normefen.apps.edyn.firebase.UpdateManager;
import com.normefen.apps.edyn.models.ExpandableHeaderMap;
import com.normefen.apps.edyn.models.IMoveToNextStep;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class ValveInfoFragment extends Fragment implements IMoveToNextStep {
    private static final String CHILD_KEY_KEY = "key";
    private static final String CHILD_VALUE_KEY = "value";
    private static final String CHILD_GRP_VALUE = "grpValue";
    private static final String CHILD_LABEL_KEY = "label";
    private static final String TAG = ValveInfoFragment.class.getSimpleName() + " [EDYN] ";

    /**
     * Children are keyed by their header map; prepareListData uses the same map object as the
     * first header entry.
     */
    private Map<Map<String, String>, List<Map<String, String>>> mListDataChild;
    private List<Map<String, String>> mListDataHeader;

    private MyExpandableListAdapter mListAdapter;
    private ExpandableListView mExpandableListV;

    /**
     * Index of the open group; it starts at 0, so the first group opens when the list is attached.
     */
    private int mPreviousExpandedGroup;

    private Button mActionButtonV;

    /**
     * One entry per answered group, keyed by the child's key; repeated picks in a group overwrite
     * and do not add entries.
     */
    private Map<String, Object> mMapValues = new HashMap<>();

    public static Fragment newInstance(int position, int count) {
        Fragment fragment = new ValveInfoFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putInt("count", count);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public boolean blinkMoveNextStep() {
        // Hand the chosen values over to the garden metadata
        Timber.i("BU MoveNextStep Valve meta=%s", mMapValues);
        // Merges into the shared metadata map, replacing any earlier value under the same key, and
        // always allows the move to the next step.
        UpdateManager.getInstance().gardenMetaData.putAll(mMapValues);
        return true;
    }

    @Override
    @SuppressLint("NewApi")
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Needs mListDataHeader and mListDataChild from onCreate and mExpandableListV from
        // onCreateView, so it must run after both.
        mListAdapter = new MyExpandableListAdapter(getActivity(), mListDataHeader, mListDataChild);

        mExpandableListV.setAdapter(mListAdapter);

        expandSection(mPreviousExpandedGroup);

        mExpandableListV.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {

                Map<String, String> child = mListAdapter.getChild(groupPosition, childPosition);

                String key = child.get(CHILD_KEY_KEY);
                String value = child.get(CHILD_VALUE_KEY);
                String grp_value = child.get(CHILD_GRP_VALUE);

                // Since every child shares the key watering_system_type, picking Sprinkler and
                // then Other leaves one entry, other.
                mMapValues.put(key, value);

                // With one group, the first pick brings the size to 1 and enables Continue.
                if (mMapValues.size() == mListAdapter.getGroupCount()) {
                    mActionButtonV.setEnabled(true);
                }

                Map<String, String> map = mListAdapter.getGroup(groupPosition);

                // Writes the child's display label into the header map, so the collapsed group
                // shows the chosen answer in place of the SELECT prompt.
                map.put("grp_value_key", grp_value);

                mListAdapter.notifyDataSetChanged();

                // Opens the next unanswered question; after the last group the current one just
                // closes.
                int nextgroup = groupPosition + 1;

                if (nextgroup < mListAdapter.getGroupCount()) {
                    expandSection(nextgroup);
                }
                else {
                    mExpandableListV.collapseGroup(groupPosition);
                }

                return true;
            }
        });

        mExpandableListV.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {
                // Collapsing the earlier group keeps at most one group open at a time.
                if (mPreviousExpandedGroup != groupPosition) {
                    mExpandableListV.collapseGroup(mPreviousExpandedGroup);
                }
                mPreviousExpandedGroup = groupPosition;
            }

        });

        mExpandableListV.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
            }
        });

        // Restore a previously chosen watering system type
        final String valveSystemType = (String) UpdateManager.getInstance().gardenMetaData.get("watering_system_type");
        if (!TextUtils.isEmpty(valveSystemType)) {
            Map<String, String> map = mListAdapter.getGroup(0);
            // The saved value, such as drip_tape, is mapped back to its display label for the
            // header.
            map.put("grp_value_key", findChildGroupValue(0, valveSystemType));
            mMapValues.put("watering_system_type", valveSystemType);
        }
        mListAdapter.notifyDataSetChanged();

        if (mMapValues.size() == mListAdapter.getGroupCount()) {
            mActionButtonV.setEnabled(true);
        }
    }

    private String findChildGroupValue(int groupPosition, String tag) {
        // The lookup key is a new header map holding only the group id, such as 0.
        ExpandableHeaderMap grpMap = new ExpandableHeaderMap(1);
        grpMap.put("id", groupPosition+"");
        List<Map<String, String>> childList = mListDataChild.get(grpMap);
        for (int i=0; i<childList.size(); i++) {
            Map<String, String> childItem = childList.get(i);
            // Compares against the stored value, not the label, and returns that child's display
            // label.
            if (childItem.get("value").equals(tag)) {
                return childItem.get("grpValue");
            }
        }
        // An empty label is returned when no child carries the saved value.
        return "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d(" [onCreate] ");

        // Resources are read here, so the fragment must be attached, which holds in onCreate.
        prepareListData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_valve_info,
                container, false);

        mExpandableListV = (ExpandableListView) rootView.findViewById(R.id.lvExp);
        mExpandableListV.setDividerHeight(2);
        mExpandableListV.setGroupIndicator(null);
        mExpandableListV.setClickable(true);

        mActionButtonV = (Button) rootView.findViewById(R.id.actionButV);
        mActionButtonV.setText(R.string.CONTINUE);
        // Wraps the button's end drawable in a selector built by Util, replacing the drawable the
        // layout gave it.
        mActionButtonV.setCompoundDrawablesWithIntrinsicBounds(null, null,
                Util.makeSelectorFromDrawable(getResources(), mActionButtonV.getCompoundDrawables()[2]), null);
        mActionButtonV.setEnabled(false);

        rootView.findViewById(R.id.closeButV).setVisibility(View.INVISIBLE);

        Bundle bundle = getArguments();

        ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBarV);
        // Multiplying before dividing keeps integer math usable: position 1 of 4 gives 100*2/4 =
        // 50, while dividing first would give 0. count must be non-zero.
        progressBar.setProgress(100 * (bundle.getInt("position") + 1) / bundle.getInt("count"));
        ((Button) rootView.findViewById(R.id.backButV)).
                setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
        ((TextView) rootView.findViewById(R.id.titleV)).
                setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaLight());
        ((TextView) rootView.findViewById(R.id.subTitleV)).
                setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
        mActionButtonV.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
        return rootView;
    }

    @SuppressLint("NewApi")
    private void expandSection(int sectionNumber) {
        // The second argument asks the list to animate the expansion.
        mExpandableListV.expandGroup(sectionNumber, true);
    }

    /*
     * Preparing the list data
     */
    private void prepareListData() {
        Resources res = getResources();

        mListDataHeader = new ArrayList<Map<String, String>>();
        mListDataChild = new HashMap<Map<String, String>, List<Map<String, String>>>();

        // Header maps carry an id, a question label and the current answer, which starts as the
        // SELECT prompt.
        Map<String, String> group = new ExpandableHeaderMap(3);
        group.put("id", "0");
        group.put("grp_lbl_key", res.getString(R.string.what_kind_of_watering_system));
        group.put("grp_value_key", res.getString(R.string.SELECT));
        mListDataHeader.add(group);

        // Each child holds a display label, the metadata key, the value to store and the label
        // copied into the header once chosen.
        List<Map<String, String>> children = new ArrayList<Map<String, String>>();
        Map<String, String> child = new HashMap<String, String>();
        child.put(CHILD_LABEL_KEY, res.getString(R.string.Soaker_hose));
        child.put(CHILD_KEY_KEY, "watering_system_type");
        child.put(CHILD_VALUE_KEY, "soaker_hose");
        child.put(CHILD_GRP_VALUE, res.getString(R.string.Soaker_hose));
        children.add(child);
        child = new HashMap<String, String>();
        child.put(CHILD_LABEL_KEY, res.getString(R.string.Drip_irrigation));
        child.put(CHILD_KEY_KEY, "watering_system_type");
        child.put(CHILD_VALUE_KEY, "drip_tape");
        child.put(CHILD_GRP_VALUE, res.getString(R.string.Drip_irrigation));
        children.add(child);
        child = new HashMap<String, String>();
        child.put(CHILD_LABEL_KEY, res.getString(R.string.Sprinkler));
        child.put(CHILD_KEY_KEY, "watering_system_type");
        child.put(CHILD_VALUE_KEY, "sprinkler");
        child.put(CHILD_GRP_VALUE, res.getString(R.string.Sprinkler));
        children.add(child);
        child = new HashMap<String, String>();
        child.put(CHILD_LABEL_KEY, res.getString(R.string.Other));
        child.put(CHILD_KEY_KEY, "watering_system_type");
        child.put(CHILD_VALUE_KEY, "other");
        child.put(CHILD_GRP_VALUE, res.getString(R.string.Other));
        children.add(child);

        // Adding child data
        mListDataChild.put(mListDataHeader.get(0), children);

    }
}
