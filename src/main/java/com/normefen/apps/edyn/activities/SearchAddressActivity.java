/*
 * Lets the user choose a location for the device whose id arrives in the launching intent, then
 * sends it to the server with a PUT and returns. The list has up to three parts, in this order.
 * First comes a current-location row at index 0, added once the reported location is reverse
 * geocoded. Next is a MY GARDENS section built from the stored coordinates of devices. Last is a
 * SEARCH RESULT header followed by geocoded matches for the typed text. Geocoding runs in
 * AsyncTasks whose results are applied on the main thread, where userLocationUpdated and
 * mMyGardensHidden give the index at which each part is inserted or removed.
 */
package com.normefen.apps.edyn.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.adapters.SearchAddressAdapter;
import com.normefen.apps.edyn.common.EdynGeolocation;
import com.normefen.apps.edyn.common.EdynRestClient;
import com.normefen.apps.edyn.common.OnLocationRequestCompleteListener;
import com.normefen.apps.edyn.common.Util;
import com.normefen.apps.edyn.models.Device;
import com.normefen.apps.edyn.models.Garden;
import com.normefen.apps.edyn.models.GardenDevice;
import com.normefen.apps.edyn.views.ClearableEditText;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Implements the location listener so that EdynGeolocation can hand back the position requested in
 * onCreate.
 */
public class SearchAddressActivity extends Activity implements OnLocationRequestCompleteListener {

