/*
 * Shows one valve's upcoming or past waterings, chosen by the type given to newInstance: the first
 * watering goes to a header view and the rest go to a list. Data loads on a background thread
 * whenever the fragment resumes, and again when an EventBus notification reports that this valve's
 * upcoming waterings were synced. A settings-synced notification reloads the valve settings, which
 * decide whether the list and the host's right button show. onCreate loads id, settings and
 * timezone; onCreateView sets type and adapter; onActivityCreated makes the dialog and edit
 * toggle; only then does onResume load data.
 */
package com.normefen.apps.edyn.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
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
import com.normefen.apps.edyn.activities.EdynBaseActivity;
import com.normefen.apps.edyn.adapters.ScheduledEventsAdapter;
import com.normefen.apps.edyn.common.Util;
import com.normefen.apps.edyn.models.NotificationName;
import com.normefen.apps.edyn.models.UpcomingWatering;
import com.normefen.apps.edyn.models.UpcomingWatering.WateringEventType;
import com.normefen.apps.edyn.models.ValveSetting;
import com.normefen.apps.edyn.views.WateringView;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.TimeZone;

public class WateringsListFragment extends Fragment {

    public static final String WATERING_EVENT_TYPE = "wateringEventType";

    private WateringView mWateringView;
    private ListView mEventsListV;
    private ScheduledEventsAdapter mAdapter;
    private ProgressDialog mProgressDialog;
    private String mValveId;
    private TimeZone mTimezone;
    
    private ValveSetting valveSetting;
    
    private UpcomingWatering.WateringEventType mWateringEventType;

    /**
     * Device id and event type travel in the arguments, so they survive the fragment being
     * recreated.
     */
    public static Fragment newInstance(String deviceId, UpcomingWatering.WateringEventType wateringEventType) {
        Fragment fragment = new WateringsListFragment();
        Bundle args = new Bundle();
        args.putString("deviceId", deviceId);
        args.putSerializable(WATERING_EVENT_TYPE, wateringEventType);
        fragment.setArguments(args);

        return fragment;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mValveId = getArguments().getString("deviceId");
		
		// Loading settings here gives valveSetting a non-null value before any list load can read
		// it.
		refreshValveSettings();

		String tz = EdynApp.getInstance().getCurrentGarden().getTimezone();
		mTimezone = Util.getTimezone(tz);
	}
	
	@Override
    public void onResume() {
        super.onResume();
        // Registration lasts only from onResume to onPause, so notifications are handled only
        // while the fragment is resumed.
        EventBus.getDefault().register(this);
        
        retrieveUpcomingWaterings();
    }
	
	/**
	 * EventBus calls this for each posted NotificationName. Only messages that carry this valve's
	 * id are acted on.
	 */
	public void onEvent(NotificationName name) {
        if(name.getName() == NotificationName.Name.kNotificationValveSettingSynced && mValveId.equals(name.getMessage()))
        	onSettingsChanged();
        if(name.getName() == NotificationName.Name.kNotificationUpComingEventManagerSynced && mValveId.equals(name.getMessage()))
        	retrieveUpcomingWaterings();
    }
	
	private void onSettingsChanged(){
		//update valveSettings
		refreshValveSettings();
	}
	
	private void refreshValveSettings() {
		valveSetting = ValveSetting.getValveSetting(getActivity(), mValveId);
        // With no stored setting, a default is built with the valve, rain skip and smart
        // availability turned on, so the valve counts as enabled.
        if(valveSetting == null){
        	valveSetting = new ValveSetting();
        	valveSetting.setDeviceId(mValveId);
        	valveSetting.setValveEnabled(true);
        	valveSetting.setRainSkipEnabled(true);
        	valveSetting.setSmartAvailable(true);
        }
	}

