/*
 * Lists every garden in a clickable list and opens a detail screen for the one tapped. Once the
 * host activity exists, an adapter is attached and the gardens are loaded on a background thread,
 * then handed to the adapter on the UI thread, which also shows or hides the footer. While the
 * fragment is started it listens on the default EventBus, and a failed sensor removal triggers the
 * same reload. A tap swaps the shared fragment container over to DeviceInfoFragment.
 */
package com.normefen.apps.edyn.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.adapters.DeviceProfilesAdapter;
import com.normefen.apps.edyn.common.Log;
import com.normefen.apps.edyn.models.Garden;
import com.normefen.apps.edyn.models.NotificationName;

import de.greenrobot.event.EventBus;

import java.util.List;

public class DeviceProfilesFragment extends ListFragment {
	private static final String	TAG	= DeviceProfilesFragment.class.getSimpleName() + " [EDYN] ";
	private DeviceProfilesAdapter	mAdapter;
	private View				mListVFooter;

	public DeviceProfilesFragment() {

	}

	/**
	 * Create a new instance of DeviceProfilesFragment with empty arguments.
	 */
	public static Fragment newInstance() {
		Fragment f = new DeviceProfilesFragment();

		Bundle args = new Bundle();
		f.setArguments(args);

		return f;
	}

	/**
	 * Display the record with the specified id on the screen.
	 */
	public static void showDeviceInfoFragment( Activity activity, String gid, String gardenName, int remainingGardens,
			boolean addToBackStack ) {
		Fragment deviceInfoFragment = DeviceInfoFragment.newInstance( gid, gardenName, remainingGardens );

		// Execute a transaction, replacing any existing fragment
		// with this one inside the frame.
		FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
		// Replaces whatever sits in the fragmentBloc container, with no tag; when addToBackStack
		// is true the back button restores the previous fragment, under an empty back-stack name.
		ft.replace( R.id.fragmentBloc, deviceInfoFragment, null );

		if ( addToBackStack )
			ft.addToBackStack( "" );
		ft.commit();
	}

	@Override
	public void onActivityCreated( Bundle savedInstanceState ) {
		super.onActivityCreated( savedInstanceState );

		// The adapter must exist before retrieveGardens runs, since its onPostExecute writes into
		// mAdapter.
		mAdapter = new DeviceProfilesAdapter();
		setListAdapter( mAdapter );

		retrieveGardens();
	}

	@Override
	public Animator onCreateAnimator( final int transit, final boolean enter, final int nextAnim ) {
		return super.onCreateAnimator( transit, enter, nextAnim );
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

		View rootView = inflater.inflate( R.layout.fragment_device_profiles, container, false );

		// Cached because the background load toggles the footer later; onCreateView runs before
		// onActivityCreated, so this is set by the time retrieveGardens is first called.
		mListVFooter = rootView.findViewById( R.id.listVFooter );

		TextView headerTitleV = (TextView) rootView.findViewById( R.id.headerTitleV );
		headerTitleV.setText( getResources().getString( R.string.device_profiles ) );

		Drawable addDrawable = getResources().getDrawable( R.drawable.plus );

		addDrawable.setBounds( 0, 0, (int) ( (float) addDrawable.getIntrinsicWidth() / 2f ), (int) ( (float) addDrawable
				.getIntrinsicHeight() / 2f ) );

		/*
		 * Set fonts
		 */
		headerTitleV.setTypeface( EdynApp.getInstance().getTypeFaceProximaNovaBold() );

		Button backButV = (Button) rootView.findViewById( R.id.backButV );
		backButV.setTypeface( EdynApp.getInstance().getTypeFaceProximaNovaCondRegular() );

		return rootView;
	}

	@SuppressWarnings( "unused" )
	public void onEvent( final NotificationName aNotificationName ) {
		Log.d( TAG, " [onEvent] " + aNotificationName );
		// Only a failed sensor removal reloads the list; every other notification is just logged.
		if ( aNotificationName.getName() == NotificationName.Name.kNotificationSensorRemovalFailed ) {
			retrieveGardens();
		}
	}

	@Override
	public void onListItemClick( ListView l, View v, int position, long id ) {
		Garden g = mAdapter.getItem( position );

		// The adapter's current count is passed as the remaining-gardens figure, so with three
		// gardens listed the info screen receives 3, and the transaction goes on the back stack.
		showDeviceInfoFragment( getActivity(), g.getGid(), g.getName(), mAdapter.getCount(), true );
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registering in onStart and unregistering in onStop keeps events from arriving while the
		// fragment is stopped.
		EventBus.getDefault().register( this );
	}

	@Override
	public void onStop() {
		EventBus.getDefault().unregister( this );
		super.onStop();
	}

	private void retrieveGardens() {
		AsyncTask<Void, Void, List<Garden>> task = new AsyncTask<Void, Void, List<Garden>>() {
			@Override
			protected List<Garden> doInBackground( Void... params ) {
				// Runs on a pool thread; the returned list reaches onPostExecute on the UI thread.
				return Garden.getAllGardens( EdynApp.getInstance() );
			}

			@Override
			protected void onPostExecute( List<Garden> result ) {
				super.onPostExecute( result );

				mAdapter.setData( result );

				// INVISIBLE rather than GONE, so an empty list hides the footer but keeps its
				// layout space.
				mListVFooter.setVisibility( mAdapter.isEmpty() ? View.INVISIBLE : View.VISIBLE );
			}
		};

		// The thread-pool executor lets this load run alongside other AsyncTasks instead of
		// queueing behind them on the serial default executor.
		task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
	}

}