    /**
     * Caps the number of garden addresses, not list rows: the MY GARDENS header adds one more row.
     */
    public static final int MY_GARDENS_SIZE_MAX = 4;
    public static final int SEARCH_DELAY_MILLIS = 250; // The number of milliseconds to wait after the user stops typing before searching for matching addresses
    private ClearableEditText addressEditV;
    private String mDeviceId;

    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private SearchAddressAdapter mAdapter;
    private Geocoder mGeocoder;
    /**
     * True once the current-location row sits at index 0; every index calculation adds 1 for it.
     */
    private boolean userLocationUpdated;
    /**
     * Holds the MY GARDENS header plus one row per garden, so its size is the garden count plus
     * one.
     */
    private List<SearchAddressAdapter.Item> myGardenItems = new ArrayList<>();
    /**
     * Mirrors the result rows currently in the adapter, so they can be removed as a group before
     * new ones go in.
     */
    private List<SearchAddressAdapter.Item> searchResultItems = new ArrayList<>();
    private String mSearchQuery;
    /**
     * Starts true because the adapter begins with only the SEARCH RESULT header and no garden
     * rows.
     */
    private boolean mMyGardensHidden = true;
    /**
     * Debounce task: it reads mSearchQuery when it runs, so it searches for the latest text, not
     * the text at posting time.
     */
    private Runnable mFilterTask = new Runnable() {
        @Override
        public void run() {
            geocodeName(mSearchQuery);
        }
    };
    private Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_address);

        mDeviceId = getIntent().getStringExtra("deviceId");
        addressEditV = (ClearableEditText) findViewById(R.id.addressEditV);
        addressEditV.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaRegular());
        addressEditV.setListener(new ClearableEditText.Listener() {
            @Override
            public void didClearText() {
                // Result rows begin just after the SEARCH RESULT header. With the location row and
                // three visible gardens (four garden rows), from is 4 + 1 + 1 = 6.
                int from = (mMyGardensHidden ? 0 : myGardenItems.size()) +
                        (userLocationUpdated ? 1 : 0) + 1;
                int to = searchResultItems.size();
                // Result rows are removed before the list is cleared, because to must still hold
                // their count for the notification.
                mAdapter.getData().removeAll(searchResultItems);
                mAdapter.notifyItemRangeRemoved(from, to);
                searchResultItems.clear();
                // Puts the garden section back, if it was hidden, now that no results are shown.
                addMyGardens();
            }
        });
        Button cancelButV = (Button) findViewById(R.id.cancelButV);
        cancelButV.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaRegular());
        IconicsDrawable crossedIcon = new IconicsDrawable(this)
                .icon(FontAwesome.Icon.faw_times_circle).color(Color.WHITE).alpha(127).sizeDp(15);
        IconicsDrawable drawableStart = new IconicsDrawable(this)
                .icon(FontAwesome.Icon.faw_map_marker).color(Color.WHITE).alpha(127).sizeDp(15);
        addressEditV.setCompoundDrawablesWithIntrinsicBounds(drawableStart, null, crossedIcon, null);

        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new SearchAddressAdapter();
        // The only initial row; the location and garden sections are later inserted ahead of it.
        mAdapter.addItem(new SearchAddressAdapter.Item(SearchAddressAdapter.Item.VIEW_TYPE_SECTION, "SEARCH RESULT"));
        mRecyclerView.setAdapter(mAdapter);
        mGeocoder = new Geocoder(this, Locale.getDefault());
        // The garden lookup and the location request run independently, and either may finish
        // first. Each insertion reads the flags at that moment to place its rows.
        asyncGetGardensAddresses();
        EdynGeolocation.getInstance().requestingLocationWithCompletionHander(this, this);

        addressEditV.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                // Any pending search is cancelled on every edit, so a search only runs after
                // SEARCH_DELAY_MILLIS without typing. Empty text cancels it and posts nothing.
                mHandler.removeCallbacks(mFilterTask);
                if (!TextUtils.isEmpty(s)) {
                    mSearchQuery = s.toString();
                    Timber.d("afterTextChanged called SearchQuery is %s", mSearchQuery);
                    mHandler.postDelayed(mFilterTask, SEARCH_DELAY_MILLIS);
                }
            }
        });
    }

    /**
     * Hides the keyboard first so it doesn't stay open over the previous screen.
     */
    public void handleCancel(View v) {
        Util.hideKeyboard(addressEditV);
        onBackPressed();
    }

    /**
     * Geocodes the typed text into at most 10 matches off the main thread. If the geocoder is
     * missing or throws, the result is null and the current results stay as they are. Matches for
     * text no longer in the field are dropped.
     */
    private void geocodeName(final String name) {
        // Runs on the thread pool, so a search doesn't wait behind the serial-executor reverse
        // geocoding of the current location.
        new AsyncTask<Void, Void, List<Address>>() {
            @Override
            protected List<Address> doInBackground(Void... params) {
                List<Address> address = null;
                try {
                    if (Geocoder.isPresent()) {
                        address = mGeocoder.getFromLocationName(name, 10);
                    }
                } catch (IOException e) {
                    Timber.e(e, "");
                }
                return address;
            }

            @Override
            protected void onPostExecute(List<Address> address) {
                super.onPostExecute(address);
                Timber.d("geocodeName.onPostExecute %s", address);
                if (address == null || address.isEmpty()) {
                    Timber.e("Failed to geocode user location for %s", name);
                } else if (name.equals(addressEditV.getText().toString())) {
                    // The old results are dropped with a full refresh; prevFrom is only logged.
                    int prevFrom = searchResultItems.size();
                    mAdapter.getData().removeAll(searchResultItems);
                    mAdapter.notifyDataSetChanged();
                    Timber.d("prevFrom=%d -- mAdapter size=%d ---- Result size=%d", prevFrom, mAdapter.getData().size(),address.size());
                    searchResultItems.clear();
                    // construct SearchAddress items
                    for (Address ad: address) {
                        SearchAddressAdapter.Item item = new SearchAddressAdapter.Item(SearchAddressAdapter.Item.VIEW_TYPE_RESULT,
                                formattedAddress(ad), formattedLocality(ad, false),
                                ad.getLatitude(), ad.getLongitude());
                        searchResultItems.add(item);
                    }
                    // Remove myGardenItems if not already removed
                    removeMyGardensSectionIfNeeded();
                    // addAllItems to mAdapter and notify
                    int from = (mMyGardensHidden ? 0 : myGardenItems.size() )+ (userLocationUpdated ? 1 : 0) + 1;
                    mAdapter.addAllItems(from, searchResultItems);
                    int to = searchResultItems.size();
                    Timber.d("from=%d -- to=%d", from, to);
                    // The second argument is a count, not an end index.
                    mAdapter.notifyItemRangeInserted(from, to);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Garden rows start right after the location row, if there is one. The count removed includes
     * the MY GARDENS header.
     */
    private void removeMyGardensSectionIfNeeded() {
        if (!mMyGardensHidden) {
            mAdapter.getData().removeAll(myGardenItems);
            mAdapter.notifyItemRangeRemoved(userLocationUpdated ? 1 : 0, myGardenItems.size());
            mMyGardensHidden = true;
        }
    }

    /**
     * Up to two matches are requested, but only the first is used. With no geocoder, an empty
     * result or an IOException, the row is never added.
     */
    void reverseGeocodeCurrentLocation(final Location location) {
        AsyncTask<Void, Void, Address> reverseGeocodeTask = new AsyncTask<Void, Void, Address>() {
            @Override
            protected Address doInBackground(Void... params) {
                Address address = null;
                try {
                    if (Geocoder.isPresent()) {
                        List<Address> result = mGeocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 2);
                        if (result == null || result.isEmpty()) {
                            Timber.e("Failed to geocode user location %s", location);
                        } else {
                            address = result.get(0);
                        }
                    }
                } catch (IOException e) {
                    Timber.e(e, "");
                }
                return address;
            }

            @Override
            protected void onPostExecute(Address address) {
                super.onPostExecute(address);
                if (address != null) {
                    // Set with the row, on the main thread: the index calculations for the other
                    // sections read it.
                    userLocationUpdated = true;
                    // Inserted at 0, so every row already shown moves down by one, which matches
                    // the +1 the index calculations add.
                    mAdapter.addItem(new SearchAddressAdapter.Item(SearchAddressAdapter.Item.VIEW_TYPE_CURRENT_LOCATION, "Your current location",
                            formattedLocality(address, true), location.getLatitude(), location.getLongitude()), 0);
                    mAdapter.notifyItemInserted(0);
                }
            }
        };
        // Unlike the other two tasks, this one uses the default serial executor.
        reverseGeocodeTask.execute();
    }

    @Override
    public void OnLocationRequestComplete(Location location) {
        reverseGeocodeCurrentLocation(location);
    }

    /**
     * Keeps only the non-empty address lines and returns the first one, or an empty string if
     * there are none.
     */
    private String formattedAddress(final Address address) {
        Timber.d("formattedAddress %s", address);
        String addressStr = "";
        List<String> lines = new ArrayList<>();
        for (int i=0; i <= address.getMaxAddressLineIndex(); i++) {
            String line = address.getAddressLine(i);
            if (!TextUtils.isEmpty(line)) {
                lines.add(line);
            }
        }
        if (!lines.isEmpty()) {
            addressStr = lines.get(0);
        }
        return addressStr;
    }

    /**
     * For non-empty lines A, B, C, a result row gets "B, C" and the current location gets "A, B,
     * C". With fewer than two non-empty lines, the result is an empty string even for the current
     * location.
     */
    private String formattedLocality(final Address address, boolean isCurrentLocation) {
        Timber.d("formattedLocality %s", address);
        String localyStr = "";
        List<String> lines = new ArrayList<>();
        for (int i=0; i <= address.getMaxAddressLineIndex(); i++) {
            String line = address.getAddressLine(i);
            if (!TextUtils.isEmpty(line)) {
                lines.add(line);
            }
        }
        if (lines.size() >= 2) {
            List<String> locality = lines.subList(isCurrentLocation ? 0 : 1, lines.size());
            localyStr = TextUtils.join(", ", locality);
        }
        return localyStr;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the location-settings request is forwarded; other request codes are ignored here.
        if (requestCode == EdynGeolocation.LOCATION_SETTINGS_REQUEST_CODE) {
            EdynGeolocation.getInstance().handleActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every permission result is passed on, so EdynGeolocation can continue the location
        // request it started.
        EdynGeolocation.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    public void saveLocation(final double latitude, final double longitude) {
        Util.hideKeyboard(addressEditV);
        // Touching outside closes the dialog without cancelling the request, whose handlers still
        // run.
        final ProgressDialog dialog = ProgressDialog.show(this, "", "Saving your garden's location");
        dialog.setCanceledOnTouchOutside(true);
        Header[] headers = new Header[]{
                new BasicHeader("Content-Type", "application/json"),
                new BasicHeader("Authorization", EdynRestClient.constructAuthorizationHeader())
        };
        JSONObject json = new JSONObject();

        try {
            // put can throw JSONException for non-finite doubles. The error is only logged, and
            // the body is sent with whatever fields were set.
            json.put("latitude", latitude).put("longitude", longitude);
        } catch (JSONException e) {
            Timber.e(e, "");
        }

        HttpEntity entity = new StringEntity(json.toString(), "UTF-8");
        // The device id is sent as it came in the intent; the server route is built from it
        // directly.
        String url = String.format("devices/%s", mDeviceId);
        EdynRestClient.getInstance().put(url, headers, entity, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                dialog.dismiss();
                // The local Device record is updated only after the server accepts the change, so
                // both stay in step.
                Device.updateDeviceLocation(SearchAddressActivity.this, mDeviceId, latitude, longitude);
                // Signals the caller that a location was saved; leaving through Cancel or back
                // sets no result.
                setResult(RESULT_OK);
                onBackPressed();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                dialog.dismiss();
                new AlertDialog.Builder(SearchAddressActivity.this)
                        .setTitle(R.string.ERROR)
                        .setMessage("Unable to update your garden location.")
                        .setNegativeButton("Close",null)
                        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retry sends the same coordinates again and shows a new progress
                                // dialog.
                                saveLocation(latitude, longitude);
                            }
                        })
                        .show();
            }
        });
    }

    private void asyncGetGardensAddresses() {
        AsyncTask<Void, Void, List<Address>> getGardenAddresses = new AsyncTask<Void, Void, List<Address>>() {
            @Override
            protected List<Address> doInBackground(Void... params) {
                // Reads stored records and geocodes them on a pool thread, off the main thread.
                return getGardensAddresses();
            }

            @Override
            protected void onPostExecute(List<Address> addresses) {
                super.onPostExecute(addresses);
                // Never null, because getGardensAddresses always returns a list. With no located
                // gardens, no section or header is added.
                if (!addresses.isEmpty()){
                    myGardenItems.add(new SearchAddressAdapter.Item(SearchAddressAdapter.Item.VIEW_TYPE_SECTION, "MY GARDENS"));
                    for (Address address: addresses) {
                        SearchAddressAdapter.Item item = new SearchAddressAdapter.Item(SearchAddressAdapter.Item.VIEW_TYPE_MY_GARDEN,
                                formattedAddress(address), formattedLocality(address, false),
                                address.getLatitude(), address.getLongitude());
                        myGardenItems.add(item);
                    }
                    addMyGardens();
                }
            }
        };
        getGardenAddresses.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void addMyGardens() {
        if (mMyGardensHidden) {
            int i = userLocationUpdated ? 1 : 0;
            // Inserted after the location row, if there is one, and ahead of the SEARCH RESULT
            // header.
            mAdapter.addAllItems(i, myGardenItems);
            mAdapter.notifyItemRangeInserted(i, myGardenItems.size());
            mMyGardensHidden = false;
        }
    }

    /**
     *
     * @return up to MY_GARDENS_SIZE_MAX addresses.
     */
    private List<Address> getGardensAddresses() {
        // The application context is used because this runs on a background thread and only needs
        // it for data access.
        Context context = getApplicationContext();
        List<Address> addresses =  new ArrayList<>();
        List<Garden> gardens = Garden.getAllGardens(context);
        for (Garden garden: gardens) {
            List<GardenDevice> gardenDevices = GardenDevice.gardenDevices(context, garden.getGid());
            for (GardenDevice gDevice: gardenDevices) {
                Device device = Device.getDevice(context, gDevice.getDeviceId());
                // Devices whose latitude or longitude is exactly zero are skipped, and the loop
                // moves on to the garden's next device.
                if (device.getLatitude() != 0.00 && device.getLongitude() != 0.00) {
                    try {
                        // This call doesn't check Geocoder.isPresent first; any IOException is
                        // caught below.
                        List<Address> address = mGeocoder.getFromLocation(device.getLatitude(), device.getLongitude(), 1);
                        if (address != null && !address.isEmpty()) {
                            addresses.add(address.get(0));
                            // Returning as soon as the cap is reached stops further geocoding
                            // calls.
                            if (addresses.size() == MY_GARDENS_SIZE_MAX) {
                                return addresses;
                            }
                            // Each garden contributes at most one address: the first device with
                            // coordinates is tried, and the loop then moves to the next garden
                            // whether the lookup succeeds, finds nothing or throws.
                            break;
                        } else {
                            Timber.i("Geocode of lat=%s, lng=%s failed", device.getLatitude(), device.getLongitude());
                            break;
                        }
                    } catch (IOException e) {
                        Timber.e(e, "Failed to geocode lat=%s, lng=%s failed", device.getLatitude(), device.getLongitude());
                        break;
                    }
                }
            }
        }
        return addresses;
    }
}
