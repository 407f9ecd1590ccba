/*
 * Lets the user pick a clinic from a map and a bottom-sheet list, then posts that choice as a
 * lead. onCreate wires the views, bottom sheet, list adapter and location client, then asks for
 * the map asynchronously. onMapReady registers the map listeners and checks location permission.
 * Once permission is granted, getDeviceLocation takes one fix and stores each clinic's distance
 * from the user. showMapCoordinates then picks clinics from SignInManager's shared lead-generation
 * list, numbers one page of them as markers, refreshes the list and zooms to fit. mClinicLocations
 * and mMarkers are kept index-aligned, so a tapped list row and a tapped marker both lead to the
 * same detail layout, whose Select button posts the lead.
 */
package com.talsadex.patient.UI.Activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.ui.IconGenerator;
import com.talsadex.patient.Manager.RuntimePermissionManager;
import com.talsadex.patient.Manager.SignInManager;
import com.talsadex.patient.Manager.UserSessionManager;
import com.talsadex.patient.Model.IHHAPI_ClinicLocation;
import com.talsadex.patient.Model.IHHAPI_LeadResource;
import com.talsadex.patient.R;
import com.talsadex.patient.UI.Adapters.LeadGenerationMapRecyclerViewAdapter;
import com.talsadex.patient.Utility.AppError;
import com.talsadex.patient.Utility.Common;
import com.talsadex.patient.Utility.NetworkImageLoader.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * An Activity for the user to select the clinic.
 *
 */
