/*
 * Lets the user pick a location and returns it to the caller as a "place" extra with RESULT_OK.
 * onCreate checks Play services and the location providers, reads optional "lat"/"lng" extras and
 * requests the map asynchronously. When the map is ready, initMap picks a starting location,
 * either from the extras or from the map's first my-location fix, and passes it to updateLocation.
 * updateLocation starts a reverse geocode that adds a "my location" row, draws the marker and
 * loads places within 1000 metres; search queries make wider requests, and their results replace
 * the list. The chosen place is kept in mPlace, and the menu's send and search items follow the
 * mIsMapLoaded and mIsPlaceLoaded flags.
 */
package com.alrerel.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alrerel.android.ConnectionManager;
import com.alrerel.android.ConnectivityAwareHttpClient;
import com.alrerel.android.R;
import com.alrerel.android.RestApi;
import com.alrerel.android.location.AlrerelLocationManger;
import com.alrerel.android.location.ILocationDelegate;
import com.alrerel.android.model.Place;
import com.alrerel.android.model.PlacesList;
import com.alrerel.android.utils.GenericRetrofitErrorHandler;
import com.alrerel.android.utils.Lists;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.NetworkUtils;
import com.alrerel.android.utils.Ui;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.ErrorDialogFragment;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.Converter;
import retrofit.converter.GsonConverter;

import timber.log.Timber;

import uk.co.ribot.easyadapter.EasyAdapter;
import uk.co.ribot.easyadapter.ItemViewHolder;
import uk.co.ribot.easyadapter.PositionInfo;
import uk.co.ribot.easyadapter.annotations.LayoutId;
import uk.co.ribot.easyadapter.annotations.ViewId;

/**
 * Location attachment activity
 * Uses Google play location & Map api
 */