	/**
	 * The dialog was created in onActivityCreated, which runs before onResume, so it exists by the
	 * first call.
	 */
	private void retrieveUpcomingWaterings() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mProgressDialog.show();
			}
		});
		
		new AsyncTask<Void, Void, List<UpcomingWatering>>() {
			@Override
			protected List<UpcomingWatering> doInBackground(Void... params) {
				// The last argument is true for every type except past.
				return UpcomingWatering.getAllUpcomingWaterings(EdynApp.getInstance(), mValveId, mWateringEventType, mWateringEventType != WateringEventType.kWateringTypePast);
			}

			@Override
			protected void onPostExecute(
					List<UpcomingWatering> result) {
				super.onPostExecute(result);
				// The screen may have been left while loading.
				if (getActivity() == null) {
					return;
				}
                mProgressDialog.hide();
                // The right button is decided from the full list, header item included, because
                // that item is removed only after this call.
                updateRightButtonVisibility(result);
                UpcomingWatering headerWatering = null;
                // An empty result passes null to the header view and leaves the list empty.
                if(!result.isEmpty())
                	headerWatering = result.remove(0);
                updateHeaderWatering(headerWatering);
                
                mAdapter.setData(result);
                toggleTableViewVisibility();
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void updateHeaderWatering(UpcomingWatering event) {
		mWateringView.setWateringEvent(event, mTimezone);
	}

	/**
	 * INVISIBLE hides the list but keeps its space in the layout. A disabled valve hides the list
	 * even when it has items.
	 */
	private void toggleTableViewVisibility() {
		if(!valveSetting.isValveEnabled()){
			mEventsListV.setVisibility(View.INVISIBLE);
		} else if(mAdapter.isEmpty()){
			mEventsListV.setVisibility(View.INVISIBLE);
		} else {
			mEventsListV.setVisibility(View.VISIBLE);
		}
	}

	@Override
    public void onPause() {
        super.onPause();
        
        EventBus.getDefault().unregister(this);
    }
	
	@Override
    public void onDestroy() {
		// The dialog is dismissed so it does not outlive the fragment.
		mProgressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_upcoming_watering, container, false);

        mWateringView = (WateringView) rootView.findViewById(R.id.watering_info);
        mWateringView.hideActionBut();
        mWateringView.setMarginLeft(Util.applyDimension(15, getResources()));

        TextView wateringsHeader = (TextView) rootView.findViewById(R.id.waterings_header);
        wateringsHeader.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaRegular());

        // The type is read here, before onResume starts the first load that uses it. A type other
        // than upcoming or past leaves the labels unchanged.
        mWateringEventType = (WateringEventType) getArguments().getSerializable(WATERING_EVENT_TYPE);
        if(mWateringEventType == WateringEventType.kWateringTypeUpcoming){
        	mWateringView.setTitleLbl(getString(R.string.next_watering));
        	wateringsHeader.setText(getString(R.string.upcoming_waterings));
        } else if(mWateringEventType == WateringEventType.kWateringTypePast){
        	mWateringView.setTitleLbl(getString(R.string.last_watering));
        	wateringsHeader.setText(getString(R.string.past_waterings));
        }

        mEventsListV = (ListView) rootView.findViewById(R.id.eventsListV);

        mAdapter = new ScheduledEventsAdapter();
		mAdapter.setTimezone(mTimezone);
        mEventsListV.setAdapter(mAdapter);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        EdynBaseActivity activity = (EdynBaseActivity) getActivity();
        // A view made anew replaces the dialog of the one before.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = ProgressDialog.show(activity, "", "Loading");
        mProgressDialog.setCanceledOnTouchOutside(true);

        // The host must be an EdynBaseActivity, whose right button toggles edit mode. The label
        // shows the next action: leaving edit mode shows Edit, and entering it shows Done. The
        // header view gets the negated mode before the adapter flips, so both end in the same new
        // mode; flipping the adapter first would leave them opposite.
        activity.mRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button but = (Button) v;
                if (mAdapter.isInEditMode()) {
                    but.setText("Edit");
                } else{
                	but.setText("Done");
                }
                mWateringView.setInEditMode(!mAdapter.isInEditMode());
                mWateringView.updateUI();
                mAdapter.setEditMode(!mAdapter.isInEditMode());
            }
        });
        
    }
    
    /**
     * With smart enabled, the button shows only when at least one one-off watering exists.
     * Otherwise it always shows, and past lists then hide it again.
     */
    private void updateRightButtonVisibility(List<UpcomingWatering> result) {
    	boolean exist = false;
    	for(UpcomingWatering event: result){
    		if(event.isOneOff()){
    			exist = true;
    			break;
    		}
    	}
		EdynBaseActivity activity = (EdynBaseActivity) getActivity();
		if(valveSetting.isSmartEnabled()){
			if(exist){
				activity.mRightButton.setVisibility(View.VISIBLE);
			} else {
				activity.mRightButton.setVisibility(View.INVISIBLE);
			}
		} else
			activity.mRightButton.setVisibility(View.VISIBLE);

		//past waterings are never editable, so the button stays hidden
		if(mWateringEventType == WateringEventType.kWateringTypePast)
			activity.mRightButton.setVisibility(View.INVISIBLE);
	}
}