public class LeadGenerationMapActivity extends IHH_BaseActivity implements OnMapReadyCallback, 
                                                                            GoogleMap.OnMapLoadedCallback, 
                                                                            GoogleMap.OnMarkerClickListener, 
                                                                            GoogleMap.OnMapClickListener,
                                                                            View.OnClickListener,
                                                                            GoogleMap.OnCameraMoveStartedListener,
                                                                            LeadGenerationMapRecyclerViewAdapter.ItemClickListener {
    private static final String TAG = LeadGenerationMapActivity.class.getSimpleName();
    /**
     * Request code passed to ActivityCompat.requestPermissions and matched again in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
    /**
     * Request code handed to RuntimePermissionManager.checkPermission for CALL_PHONE and matched
     * in onRequestPermissionsResult.
     */
    private static final int CALL_PERMISSION_REQUEST_CODE = 200;
    /**
     * Zoom used when focusing on a single clinic; displayMarkersWithinBounds starts its fitting
     * loop at ZOOM_TO + 7 = 22.
     */
    private static final int ZOOM_TO = 15;
    /**
     * Every clinic closer than this to the search center is taken; getDistanceInMetres turns 20
     * miles into about 32187 m for the comparison.
     */
    private static final double RADIUS_MILES = 20.0;
    /**
     * Kept as a double so page arithmetic stays fractional, e.g. 23 candidates / 10.0 = 2.3, which
     * Math.ceil turns into 3 pages.
     */
    private static final double CLINICS_PER_PAGE = 10;

    //All of the views used in this activity
    private MapFragment mapFragment;
    private BottomSheetBehavior bottomSheetBehavior;
    private RecyclerView recyclerView;
    private AnimationDrawable loadingAnimation;
    private ImageView loadingIndicatorImage;
    private CoordinatorLayout coordinatorLayout;
    private View persistentBottomSheet;
    private View bottomSheetBarView;
    private LinearLayout selectLayout;
    private TextView selectClinicName;
    private TextView selectClinicAddress;
    private TextView selectClinicZip;
    private TextView selectClinicPhone;
    private ImageView selectCloseButton;
    private Button selectButton;
    private LinearLayout redoSearchLayout;
    private ImageView selectThumbnail;

    private GoogleMap mMap;
    /**
     * Set when a list row is tapped and cleared when the sheet is dragged; while set, a settling
     * sheet is forced back to collapsed.
     */
    private boolean isItemClicked;
    /**
     * Updated only by onSlide at offsets exactly 0 and 1; itemClicked collapses the sheet when
     * this is true.
     */
    private boolean isSheetExpanded;
    private boolean mLocationPermissionGranted;
    /**
     * Non-null while a clinic's detail layout is shown; while set, dragging the sheet forces it to
     * collapse.
     */
    private Marker selectedMarker;
    /**
     * Center of the most recent search; displayMarkersWithinBounds fits around it unless
     * isResetMap asks for the user location instead.
     */
    private LatLng currentCenterLocation;
    private IconGenerator iconFactory;
    /**
     * Markers for the shown page, in the same order as mClinicLocations, so a list position
     * indexes the matching marker.
     */
    private ArrayList<Marker> mMarkers = new ArrayList<>();

    /**
     * The same list object the adapter was given, so it is changed in place (clear/addAll) and
     * followed by notifyDataSetChanged rather than reassigned.
     */
    private ArrayList<IHHAPI_ClinicLocation> mClinicLocations = new ArrayList<>();
    private LeadGenerationMapRecyclerViewAdapter leadGenerationMapRecyclerViewAdapter;
    private IHHAPI_ClinicLocation selectedClinicLocation;
    /**
     * Filled from the "leadResource" intent extra when present; the Select button writes the
     * chosen clinic id into it before posting.
     */
    private IHHAPI_LeadResource leadResource;
    private LatLng userLocation;
    private VisibleRegion visibleRegion;

    private FusedLocationProviderClient mFusedLocationProviderClient;
    /**
     * Null until the first non-null location fix arrives; showMoreClicked and
     * displayMarkersWithinBounds read it and so need that fix first.
     */
    private Location mLastKnownLocation;
    private LocationCallback mLocationCallback;
    private LocationRequest mLocationRequest;
    /**
     * Interval values are in milliseconds and feed the LocationRequest built in getDeviceLocation.
     */
    private long UPDATE_INTERVAL = 10000;  /* 10 secs */
    private long FASTEST_INTERVAL = 2000; /* 2 sec */


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Do not show the action bar on this view
        isActionBarNotPresent = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lead_generation_map);
        // Both checks are needed because getExtras() is null when the intent carries no extras at
        // all.
        if ( getIntent().getExtras() != null && getIntent().getExtras().containsKey("leadResource")) {
            this.leadResource =  getIntent().getExtras().getParcelable("leadResource");
        }
        iconFactory = new IconGenerator(this);
        setupViews();
        // initBottomSheet must run before setupRecyclerViewAdapter, since it is what assigns
        // recyclerView.
        initBottomSheet();
        setupRecyclerViewAdapter();
        mFusedLocationProviderClient =  LocationServices.getFusedLocationProviderClient(this);
        // The map arrives later through onMapReady, and location work starts only from there.
        initMap();
    }


    @Override
    /**
     * Asynchronous callback method called when the map is ready to use
     * @mMap - instance of GoogleMap
     */
    public void onMapReady(GoogleMap googleMap) {
        // mMap is assigned before the permission check because updateLocationUI returns early
        // while mMap is null.
        mMap = googleMap;
        mMap.setOnMapLoadedCallback(this);
        mMap.setOnMarkerClickListener(this);
        mMap.setOnMapClickListener(this);
        mMap.setOnCameraMoveStartedListener(this);
        // The built-in my-location button is hidden; resetMapClicked provides recentering on the
        // user instead.
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        getLocationPermission();
    }

    /**
     * Invoked when a marker is tapped; shows the details of its clinic.
     * @param marker
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        // The lookup matches exact coordinates against the clinics currently shown; markers were
        // built from those same values, so their positions match.
        if (null != getClinicLocation(marker.getPosition())) {
            selectedClinicLocation = getClinicLocation(marker.getPosition());
            populateSelectLayout(selectedClinicLocation);
            selectedMarker = marker;
        }
        final LatLng latlng = new LatLng(selectedClinicLocation.getLatitude(), selectedClinicLocation.getLongitude());
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, ZOOM_TO));
        // Returning true consumes the tap, so the map skips its default marker handling and the
        // camera follows the animateCamera above instead.
        return true;
    }

    /**
     * Invoked when the user taps the map outside of a marker.
     * @param latLng
     */
    @Override
    public void onMapClick(LatLng latLng) {
        // Returns to the list view, clears the selection and refits the current page around
        // currentCenterLocation.
        toggleViews(false);
        resetMarker();
        displayMarkersWithinBounds(mClinicLocations, false);
    }

    /**
     * Click listener to handle view click events
     * select, close, text_clinic_phone
     * @param clickView
     */
    @Override
    public void onClick(View clickView) {

        switch ( clickView.getId() ) {
            case R.id.lead_generation_button_select :
                // Writes the selected clinic's id into leadResource before sending it with
                // postLeadResource.
                leadResource.setClinicId(selectedClinicLocation.getClinicLocationId());
                postLeadResource();
            break;

            case R.id.lead_generation_button_close :
                toggleViews(false);
                resetMarker();
                displayMarkersWithinBounds(mClinicLocations, false);
            break;

            case R.id.lead_generation_text_clinic_phone :
                // The Call button only places the call if the device has telephony; if CALL_PHONE
                // is not yet granted, the call waits for onRequestPermissionsResult.
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {

                            RuntimePermissionManager.getInstance().checkPermission(LeadGenerationMapActivity.this,
                                    Manifest.permission.CALL_PHONE,
                                    getString(R.string.call_rationale),
                                    CALL_PERMISSION_REQUEST_CODE);

                            if (RuntimePermissionManager.getInstance().hasGrantedPermission(LeadGenerationMapActivity.this,
                                    Manifest.permission.CALL_PHONE)) {

                                makeCall(selectedClinicLocation.getPhone());

                            }
                        }
                    }
                };

                // The dialog shows the phone number as its title with Call and Cancel buttons;
                // Cancel has no listener and just dismisses.
                Common.createAlertDialog(this,selectedClinicLocation.getPhone(),"","Call", onClickListener,"Cancel",null,null, null).show();
                break;
        }

    }

    /**
     *  Callback invoked once the user grants (or denies) the permissions.
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The flag is cleared on every result, so it ends up true only after a fresh grant of fine
        // location.
        mLocationPermissionGranted = false;
        switch (requestCode) {
            case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                /* If request is cancelled, the result arrays are empty. */
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mLocationPermissionGranted = true;
                    updateLocationUI();
                    getDeviceLocation();
                } else {
                    // The screen cannot place clinics without the user's location, so a denial
                    // closes it.
                    finish();
                }
                break;
            }

            case CALL_PERMISSION_REQUEST_CODE :
                // Runs the call the phone dialog was waiting for once CALL_PHONE has been granted.
                if ( RuntimePermissionManager.getInstance().hasGrantedAllPermissions(grantResults) ) {
                    makeCall(selectedClinicLocation.getPhone());
                }
                break;
        }
    }
    /*
    Click listener for the Search Button
     */
    public void searchClicked(View view) {
        // Searches around wherever the user has panned, guaranteeing at least 1 clinic and fitting
        // around that new center.
        redoSearchLayout.setVisibility(View.GONE);
        showMapCoordinates(mMap.getCameraPosition().target, RADIUS_MILES, false, 1, false);
    }

    public void resetMapClicked(View view) {
        // Recenters on the user, guaranteeing 2 clinics and fitting around the user; it does
        // nothing before the first fix.
        if (mLastKnownLocation != null)
            showMapCoordinates(new LatLng(mLastKnownLocation.getLatitude(), mLastKnownLocation.getLongitude()), RADIUS_MILES, false, 2, true);
    }

    @Override
    public void onMapLoaded() {

    }

    /**
     * Listener for gesture start events.
     * @param reason
     */
    @Override
    public void onCameraMoveStarted(int reason) {
        // Only user gestures reveal the redo-search button; camera moves made by code, such as the
        // fitting loop or a marker tap, hide it.
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            redoSearchLayout.setVisibility(View.VISIBLE);
        } else {
            redoSearchLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void showMoreClicked() {
        // loadMore=true makes showMapCoordinates derive the next page from how many clinics are
        // currently listed.
        LatLng latLng = new LatLng(mLastKnownLocation.getLatitude(), mLastKnownLocation.getLongitude());
        showMapCoordinates(currentCenterLocation, RADIUS_MILES, true, (latLng != currentCenterLocation ? 1: 2), false);
    }

    @Override
    public void itemClicked(int position) {
        // The flag is set before onMarkerClick so the bottom-sheet callback collapses a settling
        // sheet; position also indexes mMarkers because the two lists are aligned.
        isItemClicked = true;
        onMarkerClick(getMarker(position));
        if (isSheetExpanded) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Setup the views.
     */
    private void setupViews() {
        this.loadingIndicatorImage = (ImageView) findViewById(R.id.activity_lead_generation_map_loading_indicator_image);
        // The indicator's background must be an AnimationDrawable; showSpinner and hideSpinner
        // start and stop it.
        loadingAnimation = (AnimationDrawable) loadingIndicatorImage.getBackground();
        redoSearchLayout = (LinearLayout) findViewById(R.id.lead_generation_layout_redo_search);
    }

    /**
     * Setup the recyclerView.
     */
    private void setupRecyclerViewAdapter() {
        // The adapter receives the mClinicLocations instance itself and this activity as its item
        // click listener.
        leadGenerationMapRecyclerViewAdapter = new LeadGenerationMapRecyclerViewAdapter(this, mClinicLocations, this);
        LinearLayoutManager recyclerViewLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(recyclerViewLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(leadGenerationMapRecyclerViewAdapter);
    }

    /**
     * Setup the PersistentBottomSheet.
     */
    private void initBottomSheet() {
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.lead_generation_coordinator);
        persistentBottomSheet = coordinatorLayout.findViewById(R.id.bottom_sheet);
        // BottomSheetBehavior.from requires the view to be a CoordinatorLayout child that declares
        // a bottom-sheet behavior, and throws otherwise.
        bottomSheetBehavior = BottomSheetBehavior.from(persistentBottomSheet);
        recyclerView = (RecyclerView) persistentBottomSheet.findViewById(R.id.lead_generation_recycler_view);
        bottomSheetBarView = persistentBottomSheet.findViewById(R.id.lead_generation_view_bar);
        selectLayout = (LinearLayout) persistentBottomSheet.findViewById(R.id.lead_generation_layout_select);
        selectClinicName = (TextView) persistentBottomSheet.findViewById(R.id.lead_generation_text_clinic_name);
        selectClinicAddress = (TextView) persistentBottomSheet.findViewById(R.id.lead_generation_text_clinic_address);
        selectClinicZip = (TextView) persistentBottomSheet.findViewById(R.id.lead_generation_text_clinic_zip);
        selectClinicPhone = (TextView) persistentBottomSheet.findViewById(R.id.lead_generation_text_clinic_phone);
        selectClinicPhone.setOnClickListener(this);
        selectCloseButton = (ImageView) persistentBottomSheet.findViewById(R.id.lead_generation_button_close);
        selectCloseButton.setOnClickListener(this);
        selectButton = (Button) persistentBottomSheet.findViewById(R.id.lead_generation_button_select);
        selectButton.setOnClickListener(this);
        selectThumbnail = (ImageView) persistentBottomSheet.findViewById(R.id.lead_generation_thumbnail);
        if (bottomSheetBehavior != null) {
            bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {

                    // Dragging ends the item-click state, and any drag while a marker is selected
                    // snaps the sheet back to collapsed so the detail layout stays down.
                    switch (newState) {
                        case BottomSheetBehavior.STATE_DRAGGING :
                            isItemClicked = false;
                            if (null != selectedMarker) {
                                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                            }
                            break;

                        case BottomSheetBehavior.STATE_SETTLING :
                            // After a list tap, the sheet is not allowed to settle anywhere other
                            // than collapsed.
                            if ( isItemClicked ) {
                                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                            }
                            break;
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {

                    // Only the fully collapsed (0) and fully expanded (1) offsets change the flag;
                    // intermediate offsets leave it as it was.
                    if (slideOffset == 0) {
                        isSheetExpanded = false;
                    } else if (slideOffset == 1) {
                        isSheetExpanded = true;
                    }
                }
            });
        }
    }

    /**
     * Setup the map.
     */
    private void initMap() {
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.lead_generation_map);
        // getMapAsync calls onMapReady later on the main thread; mMap stays null until then.
        mapFragment.getMapAsync(this);
    }

    /**
     * Zooms the map out until all the given clinics lie within
     * the visible bounds, or the map's minimum zoom is reached.
     * @param clinicLocations
     */
    private void displayMarkersWithinBounds(ArrayList<IHHAPI_ClinicLocation> clinicLocations, boolean isResetMap) {

        // An empty or null list leaves the camera untouched.
        if ( clinicLocations == null || clinicLocations.isEmpty() ) return;

        // Requires a location fix to exist; the user position is kept in userLocation as the
        // center for reset fits.
        userLocation = new LatLng(mLastKnownLocation.getLatitude(), mLastKnownLocation.getLongitude());

        boolean areAllClinicsWithinBounds;
        // The loop starts close in, at zoom 22, and steps outward one level at a time.
        float currentZoom = ZOOM_TO + 7;

        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom((isResetMap) ? userLocation : currentCenterLocation, currentZoom));

        do {

            // The screen rectangle runs from the far-left to the near-right corner of the visible
            // region and is shrunk 100 px per side, e.g. 1080x1920 becomes (100,100)-(980,1820),
            // so markers are not left at the edge.
            visibleRegion = mMap.getProjection().getVisibleRegion();
            android.graphics.Point topLeftPoint = mMap.getProjection().toScreenLocation(visibleRegion.farLeft);
            android.graphics.Point bottomRightPoint = mMap.getProjection().toScreenLocation(visibleRegion.nearRight);

            Rect visibleRectBounds = new Rect(topLeftPoint.x, topLeftPoint.y, bottomRightPoint.x, bottomRightPoint.y);
            int padding = 100;
            visibleRectBounds.inset(padding, padding);

            areAllClinicsWithinBounds = false;

            for (IHHAPI_ClinicLocation location : clinicLocations) {

                final android.graphics.Point markerLocation = mMap.getProjection().toScreenLocation(new LatLng(location.getLatitude(), location.getLongitude()));

                // The loop stops at the first clinic outside the rectangle, so the flag stays true
                // only when every clinic fits.
                areAllClinicsWithinBounds = visibleRectBounds.contains(markerLocation.x, markerLocation.y);

                if ( !areAllClinicsWithinBounds) {
                    break;
                }
            }

            //Zoom out to fit in all of the clinics on the map
            if ( !areAllClinicsWithinBounds ) {
                // Pre-decrementing lowers the requested zoom by one before the move, and the next
                // pass re-measures at that level.
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom((isResetMap) ? userLocation : currentCenterLocation, --currentZoom));
            }

            // Ends also when the camera stayed above the requested zoom, i.e. the map is at its
            // minimum zoom and cannot zoom out further to fit the clinics.
        } while (!areAllClinicsWithinBounds && mMap.getCameraPosition().zoom <= currentZoom);
    }


    /**
     * Uses a comparator to sort the clinic locations either by
     * distance from user or by distance from the center
     * @param locations
     * @param comparator
     */
    private void sortClinics(ArrayList<IHHAPI_ClinicLocation> locations, Comparator<IHHAPI_ClinicLocation> comparator) {
        // Sorts the list in place; Collections.sort is stable, so clinics at equal distance keep
        // their previous order.
        Collections.sort(locations, comparator);
    }

    /**
     * Update the location UI if we have the permission
     */
    private void updateLocationUI() {
        if (mMap == null) {
            return;
        }
        try {
            if (mLocationPermissionGranted) {
                // setMyLocationEnabled throws SecurityException without location permission, which
                // is caught and logged below.
                mMap.setMyLocationEnabled(true);
            } else {
                mMap.setMyLocationEnabled(false);
                // Without permission, any stored fix is dropped.
                mLastKnownLocation = null;
            }
        } catch (SecurityException e)  {
            Log.e("Exception: %s", e.getMessage());
        }
    }

    /**
     * Get the current device location if location permissions have been granted.
     *
     */
    private void getDeviceLocation() {
        try {
            if (mLocationPermissionGranted) {
                // Requests high-accuracy fixes every 10 s, accepting them as often as every 2 s,
                // but the callback unregisters after the first usable one.
                mLocationRequest = new LocationRequest();
                mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                mLocationRequest.setInterval(UPDATE_INTERVAL);
                mLocationRequest.setFastestInterval(FASTEST_INTERVAL);

                mLocationCallback =  new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        if (locationResult.getLastLocation() != null) {
                            Log.d(TAG, "Current location");
                            mLastKnownLocation = locationResult.getLastLocation();

                            //Calculate and set the distance of each clinic from the user
                            for (IHHAPI_ClinicLocation location : SignInManager.getSharedInstance().getLeadGeneration().getClinics()) {
                                location.setDistanceFromUserLocation(calculateDistanceInMiles(new LatLng(mLastKnownLocation.getLatitude(),
                                                mLastKnownLocation.getLongitude()),
                                        new LatLng(location.getLatitude(), location.getLongitude())));
                            }

                            // The first search centers on the user, guarantees 2 clinics and fits
                            // the camera around the user.
                            showMapCoordinates(new LatLng(mLastKnownLocation.getLatitude(), mLastKnownLocation.getLongitude()), RADIUS_MILES, false, 2,true);

                            //Stop location updates
                            mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);

                        }
                        else {
                            Log.d(TAG, "Current location is null.");
                        }
                    }
                };

                // Looper.myLooper() delivers results on the calling thread's looper, which here is
                // the main thread reached from onMapReady or the permission result.
                mFusedLocationProviderClient.requestLocationUpdates(
                            mLocationRequest,
                            mLocationCallback,
                            Looper.myLooper());
            }
         } catch (SecurityException e)  {
          Log.e("Exception: %s", e.getMessage());
         }
    }

    /**
     * Use the SphericalUtil method of the Google Maps utility library to calculate the distance
     * between the two locations
     * @param fromLocation
     * @param toLocation
     * @return distance in miles
     */
    private double calculateDistanceInMiles(LatLng fromLocation, LatLng toLocation) {
        // Converts via metres, e.g. 3218.688 m / 1609.344 = 2.0 miles.
        return(getDistanceInMiles(calculateDistanceInMetres(fromLocation, toLocation)));
    }

    private double calculateDistanceInMetres(LatLng fromLocation, LatLng toLocation) {
        // Great-circle distance in metres on a spherical Earth model.
        return(SphericalUtil.computeDistanceBetween(fromLocation, toLocation));
    }

    private void postLeadResource() {

        // The spinner is hidden in the completion callback whatever the outcome.
        showSpinner();
        SignInManager.getSharedInstance().postLeadResource(leadResource, new SignInManager.SignInManagerListener() {
            @Override
            public void onCompletion(AppError error) {

                hideSpinner();

                // Success replaces this screen with the instructions screen; each listed error
                // code gets a dialog with its own message, and any other code only hides the
                // spinner.
                if (error.getErrorCode() == AppError.NO_ERROR) {
                    showLeadGenerationInstructionScreen();
                } else if (error.getErrorCode() == AppError.WEBSERVICE_ERROR_NETWORK) {

                    Common.createAlertDialog(LeadGenerationMapActivity.this,"",getString(R.string.error_message_no_network),"Ok", null, null, null, null, null).show();

                } else if (error.getErrorCode() == AppError.WEBSERVICE_ERROR_HTTP_RESOURCE_UPDATE_CONFLICT) {

                    Common.createAlertDialog(LeadGenerationMapActivity.this,"",getString(R.string.error_message_lead_generation_409),"Ok", null, null, null, null, null).show();
                } else if (error.getErrorCode() == AppError.WEBSERVICE_ERROR_HTTP_RESOURCE_NOT_FOUND) {

                    Common.createAlertDialog(LeadGenerationMapActivity.this,"",getString(R.string.error_message_lead_generation_404),"Ok", null, null, null, null, null).show();
                } else if (error.getErrorCode() == AppError.WEBSERVICE_ERROR_HTTP_INTERNAL_ERROR) {

                    Common.createAlertDialog(LeadGenerationMapActivity.this,"",getString(R.string.error_message_unexpected_error),"Ok", null, null, null, null, null).show();

                } else if (error.getErrorCode() == AppError.WEBSERVICE_ERROR_HTTP_BAD_REQUEST) {

                    Common.createAlertDialog(LeadGenerationMapActivity.this,"",getString(R.string.error_message_lead_generation_400),"Ok", null, null, null, null, null).show();
                }
            }
        });

    }

    private IHHAPI_ClinicLocation getClinicLocation(LatLng latLng) {
        // Returns the first clinic whose coordinates are exactly equal, or null when no shown
        // clinic matches.
        for (IHHAPI_ClinicLocation location : mClinicLocations) {
            if (location.getLatitude() == latLng.latitude &&
                    location.getLongitude() == latLng.longitude) {
                return location;
            }
        }
        return null;
    }

    private Marker getMarker(int index) {
        // position must be below mMarkers.size(), or ArrayList.get throws.
        return mMarkers.get(index);
    }

    private float getPadding() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        double height = displayMetrics.heightPixels;
        // 12% of the display height, e.g. 1920 px gives 230.4.
        return (float) (height * 0.12);
    }

    /**
     * Reset the marker.
     */
    private void resetMarker() {
        selectedMarker = null;
    }

    /**
     * Toggle the select and the bottom sheet views.
     * @param selectViewToggle
     */
    private void toggleViews(boolean selectViewToggle) {
        // true shows the clinic detail layout and hides the drag bar and list; false restores the
        // list view.
        bottomSheetBarView.setVisibility(selectViewToggle ? View.GONE : View.VISIBLE);
        selectLayout.setVisibility(selectViewToggle ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(!selectViewToggle ? View.VISIBLE : View.GONE);
    }

    /**
     * Populate the select view with the data for the given location.
     * @param clinicLocation
     */
    private void populateSelectLayout(IHHAPI_ClinicLocation clinicLocation) {
        toggleViews(true);
        // Index + 1 matches the marker's number because markers are labelled index + 1 in this
        // same list order.
        selectClinicName.setText(getResources().getString(R.string.lead_generartion_location_title,
                mClinicLocations.indexOf(clinicLocation) + 1, clinicLocation.getName()));
        selectClinicAddress.setText(clinicLocation.getAddress1() + " " + clinicLocation.getAddress2());
        selectClinicZip.setText(clinicLocation.getCity() + ", " + clinicLocation.getState() + " " + clinicLocation.getZip());
        SpannableString content = new SpannableString(clinicLocation.getPhone());
        // Underlines the whole number to mark it as tappable; a tap opens the call dialog in
        // onClick.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        selectClinicPhone.setText(content);

        // The thumbnail is loaded with the session's authorization headers and is hidden when no
        // URL is given.
        if ( clinicLocation.getThumbnailUrl() != null && !clinicLocation.getThumbnailUrl().isEmpty() ) {
            selectThumbnail.setVisibility(View.VISIBLE);
            ImageLoader imageLoader = new ImageLoader(this, UserSessionManager.getSharedUserSessionManager().getAuthorizationHeaders());
            imageLoader.loadImage(Common.getRedirectQueryParamUrl(clinicLocation.getThumbnailUrl()), 0, selectThumbnail, this);
        }
        else {
            selectThumbnail.setVisibility(View.GONE);
        }
    }

    /**
     * When select is successful, the instructions screen is launched.
     */
    private void showLeadGenerationInstructionScreen() {
        Intent leadIntent = new Intent(this, LeadGenerationInstructionActivity.class);
        startActivity(leadIntent);
        // Finishing means Back from the instructions screen does not return to the map.
        finish(); //Remove this map activity from the back stack
    }

    /**
     * Show the spinner
     */
    private void showSpinner() {
        loadingIndicatorImage.setVisibility(View.VISIBLE);
        loadingAnimation.start();
    }

    /**
     * Hide the spinner
     */
    private void hideSpinner() {
        loadingIndicatorImage.setVisibility(View.GONE);
        loadingAnimation.stop();
    }

    private void getLocationPermission() {

        // Already granted: go straight to the location steps; otherwise the steps resume in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this.getApplicationContext(),
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            mLocationPermissionGranted = true;
            updateLocationUI();
            getDeviceLocation();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    /**
     * Make the phone call.
     * @param phoneNumber
     */
    private void makeCall(String phoneNumber) {
        // ACTION_CALL dials immediately without a confirmation screen and needs CALL_PHONE
        // granted.
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:"+phoneNumber));
        startActivity(callIntent);
    }

    /**
     * Sort clinics by the distance from the user and mark the first n clinics.
     * @param latLng
     * @param radiusMiles
     * @param loadMore
     * @param visibleClinicsNos
     * @param isResetMap
     */
    private void showMapCoordinates(final LatLng latLng, double radiusMiles, boolean loadMore, int visibleClinicsNos, final boolean isResetMap) {
        // Page 1 unless loadMore continues from the clinics already listed.
        int currentPageNo = 1;

        //Clear the markers and clinics currently shown before rebuilding them
        if (!mClinicLocations.isEmpty()) {

            if (loadMore) {
                // Integer truncation gives the next page, e.g. 10 listed / 10.0 = 1.0, so page 2;
                // 15 listed also gives page 2.
                currentPageNo = (int) (mClinicLocations.size() / CLINICS_PER_PAGE) + 1;
            }

            // Both lists and all map markers are cleared so they can be rebuilt together and stay
            // aligned.
            mMarkers.clear();
            mMap.clear();
            mClinicLocations.clear();
        }

        // When the center changes, each shared clinic's distance from the new center is recomputed
        // in metres.
        if (currentCenterLocation == null || currentCenterLocation != latLng) {
            currentCenterLocation = latLng;

            for (IHHAPI_ClinicLocation location : SignInManager.getSharedInstance().getLeadGeneration().getClinics()) {
                location.setDistanceFromCenterLocation(calculateDistanceInMetres(latLng, new LatLng(location.getLatitude(), location.getLongitude())));
            }
        }
        //Sort by the distance of the clinic from the center location of the map.
        sortClinics(SignInManager.getSharedInstance().getLeadGeneration().getClinics(), new Comparator<IHHAPI_ClinicLocation>() {
            @Override
            public int compare(IHHAPI_ClinicLocation obj1, IHHAPI_ClinicLocation obj2) {
                //Compare the distance of the clinic from the center location of the map
                return Double.compare(obj1.getDistanceFromCenterLocation(), obj2.getDistanceFromCenterLocation());
            }
        });


        //Take the clinics within the radius, or at least the first X nearest to the center
        for (IHHAPI_ClinicLocation location : SignInManager.getSharedInstance().getLeadGeneration().getClinics()) {

            // Every clinic inside the radius is taken; beyond it, clinics are still added until
            // visibleClinicsNos is reached. For example, with 3 inside and a minimum of 2, all 3
            // are taken; with none inside and a minimum of 2, the 2 nearest are taken.
            if (location.getDistanceFromCenterLocation() < getDistanceInMetres(radiusMiles)) {
                mClinicLocations.add(location);
            } else {
                if (mClinicLocations.size() >= visibleClinicsNos)
                    break;
                else {
                    mClinicLocations.add(location);
                }
            }
        }

        //Sort the selected clinics by their distance from the user
        sortClinics(mClinicLocations, new Comparator<IHHAPI_ClinicLocation>() {
            @Override
            public int compare(IHHAPI_ClinicLocation obj1, IHHAPI_ClinicLocation obj2) {
                //Compare the distance of the clinic from the user location
                return Double.compare(obj1.getDistanceFromUserLocation(), obj2.getDistanceFromUserLocation());
            }
        });

        // Candidate count rounded up to whole pages of 10.
        int totalPagesAvailable = (int) Math.ceil(mClinicLocations.size() / CLINICS_PER_PAGE);

        iconFactory.setStyle(IconGenerator.STYLE_GREEN);
        ArrayList<IHHAPI_ClinicLocation> clinicLocations = new ArrayList<>();
        ArrayList<Marker> markers = new ArrayList<>();

        // When the requested page is past the last one, no markers are added and mClinicLocations
        // keeps every candidate.
        if (currentPageNo <= totalPagesAvailable) {
            // Markers are built from index 0 up to currentPageNo × 10, so page 2 shows the first
            // 20, not only the second ten.
            for (int index = 0; index < mClinicLocations.size(); index++) {
                IHHAPI_ClinicLocation location = mClinicLocations.get(index);
                // At the page boundary, the last shown clinic is flagged when another page exists.
                // For example, with 23 candidates on page 1, index 10 is reached and 2 ≤ 3, so
                // item 9 gets true.
                if (index == currentPageNo * CLINICS_PER_PAGE) {
                    boolean isMorePagesAvailable = (currentPageNo + 1) > totalPagesAvailable ? false : true;
                    mClinicLocations.get(index - 1).setMorePagesAvaiable(isMorePagesAvailable);
                    break;
                }
                // Each shown clinic is reset to no-more-pages first, so only the boundary item set
                // above can carry true.
                location.setMorePagesAvaiable(false);
                final Marker marker = mMap.addMarker(new MarkerOptions().position(new LatLng(location.getLatitude(),
                        location.getLongitude())));
                // Green icons are labelled 1, 2, 3… in user-distance order, matching the numbers
                // in populateSelectLayout.
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon((index + 1) + "")));
                markers.add(marker);
                clinicLocations.add(location);
            }
            // The list and markers are replaced in place with just the shown page, keeping the
            // adapter's list instance and index alignment.
            mClinicLocations.clear();
            mClinicLocations.addAll(clinicLocations);
            mMarkers.clear();
            mMarkers.addAll(markers);
        }
        // The adapter is refreshed before the camera is fitted to the clinics now listed.
        leadGenerationMapRecyclerViewAdapter.notifyDataSetChanged();
        displayMarkersWithinBounds(mClinicLocations, isResetMap);
    }

    private double getDistanceInMetres(double miles) {
        // 1609.344 metres per mile, e.g. 20 miles gives about 32186.88 m.
        return miles*1609.3440057765;
    }

    private double getDistanceInMiles(double meters) {
        // The inverse of getDistanceInMetres, e.g. 1609.344 m gives 1.0 mile.
        return meters/1609.3440057765;
    }

}