public class LocationAttachmentActivity extends AbstractBaseActivity implements GoogleMap.OnMapClickListener,
        OnMapReadyCallback, ILocationDelegate {

    // instance for location manager class
    private AlrerelLocationManger mLocationManager;
    /**
     * Location that place queries and the geocoded "my location" row are centred on; it is set in
     * initMap from the extras or from the first fix, and again in updateLocation. loadPlacesList
     * and searchListWithParam read it directly, so a location must be set before either runs.
     */
    Location mLocation = null;

    @BindView(R.id.place_list)
    ListView mListView;
    @BindView(R.id.map_layout)
    LinearLayout mMapLayout;
    @BindView(R.id.progress)
    ProgressBar mProgress;
    // Search view object
    private SearchView mSearchView;
    // RetrofitAdapter Object
    RestAdapter mRestAdapter;
    RestApi mApi;
    private String mSearchText;
    /**
     * Place returned by the send action; a list tap sets it, or the geocode task sets it to the
     * "my location" row when nothing has been chosen yet.
     */
    private Place mPlace;
    private Marker mCurrent_marker;
    private GoogleMap mGoogleMap;
    private LatLng mLatlng;
    /**
     * True once a marker has been added, which tells createMarker to remove the old marker first
     * so that at most one is shown.
     */
    private boolean marker_exist;
    private EasyAdapter<Place> mAdapter;
    private List<Place> mPlaces = Lists.newArrayList();
    /**
     * True while a search query is active; the query listener sets it, and an item tap or closing
     * the search view clears it.
     */
    boolean isPlaceSearching = false;
    // instance for option menu
    Menu mMenu;

    /**
     * The "my location" row built by the geocode task; setPlaces puts it back at position 0 so it
     * stays first when new results arrive.
     */
    private Place mCurrentPlace;

    /**
     * Flags read by toggleButtonVisibility; createMarker sets both, and the nearby-places
     * callbacks set or clear mIsPlaceLoaded.
     */
    boolean mIsPlaceLoaded = false;
    boolean mIsMapLoaded = false;


    @BindView(R.id.empty_layout)
    LinearLayout emptyLayout;
    @BindView(R.id.empty_view)
    TextView mEmptyView;
    /**
     * Coordinates from the "lat"/"lng" extras; prefillLocation becomes true only when both parse,
     * and it makes initMap use them instead of waiting for a fix.
     */
    private double inLng;
    private double inLat;
    private boolean prefillLocation;
    /**
     * Key sent with every Places request made by loadPlacesList and searchListWithParam.
     */
    private static final String url_key = "YOUR_GOOGLE_PLACES_API_KEY";

    /**
     * Search query text listener
     */
    private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String newText) {
            // Blank or whitespace-only text leaves the state alone, so an earlier query stays in
            // mSearchText; returning false leaves the SearchView's default handling in place.
            if (!TextUtils.isEmpty(newText.trim())) {
                isPlaceSearching = true;
                mSearchText = newText;
            }
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Searches with the trimmed query but stores the untrimmed text, which the
            // action_search item puts back into the view.
            isPlaceSearching = true;
            mSearchText = query;
            searchListWithParam(query.trim());
            return false;
        }
    };
    /**
     * Makes the my-location listener act only on the first fix, so later fixes do not reload
     * places or move the marker.
     */
    boolean isMyLocationFound = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_map_address_list);
        ButterKnife.bind(this);
        // Called for its side effect: when Play services are unavailable it shows an error dialog;
        // its return value is not used here.
        servicesConnected();
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Both extras are read as strings; if either fails to parse (missing gives a
        // NullPointerException, bad text a NumberFormatException), the exception is swallowed and
        // prefillLocation stays false. For example "12.5" and "abc" leave inLat at 12.5, but it is
        // never used.
        if(getIntent()!=null && getIntent().getExtras()!=null) {
            if(getIntent().getExtras().containsKey("lat")) {
                try {
                    inLat = Double.parseDouble(getIntent().getExtras().getString("lat"));
                    inLng = Double.parseDouble(getIntent().getExtras().getString("lng"));
                    prefillLocation = true;
                } catch(Exception e) {
                }
            }
        }
        // With neither the GPS nor the network provider enabled, the settings prompt is inflated
        // and the progress bar is hidden; otherwise progress is shown and the prompt is hidden.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            toggleStub(true);
            mProgress.setVisibility(View.GONE);
        } else {
            mProgress.setVisibility(View.VISIBLE);
            toggleStub(false);
        }

        getMapView();
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setAdapter();
        // Without a network the list's empty view is removed, so the empty message does not
        // appear, and an alert with a click listener that does nothing is shown.
        if (!NetworkUtils.isNetworkAvailable(LocationAttachmentActivity.this)) {
            mListView.setEmptyView(null);
            Ui.alert(LocationAttachmentActivity.this, R.string.warning, R.string.no_internet_attach_location, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }
    }

    /**
     * Opens the system location source settings so the user can enable a provider.
     */
    public void openLocationSetting(View view) {
        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * Shows an alert whose click dismisses it and then opens the location source settings.
     */
    private void promptProviderMsg() {
        Ui.alert(this, R.string.location_provider_disable_msg, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
    }

    /**
     * After inflate() the ViewStub leaves the view hierarchy, so the stub lookup then returns null
     * and the inflated view (id location_setting) is toggled instead. Before inflation, a request
     * to hide does nothing because nothing has been inflated yet.
     */
    private void toggleStub(boolean show) {
        final ViewStub stub = (ViewStub) ButterKnife.findById(LocationAttachmentActivity.this, R.id.location_setting_stub);
        if (stub == null) {
            final View v = ButterKnife.findById(LocationAttachmentActivity.this, R.id.location_setting);
            v.setVisibility(show ? View.VISIBLE : View.GONE);
        } else if (show) {
            stub.inflate();
        }
    }

    /**
     * Populates the adapter to list view and sets the list item click listeners and choice mode
     */
    private void setAdapter() {
        // The adapter starts on mPlaces; because setPlaces later assigns a new list to that field,
        // it passes the list again through setItems.
        mAdapter = new EasyAdapter<>(LocationAttachmentActivity.this, PlacesItemHolder.class, mPlaces);
        mListView.setAdapter(mAdapter);
        mListView.setEmptyView(emptyLayout);

        // Single-choice mode keeps the tapped row checked as the current selection.
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // A tap makes the row the send result and moves the marker to the place's geometry
                // location; during a search it also collapses the search view and clears the
                // search flag first.
                mPlace = mPlaces.get(position);
                if (isPlaceSearching) {
                    mSearchView.onActionViewCollapsed();
                    Timber.d("closing option menu");
                    isPlaceSearching = false;
                    Place.Location location = mPlace.getGeometry().location;
                    Double lat = location.lat;
                    Double lng = location.lng;
                    showMap(lat, lng);

                } else {
                    Place.Location location = mPlace.getGeometry().location;
                    Double lat = location.lat;
                    Double lng = location.lng;
                    showMap(lat, lng);
                }

            }

        });

    }

    /**
     * Builds the RestAdapter and its RestApi only once, on first use; later calls return the same
     * mApi.
     */
    private RestApi getRestApi() {
        if (mRestAdapter == null) {
            mRestAdapter = getAdapter();
            mApi = mRestAdapter.create(RestApi.class);
        }
        return mApi;
    }


    /**
     * setting up the map
     *
     * @param googleMap
     */
    private void initMap(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        mGoogleMap.setMyLocationEnabled(true);
        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mGoogleMap.getUiSettings().setZoomControlsEnabled(false);
        // Without prefill, the activity waits for the map's first my-location fix; with prefill, a
        // Location with provider "gps" is built from the extras and used at once.
        if (!prefillLocation) {
            mGoogleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                @Override
                public void onMyLocationChange(Location location) {
                    if (!isMyLocationFound) {
                        mLocation = location;
                        isMyLocationFound = true;
                        updateLocation(location);
                    }
                }
            });
        } else {
            isMyLocationFound = true;
            mLocation = new Location("gps");
            mLocation.setLatitude(inLat);
            mLocation.setLongitude(inLng);
            updateLocation(mLocation);
        }
        // In the prefill branch updateLocation has already set mLatlng, so this draws the marker
        // again at the same point; in the other branch mLocation is usually still null here.
        if (mLocation != null) {
            drawMarker();
        }

    }

    private void updateLocationOnMap(Location location) {

    }


    /**
     * Returns true when Play services are available; otherwise it shows the error dialog, if one
     * is provided for the result code, inside an ErrorDialogFragment and returns false.
     */
    private boolean servicesConnected() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (resultCode == ConnectionResult.SUCCESS) {
            Timber.d("Play services available");
            return true;
        } else {
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, 0);

            if (dialog != null) {
                ErrorDialogFragment errorFragment = ErrorDialogFragment.newInstance(dialog);
                errorFragment.setShowsDialog(true);
                errorFragment.show(getFragmentManager(), "play_error");
            }
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps the menu so displaySendIcon and displaySearchIcon can change its items later;
        // before that they do nothing.
        getMenuInflater().inflate(R.menu.places_search_menu, menu);
        mMenu = menu;
        toggleButtonVisibility();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is invalidated, as after place loads and showMap, so the
        // listeners are attached again and item visibility is recomputed from the flags. The close
        // listener shows the map layout again when a search ends.
        MenuItem searchMenu = menu.findItem(R.id.action_search);
        mSearchView = (SearchView) searchMenu.getActionView();
        mSearchView.setOnQueryTextListener(queryListener);
        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {

            @Override
            public boolean onClose() {
                if (isPlaceSearching) {
                    isPlaceSearching = false;
                    mMapLayout.setVisibility(View.VISIBLE);
                }
                return false;
            }
        });
        toggleButtonVisibility();
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is consumed (returns true). action_search puts the last query back without
        // submitting it; action_send does nothing while mPlace is null.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_search:
                mSearchView.setQuery(mSearchText, false);
                mSearchView.setActivated(true);
                break;
            case R.id.action_send:
                if (mPlace != null) {
                    Intent intent = new Intent();
                    // putExtra with a Place compiles only if Place is Parcelable or Serializable.
                    intent.putExtra("place", mPlace);
                    setResult(RESULT_OK, intent);
                    finish();
                }
        }
        return true;
    }

    /**
     * draws markers for longitude and latitude provided
     *
     * @param latLng
     */
    private void drawMarker(LatLng latLng) {
        if (mGoogleMap != null) {
            createMarker();
            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17f));

        }

    }

    private void drawMarker() {
        if (mGoogleMap != null) {
            createMarker();
            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mLatlng, 17f));
        }

    }

    /**
     * Expects mGoogleMap to be set, which both drawMarker methods check. Setting both load flags
     * lets the send item appear on the next menu invalidation.
     */
    private void createMarker() {
        if (marker_exist) {
            mCurrent_marker.remove();
        }
        mCurrent_marker = mGoogleMap.addMarker(new MarkerOptions()
                .position(mLatlng));
        marker_exist = true;
        mIsPlaceLoaded = true;
        mIsMapLoaded = true;
    }


    /**
     * gets handle for google map from map view
     */
    private void getMapView() {
        // The layout must contain the map fragment; getMapAsync later calls onMapReady, which
        // starts the location flow.
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        initMap(googleMap);
    }

    @Override
    public void locationConnected() {
    }

    /**
     * Callback from ILocationDelegate; updateLocation uses mGoogleMap, so it needs the map to be
     * ready.
     */
    @Override
    public void onLocationChanged(Location location) {
        updateLocation(location);
    }

    /**
     * Removing the my-location listener first stops further fixes from running this again. The
     * geocode task's onPostExecute reads mLocation, but it runs on the main thread only after this
     * method returns, by which time mLocation holds the new location. mLocation must also be set
     * before loadPlacesList, which builds its query from it.
     */
    private void updateLocation(Location location) {
        mGoogleMap.setOnMyLocationChangeListener(null);
        mMapLayout.setVisibility(View.VISIBLE);
        Double lat = location.getLatitude();
        Double lng = location.getLongitude();
        mReverseAsyncTask = new ReverseGeocodeTask();
        mReverseAsyncTask.execute(location);
        showMap(lat, lng);
        toggleStub(false);
        Timber.d("location received---->" + location);
        mLatlng = new LatLng(location.getLatitude(), location.getLongitude());
        Timber.d("location received latlong---->" + mLatlng);
        mLocation = location;
        mProgress.setVisibility(View.VISIBLE);
        loadPlacesList();
        drawMarker();

    }

    /**
     * loads list of places near by
     */
    private void loadPlacesList() {
        // The location is sent as "lat,lng", for example 12.5 and 77.25 give "12.5,77.25"; the
        // radius is in metres. Both callbacks return early once the activity is finishing and
        // otherwise refresh the menu so the search item follows mIsPlaceLoaded.
        final String location = mLocation.getLatitude() + "," + mLocation.getLongitude();
        String radius = "1000";

        mApi = getRestApi();
        mApi.searchNearByPlaces(location, radius, url_key, new retrofit.Callback<PlacesList>() {
            @Override
            public void success(PlacesList placesList, Response response) {
                if(isFinishing()) return ;
                mProgress.setVisibility(View.GONE);
                if (placesList != null) {
                    mIsPlaceLoaded = true;
                    Timber.d("places list---->" + placesList);
                    setPlaces(placesList.getResults());
                } else {
                    mIsPlaceLoaded = false;
                    mEmptyView.setText(getString(R.string.no_location_places_found));
                }
                invalidateOptionsMenu();
            }

            @Override
            public void failure(RetrofitError error) {
                if(isFinishing()) return ;
                mProgress.setVisibility(View.GONE);
                mIsPlaceLoaded = false;
                Ui.toast(LocationAttachmentActivity.this, R.string.no_internet);
                invalidateOptionsMenu();
            }
        });
    }

    /**
     * search list for the given search param
     *
     * @param input
     */
    private void searchListWithParam(String input) {
        // The "textsearch" extra chooses a text search on the query alone; otherwise a keyword
        // search within 20000 metres of mLocation is made. Null or empty results leave the list
        // unchanged, and failures go to GenericRetrofitErrorHandler.
        final String location = mLocation.getLatitude() + "," + mLocation.getLongitude();
        String radius = "20000";
        mApi = getRestApi();
        if (getIntent().getBooleanExtra("textsearch", false)) {
            mApi.searchPlacesTextSearch(input, url_key, new retrofit.Callback<PlacesList>() {

                @Override
                public void success(PlacesList placesList, Response response) {
                    if (placesList != null) {
                        setPlaces(placesList.getResults());
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    new GenericRetrofitErrorHandler(LocationAttachmentActivity.this).handle(error);
                }
            });
        } else {
            mApi.searchPlacesWithKeyword(false, url_key, input, location, radius,
                    new retrofit.Callback<PlacesList>() {

                        @Override
                        public void success(PlacesList placesList, Response response) {
                            if (placesList != null) {
                                setPlaces(placesList.getResults());

                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            new GenericRetrofitErrorHandler(LocationAttachmentActivity.this).handle(error);
                        }
                    });
        }
    }


    /**
     * Sets a 300-second connect timeout and the Places base URL; each request goes through
     * ConnectivityAwareHttpClient with a ConnectionManager.
     */
    private RestAdapter getAdapter() {
        OkHttpClient httpClient = new OkHttpClient();
        httpClient.setConnectTimeout(300, TimeUnit.SECONDS);
        ConnectionManager cm = new ConnectionManager(this);
        OkClient client = new OkClient(httpClient);
        return new RestAdapter.Builder()
                .setEndpoint("https://maps.googleapis.com/maps/api/place/")
                .setClient(new ConnectivityAwareHttpClient(client, cm))
                .setConverter(getGsonConverter())
                .setLogLevel(getRetrofitLogLevel())
                .build();
    }

    private static RestAdapter.LogLevel getRetrofitLogLevel() {
        return RestAdapter.LogLevel.NONE;
    }

    private static Converter getGsonConverter() {
        // LOWER_CASE_WITH_UNDERSCORES maps JSON names to camel-case fields, for example "place_id"
        // to placeId.
        Gson gson = new GsonBuilder().
                setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .disableHtmlEscaping()
                .create();
        return new GsonConverter(gson);
    }

    /**
     * A null or empty list is ignored, so the current rows stay. Otherwise the response list
     * becomes the backing list with mCurrentPlace, if any, in front: five results give six rows
     * with "my location" first.
     */
    private void setPlaces(List<Place> placesList) {
        if (placesList != null && placesList.size() > 0) {
            if (!isPlaceSearching) {

            }
            mPlaces.clear();
            mPlaces = placesList;
            if (mCurrentPlace != null) {
                mPlaces.add(0, mCurrentPlace);
            }
            mAdapter.setItems(mPlaces);
            mAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Sets mLatlng before drawMarker because createMarker reads that field.
     */
    private void showMap(Double latitude, Double longitude) {
        mLatlng = new LatLng(latitude, longitude);
        drawMarker(mLatlng);
        invalidateOptionsMenu();
    }


    @Override
    public void locationDisconnected() {
        LogUtils.crashlyticsLog(getClass().getName(), "Location Disconnected");
    }

    @Override
    public void onGooglePlayError(ConnectionResult connectionResult) {
        Timber.d("Google Play Error");
        LogUtils.crashlyticsLog("Google Play Error");
    }

    @Override
    public void onMapClick(LatLng latLng) {

    }

    /**
     * toggles the search button in actionbar
     *
     * @param show
     */
    private void displaySearchIcon(boolean show) {
        if (mMenu != null) {
            MenuItem item = mMenu.findItem(R.id.action_search);
            if (item != null) {
                item.setVisible(show);
            }
        }
    }

    /**
     * toggles the location send button in actionbar
     *
     * @param show
     */
    private void displaySendIcon(boolean show) {
        if (mMenu != null) {
            MenuItem item = mMenu.findItem(R.id.action_send);
            if (item != null) {
                item.setVisible(show);
            }
        }
    }

    /**
     * Send follows mIsMapLoaded and search follows mIsPlaceLoaded, each on its own; for example a
     * loaded map without places shows send and hides search.
     */
    private void toggleButtonVisibility() {
        if (mIsMapLoaded && mIsPlaceLoaded) {
            displaySendIcon(true);
            displaySearchIcon(true);
        } else if (mIsMapLoaded) {
            displaySendIcon(true);
            displaySearchIcon(false);
        } else if (mIsPlaceLoaded) {
            displaySendIcon(false);
            displaySearchIcon(true);
        } else {
            displaySendIcon(false);
            displaySearchIcon(false);
        }
    }

    /**
     * Shows each place's name and vicinity; for the geocoded row the vicinity is the
     * reverse-geocoded text, which can be null.
     */
    @LayoutId(R.layout.location_attachment_child_layout)
    public static class PlacesItemHolder extends ItemViewHolder<Place> {
        @ViewId(R.id.title)
        TextView mPlaceTitle;
        @ViewId(R.id.address)
        TextView mPlaceAddress;

        public PlacesItemHolder(View view) {
            super(view);
        }

        @Override
        public void onSetValues(Place itemPlace, PositionInfo positionInfo) {
            mPlaceTitle.setText(itemPlace.getName());
            mPlaceAddress.setText(itemPlace.getVicinity());
        }

    }

    /**
     * The latest reverse geocode task; updateLocation starts a new one for each location.
     */
    ReverseGeocodeTask mReverseAsyncTask;

    class ReverseGeocodeTask extends AsyncTask<Location, Void, String> {
        public static final String LOG_TAG = "ReverseGeocode";

        @Override
        protected String doInBackground(Location... params) {
            // Asks the Geocoder for at most one address; I/O, argument and null-pointer exceptions
            // are logged, and the method then returns null.
            Location location = params[0];

            Geocoder geocoder = new Geocoder(LocationAttachmentActivity.this, Locale.getDefault());
            List<Address> addresses = null;
            try {
                addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            } catch (IOException ex) {
                ex.printStackTrace();
                Timber.d("Unable to get address at this time");
            } catch (IllegalArgumentException e) {
                Timber.d("Wrong argument specified for geocoding");
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            }

            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);
                // Joins the first address line (or "" if there is none), the locality and the
                // country with spaces; a null locality or country appears as the text "null".
                String addressText = String.format("%1$s %2$s %3$s",
                        address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : "",
                        address.getLocality(),
                        address.getCountryName());
                return addressText;
            } else {
                return null;
            }

        }

        @Override
        protected void onPostExecute(String result) {
            Timber.d("current location address----->" + result);
            // Builds the "my location" row only while nothing is selected, puts it at the top of
            // the current rows and keeps it in mCurrentPlace so that later setPlaces calls put it
            // first again.
            if (mPlace == null) {
                Place place = new Place();
                Place.Geometry geometry = new Place.Geometry();
                Place.Location location = new Place.Location();
                location.lng = mLocation.getLongitude();
                location.lat = mLocation.getLatitude();
                geometry.location = location;
                place.setGeometry(geometry);
                place.setName(getString(R.string.my_location));
                place.setVicinity(result);
                mPlace = place;
                mCurrentPlace = place;
                if (mPlaces != null) {
                    mPlaces.add(0, mPlace);
                    mAdapter.setItems(mPlaces);
                    mAdapter.notifyDataSetChanged();
                }

            }
        }

        @Override
        protected void onCancelled(String result) {

        }


    }


}
