/*
 * Collects three garden answers, kind of garden, soil and location, through an expandable list in
 * which each group holds three choices. The groups and choices are built in onCreate, the views
 * are found in onCreateView and the adapter is wired in onActivityCreated, so this lifecycle order
 * must hold. Picking a choice records it in mMapValues, writes its text into the group header and
 * opens the next group; the continue button is enabled once every group has an answer. Answers
 * already held in UpdateManager's gardenMetaData are prefilled, and blinkMoveNextStep writes the
 * current answers back there.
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

public class GardenInfoFragment extends Fragment implements IMoveToNextStep {
	/**
	 * Each child map carries four entries: a label string, the metadata key it sets, the value
	 * stored under that key, and the text written into the group header when it is chosen.
	 */
	private static final String									CHILD_GRP_VALUE				= "grpValue";
	private static final String									CHILD_KEY_KEY					= "key";
	private static final String									CHILD_LABEL_KEY				= "label";

	private static final String									CHILD_VALUE_KEY				= "value";
	private static final String										TAG								= GardenInfoFragment.class.getSimpleName() + " [EDYN] ";
	private Button													mActionButtonV;
	private ExpandableListView									mExpandableListV;
	private MyExpandableListAdapter						mListAdapter;
	private Map<Map<String, String>, List<Map<String, String>>>	mListDataChild;	// child data per header
	private List<Map<String, String>>							mListDataHeader;	// header groups

	/**
	 * Index of the open group; starting at 0 makes onActivityCreated expand the first group.
	 */
	private int													mPreviousExpandedGroup;

	/**
	 * Chosen value per metadata key; because each group uses a single key, its size counts how
	 * many groups have been answered.
	 */
	private Map<String, Object> mMapValues = new HashMap<String, Object>();	

	private ExpandableListView.OnChildClickListener	onChildClickListener			= new ExpandableListView.OnChildClickListener() {
																						@Override
																						public boolean onChildClick(
																								ExpandableListView parent,
																								View v,
																								int groupPosition,
																								int childPosition,
																								long id ) {
																							Map<String, String> child = mListAdapter
																									.getChild(
																											groupPosition,
																											childPosition );
																							// Re-picking in the same group overwrites that key,
																							// so choosing Container after In ground still leaves
																							// one entry for that group.
																							String key = child.get( CHILD_KEY_KEY );
																							String value = child
																									.get( CHILD_VALUE_KEY );
																							String grpValue = child.get( CHILD_GRP_VALUE );

																							mMapValues.put( key, value );

																							// With three groups, the button turns on only after
																							// the third distinct key is stored; a click never
																							// turns it back off.
																							if ( mMapValues.size() == mListAdapter
																									.getGroupCount() ) {
																								mActionButtonV
																										.setEnabled( true );
																							}

																							// Mutates the header map in place, replacing the
																							// Select string set in prepareListData with the
																							// chosen text.
																							mListAdapter
																									.getGroup( groupPosition )
																									.put( "grp_value_key",
																											grpValue );
																							mListAdapter
																									.notifyDataSetChanged();

																							// Advances step by step: a pick in group 0 opens
																							// group 1, while a pick in the last group, 2, just
																							// collapses it.
																							int pos = groupPosition + 1;
																							if ( pos < mListAdapter
																									.getGroupCount() ) {
																								expandSection( pos );
																							}
																							else {
																								mExpandableListV
																										.collapseGroup( groupPosition );
																							}

																							// Returning true marks the click as consumed.
																							return true;
																						}
																					};

	/**
	 * position and count drive the progress bar in onCreateView; count must not be zero.
	 */
	public static Fragment newInstance(int position, int count) {
		Fragment f = new GardenInfoFragment();

		// Supply index input as an argument.
		Bundle args = new Bundle();
		args.putInt( "position", position );
		args.putInt( "count", count );
		f.setArguments( args );

		return f;
	}

	
	@Override
	public boolean blinkMoveNextStep() {

		Timber.i("BU MoveNextStep garden meta=%s", mMapValues ) ;
				
		// Copies the answers into the shared metadata map under the same resource-string keys
		// onActivityCreated reads, so returning to this step shows them prefilled. Always reports
		// that moving on may proceed.
		UpdateManager.getInstance().gardenMetaData.putAll(mMapValues);
		return true;
	}

	@SuppressLint("NewApi")
	@Override
	public void onActivityCreated( Bundle savedInstanceState ) {
		super.onActivityCreated( savedInstanceState );

		// mListDataHeader and mListDataChild are already filled by prepareListData in onCreate,
		// and mExpandableListV by onCreateView.
		mListAdapter = new MyExpandableListAdapter( getActivity(), mListDataHeader, mListDataChild );

		mExpandableListV.setAdapter( mListAdapter );

		// Expanding first group
		expandSection( mPreviousExpandedGroup );

		mExpandableListV.setOnChildClickListener( onChildClickListener );

		mExpandableListV.setOnGroupExpandListener( new ExpandableListView.OnGroupExpandListener() {

			@Override
			public void onGroupExpand( int groupPosition ) {
				// Keeps at most one group open: expanding a new group collapses the one recorded
				// before it.
				if ( mPreviousExpandedGroup != groupPosition ) {
					mExpandableListV.collapseGroup( mPreviousExpandedGroup );
				}
				mPreviousExpandedGroup = groupPosition;
			}
		} );

		mExpandableListV.setOnGroupCollapseListener( new ExpandableListView.OnGroupCollapseListener() {

			@Override
			public void onGroupCollapse( int groupPosition ) {
			}
		} );
		
		Resources res = getResources() ;
		
		// Reads values stored earlier, for example by blinkMoveNextStep; each is cast to String,
		// so the map must hold strings or nothing under these keys.
		String gardenType = (String) UpdateManager.getInstance().gardenMetaData.get( res.getString( R.string.garden_type ) ) ;
		String soilType = (String) UpdateManager.getInstance().gardenMetaData.get( res.getString( R.string.soil_type ) ) ;
		String gardenLocation = (String) UpdateManager.getInstance().gardenMetaData.get( res.getString( R.string.garden_location ) ) ;
		
		
		Map<String, String> grp = null ;
		
		// Group indexes 0, 1 and 2 follow the order in which prepareListData adds the headers; a
		// stored value matching no choice leaves the header text empty, yet the value still counts
		// toward enabling the button.
		if ( !TextUtils.isEmpty( gardenType ) ) {
			grp = mListAdapter.getGroup( 0 );
			grp.put( "grp_value_key", findChildGroupValue( 0, gardenType ) );
			
			mMapValues.put( res.getString( R.string.garden_type ), gardenType );
		}

		if ( !TextUtils.isEmpty( soilType ) ) {
			grp = mListAdapter.getGroup( 1 );
			grp.put( "grp_value_key", findChildGroupValue( 1, soilType ) );
			
			mMapValues.put( res.getString( R.string.soil_type ), soilType );
		}

		if ( !TextUtils.isEmpty( gardenLocation ) ) {
			grp = mListAdapter.getGroup( 2 );
			grp.put( "grp_value_key", findChildGroupValue( 2, gardenLocation ) );
			
			mMapValues.put( res.getString( R.string.garden_location ), gardenLocation );
		}
		// One refresh covers all header changes made above.
		mListAdapter.notifyDataSetChanged() ;

		// If all three answers were prefilled, the user may continue without touching the list.
		if ( mMapValues.size() == mListAdapter.getGroupCount() ) {
			mActionButtonV.setEnabled( true );
		}
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		Timber.d(" [onCreate] ") ;
		
		prepareListData();
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		View rootView = inflater.inflate( R.layout.fragment_garden_info, container, false );

		mExpandableListV = (ExpandableListView) rootView.findViewById( R.id.lvExp );
		mExpandableListV.setDividerHeight( 2 );
		mExpandableListV.setGroupIndicator( null );
		mExpandableListV.setClickable( true );

		mActionButtonV = (Button) rootView.findViewById( R.id.actionButV );
		mActionButtonV.setText( R.string.CONTINUE );
		// Index 2 of getCompoundDrawables is the right-hand drawable from the layout; it is
		// swapped for the result of Util.makeSelectorFromDrawable, with left, top and bottom set
		// to null.
		mActionButtonV.setCompoundDrawablesWithIntrinsicBounds( null, null,
				Util.makeSelectorFromDrawable( getResources(), mActionButtonV.getCompoundDrawables()[2] ), null );

		// Stays disabled until every group has an answer.
		mActionButtonV.setEnabled( false );

		// Hide close button
		rootView.findViewById( R.id.closeButV ).setVisibility( View.INVISIBLE );

		Bundle args = getArguments();
		ProgressBar progressBarV = (ProgressBar) rootView.findViewById( R.id.progressBarV );

		// Shows this step's place in the flow as a percentage: position 1 of 4 gives (1 + 1) * 100
		// / 4 = 50; integer division drops any remainder, and a count of 0 throws
		// ArithmeticException.
		progressBarV.setProgress( ( args.getInt( "position" ) + 1 ) * 100 / args.getInt( "count" ) );

		/*
		 * Set fonts
		 */
		Button backButV = (Button) rootView.findViewById( R.id.backButV );
		backButV.setTypeface( EdynApp.getInstance().getTypeFaceProximaNovaCondRegular() );
		
		TextView titleV = (TextView) rootView.findViewById( R.id.titleV );
		titleV.setTypeface( EdynApp.getInstance().getTypeFaceProximaNovaLight() );

		TextView subTitleV = (TextView) rootView.findViewById( R.id.subTitleV );
		subTitleV.setTypeface( EdynApp.getInstance().getTypeFaceProximaNovaCondRegular() );

		mActionButtonV.setTypeface( EdynApp.getInstance().getTypeFaceProximaNovaCondRegular() );

		return rootView;
	}

	/**
	 * Returns the header text of the choice in the given group whose stored value equals value, or
	 * an empty string when none matches.
	 */
	private String findChildGroupValue( int groupePostion, String value ) {
		ExpandableHeaderMap group = new ExpandableHeaderMap( 1 );
		// The lookup key carries only the id, so it finds the stored list only if
		// ExpandableHeaderMap's equality and hash depend on the id alone, which also lets the
		// header maps be mutated after insertion.
		group.put( "id", "" + groupePostion );

		List<Map<String, String>> childrenValues = mListDataChild.get( group );
		int childrenCount = childrenValues.size();

		String childGrpValue = "";

		for ( int position = 0; position < childrenCount; position++ ) {
			Map<String, String> childValue = childrenValues.get( position );
			// Every child built in prepareListData has a value entry, so this equals call has a
			// non-null receiver.
			if ( childValue.get( CHILD_VALUE_KEY ).equals( value ) ) {
				childGrpValue = childValue.get( CHILD_GRP_VALUE );

				break;

			}

		}

		return childGrpValue;
	}

	@SuppressLint("NewApi")
	private void expandSection( int pos ) {
		// The second argument animates the expansion.
		mExpandableListV.expandGroup( pos, true );
	}

	/*
	 * Preparing the list data
	 */
	private void prepareListData() {
		Resources res = getResources();

		// Rebuilt each time onCreate runs; header i holds id i, which findChildGroupValue relies
		// on.
		mListDataHeader = new ArrayList<Map<String, String>>();
		mListDataChild = new HashMap<Map<String, String>, List<Map<String, String>>>();

		// First element
		Map<String, String> group = new ExpandableHeaderMap( 2 );
		group.put( "id", "0" );
		group.put( "grp_lbl_key", res.getString( R.string.what_kind_of_garden ) );
		// Each header starts with the Select string as its value until a choice replaces it.
		group.put( "grp_value_key", res.getString( R.string.SELECT ) );

		mListDataHeader.add( group );

		// Adding child data
		List<Map<String, String>> children = new ArrayList<Map<String, String>>();

		Map<String, String> child = new HashMap<String, String>();
		child.put( CHILD_LABEL_KEY, res.getString( R.string.in_ground ) );
		child.put( CHILD_KEY_KEY, res.getString( R.string.garden_type ) );
		child.put( CHILD_VALUE_KEY, res.getString( R.string.ground ) );
		child.put( CHILD_GRP_VALUE, res.getString( R.string.in_ground ) ); // Value for group

		children.add( child );

		child = new HashMap<String, String>();
		child.put( CHILD_LABEL_KEY, res.getString( R.string.Container ) );
		child.put( CHILD_KEY_KEY, res.getString( R.string.garden_type ) );
		child.put( CHILD_VALUE_KEY, res.getString( R.string.container ) );
		child.put( CHILD_GRP_VALUE, res.getString( R.string.Container ) ); // Value for group

		children.add( child );

		child = new HashMap<String, String>();
		child.put( CHILD_LABEL_KEY, res.getString( R.string.Other ) );
		child.put( CHILD_KEY_KEY, res.getString( R.string.garden_type ) );
		child.put( CHILD_VALUE_KEY, res.getString( R.string.other ) );
		child.put( CHILD_GRP_VALUE, res.getString( R.string.Other ) ); // Value for group

		children.add( child );

		// Children are keyed by the header map object itself, the same map that is later mutated
		// in place.
		mListDataChild.put( mListDataHeader.get( 0 ), children );// Header, Child data

		// Second element
		group = new ExpandableHeaderMap( 2 );
		group.put( "id", "1" );
		group.put( "grp_lbl_key", res.getString( R.string.what_kind_of_soil ) );
		group.put( "grp_value_key", res.getString( R.string.SELECT ) );

		mListDataHeader.add( group );

		// Adding child data
		children = new ArrayList<Map<String, String>>();

		child = new HashMap<String, String>();
		child.put( CHILD_LABEL_KEY, res.getString( R.string.Native ) );
		child.put( CHILD_KEY_KEY, res.getString( R.string.soil_type ) );
		child.put( CHILD_VALUE_KEY, res.getString( R.string.native_ ) );
		child.put( CHILD_GRP_VALUE, res.getString( R.string.Native ) ); // Value for group

		children.add( child );

		child = new HashMap<String, String>();
		child.put( CHILD_LABEL_KEY, res.getString( R.string.Amended ) );
		child.put( CHILD_KEY_KEY, res.getString( R.string.soil_type ) );
		child.put( CHILD_VALUE_KEY, res.getString( R.string.amended ) );
		child.put( CHILD_GRP_VALUE, res.getString( R.string.Amended ) ); // Value for group

		children.add( child );

		child = new HashMap<String, String>();
		child.put( CHILD_LABEL_KEY, res.getString( R.string.Potting ) );
		child.put( CHILD_KEY_KEY, res.getString( R.string.soil_type ) );
		child.put( CHILD_VALUE_KEY, res.getString( R.string.potting ) );
		child.put( CHILD_GRP_VALUE, res.getString( R.string.Potting ) ); // Value for group

		children.add( child );

		mListDataChild.put( mListDataHeader.get( 1 ), children );// Header, Child data

		// Third element
		group = new ExpandableHeaderMap( 2 );
		group.put( "id", "2" );
		group.put( "grp_lbl_key", res.getString( R.string.where_is_your_garden ) );
		group.put( "grp_value_key", res.getString( R.string.SELECT ) );

		mListDataHeader.add( group );

		// Adding child data
		children = new ArrayList<Map<String, String>>();

		child = new HashMap<String, String>();
		child.put( CHILD_LABEL_KEY, res.getString( R.string.Indoors ) );
		child.put( CHILD_KEY_KEY, res.getString( R.string.garden_location ) );
		child.put( CHILD_VALUE_KEY, res.getString( R.string.indoors ) );
		child.put( CHILD_GRP_VALUE, res.getString( R.string.Indoors ) ); // Value for group

		children.add( child );

		child = new HashMap<String, String>();
		child.put( CHILD_LABEL_KEY, res.getString( R.string.greenhouse_hoophouse ) );
		child.put( CHILD_KEY_KEY, res.getString( R.string.garden_location ) );
		child.put( CHILD_VALUE_KEY, res.getString( R.string.green_hoop ) );
		// Here the header text differs from the row label: the row uses the greenhouse_hoophouse
		// string but the header gets the shorter Greenhouse string.
		child.put( CHILD_GRP_VALUE, res.getString( R.string.Greenhouse ) ); // Value for group

		children.add( child );

		child = new HashMap<String, String>();
		child.put( CHILD_LABEL_KEY, res.getString( R.string.Outdoors ) );
		child.put( CHILD_KEY_KEY, res.getString( R.string.garden_location ) );
		child.put( CHILD_VALUE_KEY, res.getString( R.string.outdoors ) );
		child.put( CHILD_GRP_VALUE, res.getString( R.string.Outdoors ) ); // Value for group

		children.add( child );

		mListDataChild.put( mListDataHeader.get( 2 ), children );// Header, Child data
	}

}
