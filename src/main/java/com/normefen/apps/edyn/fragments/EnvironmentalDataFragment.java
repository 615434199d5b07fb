/*
 * Shows environmental readings for the default garden in a list, with a label giving when the
 * newest reading was taken. The adapter is built in onCreateView, and any EventBus notification
 * received while the fragment is started redraws the label and refreshes the list.
 */
package com.normefen.apps.edyn.fragments;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.adapters.EnvironmentalDataAdapter;
import com.normefen.apps.edyn.common.Log;
import com.normefen.apps.edyn.models.Garden;
import com.normefen.apps.edyn.models.GardenStatusItem;
import com.normefen.apps.edyn.models.NotificationName;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EnvironmentalDataFragment extends ListFragment {
	private static final String			TAG	= EnvironmentalDataFragment.class.getSimpleName() + " [EDYN] ";
	private EnvironmentalDataAdapter	mAdapter;
	private TextView					mUpdatedOnLabelTextView;

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		Log.d( TAG, " [onCreateView] " );

		View rootView = inflater.inflate( R.layout.fragment_environmental_data, container, false );

		mUpdatedOnLabelTextView = (TextView) rootView.findViewById( R.id.updatedOnLabelV );

		mAdapter = new EnvironmentalDataAdapter();

		setListAdapter( mAdapter );

		// Called directly with null to fill the label once at creation; onEvent ignores its
		// argument.
		onEvent( null );

		/*
		 * Set fonts
		 */
		TextView updatedLabelV = (TextView)rootView.findViewById( R.id.updatedLabelV );
		
		updatedLabelV.setTypeface( EdynApp.getInstance().getTypeFaceProximaNovaCondRegular() );
		mUpdatedOnLabelTextView.setTypeface( EdynApp.getInstance().getTypeFaceProximaNovaCondRegular() );		
						
		return rootView;
	}

	/**
	 * Every notification type is handled alike, so any event posted to the default bus refreshes
	 * the screen.
	 */
	@SuppressWarnings( "unused" )
	public void onEvent( NotificationName aNotificationName ) {

		updateUI();

		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onStart() {
		super.onStart();
		EventBus.getDefault().register( this );
	}

	@Override
	public void onStop() {
		EventBus.getDefault().unregister( this );
		super.onStop();
	}

	private boolean isSameDayAs( Date d1, Date d2 ) {
		return false;
	}

	private String lastUpdatedOn() {
		Garden garden = Garden.getDefaultGarden( getActivity() );

		long maxDateLong = 0 ;
		
		for ( GardenStatusItem item : garden.getStatus() ) {
			// Keeps the largest status timestamp in milliseconds; with no status items it stays 0,
			// which formats as the start of the epoch in local time.
			maxDateLong =  Math.max(maxDateLong, item.getDate() ) ;
		}
		
		Date maxDate = longToDate( maxDateLong ) ;

		String formatedDate ;
		
		// Chooses a time-only label prefixed by Today when isSameDayAs reports true, and otherwise
		// the weekday plus time, such as Tuesday, 3:05 PM.
		if ( isSameDayAs( maxDate,  new Date()) ) {
			String prefix = "Today at %s" ;
			
			formatedDate = String.format( prefix, (new SimpleDateFormat( "h:mm a" )).format( maxDate ) );			
		}
		else {
			formatedDate = (new SimpleDateFormat( "EEEE, h:mm a" )).format( maxDate );			

		}

		return formatedDate;

	}

	private Date longToDate( long longDate ) {
		return new Date( longDate );
	}

	private void updateUI() {
		mUpdatedOnLabelTextView.setText( lastUpdatedOn() );
	}

}
