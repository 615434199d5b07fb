/*
 * Feeds an ExpandableListView from two structures: a list of header maps, one per group, and a map
 * from each header map to that group's child maps. Every group or child lookup first takes the
 * header at the group position and then uses that header map itself as the key into mChildren.
 * Rows are inflated on demand, and only freshly inflated rows get the regular condensed typeface.
 */
package com.normefen.apps.edyn.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;

import java.util.List;
import java.util.Map;

/**
 * Questions as groups ("grp_lbl_key" with the chosen answer in "grp_value_key") and their answers
 * as children ("label").
 */
public class MyExpandableListAdapter extends BaseExpandableListAdapter {

    private final LayoutInflater mInflater;
    private final List<Map<String, String>> mHeaders;
    /**
     * Keyed by the header map objects, so lookups rely on the maps' equals and hashCode. Every
     * header in mHeaders needs an entry here, because getChildrenCount and getChild call size and
     * get on the result directly.
     */
    private final Map<Map<String, String>, List<Map<String, String>>> mChildren;

    public MyExpandableListAdapter(Context context, List<Map<String, String>> headers, Map<Map<String, String>, List<Map<String, String>>> children) {
        mInflater = LayoutInflater.from(context);
        mHeaders = headers;
        mChildren = children;
    }

    @Override
    public int getGroupCount() {
        return mHeaders.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mChildren.get(mHeaders.get(groupPosition)).size();
    }

    @Override
    public Map<String, String> getGroup(int groupPosition) {
        return mHeaders.get(groupPosition);
    }

    @Override
    public Map<String, String> getChild(int groupPosition, int childPosition) {
        return mChildren.get(mHeaders.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions; hasStableIds returns false, so the list does not keep them
        // across data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Only the child position is used, so first children of different groups all share id 0.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // The typeface is set only on a new inflation; a recycled row already has it, so only the
        // texts are rebound below.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_group, parent, false);
            ((TextView) convertView.findViewById(R.id.grpLabelV)).setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
            ((TextView) convertView.findViewById(R.id.grpValueV)).setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
        }
        Map<String, String> group = getGroup(groupPosition);
        ((TextView) convertView.findViewById(R.id.grpLabelV)).setText(group.get("grp_lbl_key"));
        ((TextView) convertView.findViewById(R.id.grpValueV)).setText(group.get("grp_value_key"));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // The list_item layout's root must itself be a TextView, since the row is cast to TextView
        // directly.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item, parent, false);
            ((TextView) convertView).setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
        }
        ((TextView) convertView).setText(getChild(groupPosition, childPosition).get("label"));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
