/*
 * Lists business locations within 100 miles of a typed address or the device's current location,
 * optionally limited to locations that carry one chosen menu item. onCreateView builds the filter
 * list from every location's menu item ids, wires the search box, the locate button and a
 * draggable slide-up filter panel, and starts a Google Play services location connection. Searches
 * run through performSearch, which either geocodes the text or uses mLastLocation;
 * processLocationLatitudeLongitude then fills resultsArray sorted by distance for
 * ResultsListViewAdapter. When a current-location search starts before a location is known,
 * amSearching marks it as pending, and onConnected or its one-shot listener finishes it. Tapping a
 * result saves the text and scroll position so that onResume can rerun the search on return.
 */
package com.dorvidex.newgraphics;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.dorvidex.customclass.CustomBroadCastReceiver;
import com.dorvidex.customclass.CustomFragment;
import com.dorvidex.customclass.ReusedImageView;
import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.models.FinderLocation;
import com.dorvidex.models.MenuItem;
import com.dorvidex.models.Section;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import timber.log.Timber;

/**
 * Receives the connection callbacks of the client built in performLocationSearch, which registers
 * this fragment as both listeners.
 */
public class FinderFragment extends CustomFragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final long serialVersionUID = -6683865553184164377L;
    ResultsListViewAdapter resultsListViewAdapter;
    BeerFilterListViewAdapter beerFilterListViewAdapter;
    GoogleApiClient mGoogleApiClient;
    Location mLastLocation;
    View loadingIndicator;
    View innerTopBar;
    EditText searchEditText;
    View locateButton;
    /**
     * An empty string means no filter. The "All" entry uses id "", so choosing it clears
     * filtering. All comparisons against this id ignore case.
     */
    String filterId = "";
    ArrayList<MenuItem> filterBeerArray;
    /**
     * True while a "Current Location" search is waiting for a location fix. onConnected and its
     * location listener only run the search while this is set.
     */
    public boolean amSearching = false;
    /**
     * performSearch replaces this with a new list before each search, and both adapters read the
     * field directly.
     */
    ArrayList<FinderLocation> resultsArray = new ArrayList<>();
    ListView locationsListView;
    /**
     * Set when a result row is tapped. onResume consumes it once and reruns the search.
     */
    String lastSearch = null;
    View beerFilterView;
    /**
     * Makes the pre-draw listener position the filter panel only on the first draw after the view
     * is created.
     */
    boolean initialLoad;
    View bottomView;
    /**
     * Screen Y of the top of bottomView. It is measured lazily on the first drag move, and -1
     * means it has not been measured yet.
     */
    int filterTop = -1;
    /**
     * Last raw Y seen by the touch listener, compared with the next event to tell the drag
     * direction.
     */
    int previousY = -1;
    /**
     * Attached in onCreateView and detached in onDetach, which stores the returned value back
     * here.
     */
    CustomBroadCastReceiver onRequestPermissionsResult = null;

    /**
     * The section goes in as a Serializable argument, so Section must be serializable for the
     * Bundle to accept it.
     */
    public static FinderFragment newInstance(Section section, boolean ignore){
        FinderFragment finderFragment = new FinderFragment();

        Bundle args = new Bundle();
        args.putSerializable("section", section);
        args.putBoolean("ignorePageUpdates",ignore);
        finderFragment.setArguments(args);

        return finderFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        onRequestPermissionsResult = CustomBroadCastReceiver.createAttachBroadcastReceiver(onRequestPermissionsResult,getContext(),FinderFragment.this,"FinderFragment","LocationPermissionResponse");

        initialLoad = false;

        // Called before any view exists. It only checks permission and builds the client, and
        // onConnected touches no views because amSearching is still false at this point.
        performLocationSearch();

        setupPage("Beer Finder", currentSection.theId, true, false);

        filterBeerArray = new ArrayList<>();

        View innerView = inflater.inflate(R.layout.finder_fragment, container, false);
        filterTextView = (TextView)innerView.findViewById(R.id.filterTextView);


        // Collects one MenuItem per distinct id across all locations. Duplicates are detected by a
        // case-insensitive linear scan, and ids for which getFilterMenuItemForId returns null are
        // skipped. If the view is rebuilt while a filter is still selected, the check against
        // filterId restores the filter label.
        for(FinderLocation finderLocation : getBusiness().finderLocations) {

            for (String menuItemId : finderLocation.menuItemIds) {

                boolean containsAlready = false;

                for (MenuItem menuItem : filterBeerArray) {
                    if (menuItem.theId.equalsIgnoreCase(menuItemId)) {
                        containsAlready = true;
                    }
                }

                if (!containsAlready) {

                    MenuItem menuItem = FinderLocation.getFilterMenuItemForId(getBusiness(), menuItemId);
                    if(menuItem != null) {

                        if (menuItemId.equalsIgnoreCase(filterId)) {
                            filterTextView.setText(menuItem.title);
                        }

                        filterBeerArray.add(menuItem);
                    }
                }
            }
        }

        // Orders filters by ascending filterPosition. Collections.sort is stable, so items with
        // equal positions keep their discovery order.
        Collections.sort(filterBeerArray, new Comparator<MenuItem>() {

            @Override
            public int compare(MenuItem lhs, MenuItem rhs) {
                return Integer.compare(lhs.filterPosition, rhs.filterPosition);
            }
        });

        MenuItem allMenuItem = new MenuItem();

        // The customizations string is split on "::" with limit -1, so trailing empty fields are
        // kept. Field 1 is the title and field 3 is the image. With fewer than four fields, the
        // index error is swallowed: for example, "x::Everything" sets the title to "Everything"
        // and leaves the image unset.
        if (currentSection.customizations != null && currentSection.customizations.length() > 0) {
            try {
                String[] customValues = currentSection.customizations.split("::",-1);
                allMenuItem.title = customValues[1];
                allMenuItem.filterImage = customValues[3];
            } catch (Exception e) {
            }
        } else {
            allMenuItem.title = "All";
        }

        allMenuItem.theId = "";
        // Inserted after sorting so that the "All" entry always stays first, whatever its
        // filterPosition.
        filterBeerArray.add(0, allMenuItem);

        bottomView = innerView.findViewById(R.id.bottomArea);
        innerTopBar = innerView.findViewById(R.id.innerTopBar);
        loadingIndicator = innerView.findViewById(R.id.progressBar1);

        locationsListView = (ListView)innerView.findViewById(R.id.locationsListView);

        searchEditText = (EditText)innerView.findViewById(R.id.searchEditText);
        searchEditText.setImeActionLabel("Search", KeyEvent.KEYCODE_ENTER);
        // A hardware Enter starts a search on key down only. Returning true for both the down and
        // up events of Enter consumes the key, so the field never handles it itself.
        searchEditText.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getAction() == KeyEvent.ACTION_DOWN) {

                    if(keyCode == KeyEvent.KEYCODE_ENTER) {
                        performSearch();
                    }
                }

                return keyCode == KeyEvent.KEYCODE_ENTER;
            }
        });
        // Covers the soft keyboard's Done action. Returning false leaves the default editor-action
        // handling in place.
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if(actionId == EditorInfo.IME_ACTION_DONE){

                    performSearch();
                }

                return false;
            }
        });

        locateButton = innerView.findViewById(R.id.locateButton);
        // Builds the client if it does not exist yet, then writes the exact text that
        // performSearch treats as a current-location request.
        locateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performLocationSearch();
                searchEditText.setText("Current Location");
                performSearch();
            }
        });

        beerFilterView = innerView.findViewById(R.id.beerFilter);
        // Runs before every draw, but initialLoad limits the work to the first one. The margin is
        // set so that only the button strip shows: for example, a bottomView height of 800 and a
        // button layout height of 100 give a margin of 700, the closed position. The panel is made
        // visible only after this margin is set.
        beerFilterView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        if(!initialLoad){

                            initialLoad = true;

                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)beerFilterView.getLayoutParams();
                            layoutParams.bottomMargin = bottomView.getHeight() - beerFilterView.findViewById(R.id.beerFilterButtonLayout).getHeight();
                            beerFilterView.setLayoutParams(layoutParams);

                            beerFilterView.setVisibility(View.VISIBLE);

                        }
                        return true;
                    }
                });

        View filterButtonLayout = innerView.findViewById(R.id.beerFilterButtonLayout);
        // The keyboard is hidden first so it does not cover the panel. A margin anywhere other
        // than 0 counts as closed, so tapping a half-dragged panel opens it.
        filterButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeKeyboard();
                setFilterViewOpenClosed(!isFilterViewOpened());
            }
        });

        // Consumes every event, so the click listener above runs only through performClick on
        // ACTION_UP. During a move, the margin follows the finger and is clamped between the
        // closed value and 0.
        filterButtonLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int currentY = (int)event.getRawY();
                switch (event.getAction() & MotionEvent.ACTION_MASK) {

                    case MotionEvent.ACTION_DOWN:
                        previousY = currentY;
                        break;

                    case MotionEvent.ACTION_MOVE:

                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)beerFilterView.getLayoutParams();

                        if (filterTop < 0) {
                            // Perform the getLocationOnScreen once.
                            int[] location = new int[2];
                            bottomView.getLocationOnScreen(location);
                            filterTop = location[1];
                        }

                        int buttonHeight = beerFilterView.findViewById(R.id.beerFilterButtonLayout).getHeight();

                        /* setting the parameters */
                        int offset = (currentY - filterTop + buttonHeight) - beerFilterView.findViewById(R.id.filterButton).getHeight();

                        // An offset smaller than the button strip snaps the panel to closed. With
                        // the example numbers, a finger at 420 gives an offset of 80, and 80-100
                        // is negative, so the margin becomes 700.
                        if((offset - beerFilterView.findViewById(R.id.beerFilterButtonLayout).getHeight()) < 0) {
                            layoutParams.bottomMargin = bottomView.getHeight() - buttonHeight;
                        } else if(offset > bottomView.getHeight()){ // don't move any more

                            layoutParams.bottomMargin = 0;

                        } else {

                            layoutParams.bottomMargin = bottomView.getHeight() - offset;
                        }

                        beerFilterView.setLayoutParams(layoutParams);

                        break;

                    case MotionEvent.ACTION_UP:

                        // Releasing is handled as a click
                        v.performClick();
                        break;
                }

                // Moving down marks the gesture as opening and moving up marks it as closing. An
                // unchanged Y keeps the earlier value, so a plain tap leaves "" and the click
                // follows the current state. On ACTION_UP this runs after performClick, so
                // whatever it sets is what the animation frames and the delayed runnable read
                // afterwards.
                if(currentY > previousY){ // trying to open
                    clickOverride = "open";
                } else if(currentY < previousY) { // trying to close
                    clickOverride = "close";
                }

                previousY = currentY;

                return true;
            }
        });

        ListView beerFilterListView = (ListView)innerView.findViewById(R.id.beerFilterListView);
        beerFilterListViewAdapter = new BeerFilterListViewAdapter();
        beerFilterListView.setAdapter(beerFilterListViewAdapter);

        resultsListViewAdapter = new ResultsListViewAdapter();
        locationsListView.setAdapter(resultsListViewAdapter);

        // The cast requires the layout to give filterButton a shape background.
        GradientDrawable filterDrawable = (GradientDrawable)innerView.findViewById(R.id.filterButton).getBackground();

        filterDrawable.setColor(Color.BLACK);

        return innerView;
    }

    /**
     * "open" or "close" from a drag overrides the open argument of setFilterViewOpenClosed, and ""
     * means the argument decides. It is cleared when each animation's final margin is applied.
     */
    String clickOverride = "";

    /**
     * Animates bottomMargin from its current value either to the closed value (bottomView height
     * minus the button height) or to 0, which is open. The duration scales with the distance left,
     * up to 500 ms. Example: with heights 800 and 100 and a starting margin of 350, opening takes
     * 350/700*500 = 250 ms, while closing takes (1-350/800)*500 = 281 ms.
     */
    public void setFilterViewOpenClosed(final boolean open){

        int visibleTime;

        final RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams)beerFilterView.getLayoutParams();

        final int startingMargin = rlParams.bottomMargin;

        // The distance still to travel when closing. The start margin plus this value always
        // equals the closed margin.
        final int amountOffscreen = bottomView.getHeight() - beerFilterView.findViewById(R.id.beerFilterButtonLayout).getHeight() - startingMargin;

        Animation anim = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t)
            {

                // The panel closes when a drag said "close", or when closing was asked for and no
                // drag said "open". Every other case opens it. The runnable below repeats this
                // same test.
                if((clickOverride != null && clickOverride.equalsIgnoreCase("close")) || (!open && !(clickOverride != null && clickOverride.equalsIgnoreCase("open")))) {

                    rlParams.bottomMargin = (int) (amountOffscreen * interpolatedTime) + startingMargin;

                } else {

                    rlParams.bottomMargin = (int)(startingMargin - (startingMargin * interpolatedTime));
                }

                beerFilterView.setLayoutParams(rlParams);
            }
        };

        // Closing measures the fraction against the full bottomView height, while opening measures
        // it against the travel range without the button strip, so the two give different
        // durations for the same margin.
        if(clickOverride != null && clickOverride.equalsIgnoreCase("close")) {
            visibleTime = (int)(((float) 1 - ((float)startingMargin / (float) bottomView.getHeight())) * 500);
        } else {

            if(!open) {
                if(clickOverride != null && clickOverride.equalsIgnoreCase("open")) {
                    visibleTime = (int) (((float)startingMargin /(float) (bottomView.getHeight() - beerFilterView.findViewById(R.id.beerFilterButtonLayout).getHeight())) * 500);
                } else {
                    visibleTime = (int) ((1 - ((float) startingMargin / (float) bottomView.getHeight())) * 500);
                }
            } else {
                visibleTime = (int) (((float)startingMargin /(float) (bottomView.getHeight() - beerFilterView.findViewById(R.id.beerFilterButtonLayout).getHeight())) * 500);
            }
        }

        anim.setDuration(visibleTime);
        beerFilterView.startAnimation(anim);

        long delay = visibleTime;


        // The Handler is bound to the calling thread's looper, which is the UI thread for these
        // callers. After the same delay, it writes the exact end margin, because per-frame int
        // truncation can stop the animation short. It then clears the override and the animation.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if((clickOverride != null && clickOverride.equalsIgnoreCase("close")) || !open && !(clickOverride != null && clickOverride.equalsIgnoreCase("open"))) {

                    rlParams.bottomMargin = amountOffscreen + startingMargin;
                } else {
                    rlParams.bottomMargin = 0;
                }

                beerFilterView.setLayoutParams(rlParams);

                clickOverride = "";
                beerFilterView.clearAnimation();
            }
        }, delay);
    }

    /**
     * Only a margin of exactly 0 counts as open, so any partially dragged position reads as
     * closed.
     */
    public boolean isFilterViewOpened(){

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)beerFilterView.getLayoutParams();

        if(layoutParams.bottomMargin == 0){
            return true;
        }
        return false;
    }

    /**
     * Reruns the search saved when a result was tapped. The field is cleared first, so the search
     * runs only once, and processLocationLatitudeLongitude restores the saved scroll position.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(lastSearch != null && lastSearch.length() > 0) {
            searchEditText.setText(lastSearch);
            lastSearch = null;
            performSearch();
        }
    }

    /**
     * Needs an attached activity. Requesting focus on the locate button takes focus away from the
     * search field.
     */
    public void closeKeyboard() {

        InputMethodManager imm =  (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

        locateButton.requestFocus();
    }

    /**
     * Has three modes: empty text clears the results, "Current Location" (case-insensitive) uses
     * the device location, and any other text is geocoded.
     */
    public void performSearch() {

        closeKeyboard();

        // The adapter reads this field on each call, so swapping the list needs no rebinding, only
        // the notifyDataSetChanged in processLocationLatitudeLongitude.
        resultsArray = new ArrayList<>();

        // did the user enter in an address
        if(searchEditText.getText().length() == 0) { // no address or location

            // resultsArray was just emptied, so this hides the list and the spinner.
            stopSearching();

        } else {

            if(searchEditText.getText().toString().equalsIgnoreCase("Current Location")) { // we want current location

                startSearching();
                amSearching = true;

                // Without a known location, the spinner stays and amSearching stays true until
                // onConnected or the location listener delivers a fix.
                if(mLastLocation != null){

                    amSearching = false;
                    processLocationLatitudeLongitude(mLastLocation); // we already have our location, lets go search it
                }
            } else { // we have an address, lets try to find it and see what we get

                startSearching();

                Geocoder geocoder = new Geocoder(getActivity());

                List<Address> addresses = null;

                try {

                    // Geocoder.getFromLocationName blocks the calling thread while it looks up the
                    // text, asking for at most one match. An empty result list makes get(0) throw,
                    // and the catch below shows the same alert as a null result.
                    addresses = geocoder.getFromLocationName(searchEditText.getText().toString(), 1);

                    if (addresses != null) {

                        Address address = addresses.get(0);

                        Location finderLocation = new Location("");
                        finderLocation.setLatitude(address.getLatitude());
                        finderLocation.setLongitude(address.getLongitude());

                        processLocationLatitudeLongitude(finderLocation);

                    } else {
                        stopSearching();
                        UniversalMethods.showAlert(getActivity(),"Something went wrong searching for the address you entered. Double check your address and internet connection and try again.");
                    }

                } catch (Exception e) {
                    stopSearching();
                    UniversalMethods.showAlert(getActivity(),"Something went wrong searching for the address you entered. Double check your address and internet connection and try again.");
                    Timber.d(e, "ERROR HERE ADDRESS TO LATLNG");
                }
            }
        }
    }

    /**
     * Builds and connects the client only while the field is null. If coarse location is not
     * granted, it requests the permission with request code 0 and builds nothing, so a later call
     * (for example from the locate button) builds the client. Because the field stays set after
     * the location listener disconnects the client, later calls do not reconnect it.
     */
    public void performLocationSearch(){
        if(mGoogleApiClient == null) {
            try {
                int coarseLocPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);
                if (PackageManager.PERMISSION_GRANTED != coarseLocPermission) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
                } else {
                    mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                            .addConnectionCallbacks(this)
                            .addOnConnectionFailedListener(this)
                            .addApi(LocationServices.API)
                            .build();
                    mGoogleApiClient.connect();
                }
            } catch (Exception e) { // permission check failed, connect anyway
                mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API)
                        .build();
                mGoogleApiClient.connect();
            }
        }
    }

    public void startSearching() {
        loadingIndicator.setVisibility(View.VISIBLE);
        locationsListView.setVisibility(View.GONE);
    }

    /**
     * Also ends any pending current-location wait. The list is shown only when there are results.
     */
    public void stopSearching() {

        amSearching = false;

        if(resultsArray.size() > 0) {
            locationsListView.setVisibility(View.VISIBLE);
        } else {
            locationsListView.setVisibility(View.GONE);
        }

        loadingIndicator.setVisibility(View.GONE);
    }

    /**
     * Keeps locations that have menu items and non-empty coordinates, that lie under 100 miles
     * away, and that list filterId when a filter is set. It appends to resultsArray without
     * clearing it, relying on performSearch having replaced the list.
     */
    public void processLocationLatitudeLongitude(Location startingPoint){


        for(FinderLocation finderLocation : getBusiness().finderLocations) {

            if(finderLocation.menuItemIds.size() > 0) { // weird location with no items

                if(finderLocation.latitude.length() > 0 && finderLocation.longitude.length() > 0) {// make sure we actually have a latitude and longitude

                    Location finderLocationLocation = new Location("");
                    finderLocationLocation.setLatitude(Double.parseDouble(finderLocation.latitude));
                    finderLocationLocation.setLongitude(Double.parseDouble(finderLocation.longitude));

                    // distanceTo returns meters. Example: 16093 m is 16.093 km, and times 0.62137
                    // that is about 10.0 miles.
                    float distance = startingPoint.distanceTo(finderLocationLocation);
                    double distanceInKM = distance / 1000.0;
                    double distanceInMiles = distanceInKM * 0.62137;

                    if(distanceInMiles < 100) {

                        //are we filtering
                        if (filterId.length() > 0) {

                            boolean matches = false;

                            for (String menuItemId : finderLocation.menuItemIds) {
                                if (menuItemId.equalsIgnoreCase(filterId)) {
                                    matches = true;
                                }
                            }

                            if (matches) {
                                // The distance is written onto the shared FinderLocation object,
                                // and the sort and the result rows then read it from there.
                                finderLocation.distanceTemp = distanceInMiles;
                                resultsArray.add(finderLocation);
                            }

                        } else {
                            finderLocation.distanceTemp = distanceInMiles;
                            resultsArray.add(finderLocation);
                        }
                    }
                }
            }
        }

        // Nearest first.
        Collections.sort(resultsArray, new Comparator<FinderLocation>() {

            @Override
            public int compare(FinderLocation lhs, FinderLocation rhs) {
                return ((Double)lhs.distanceTemp).compareTo(rhs.distanceTemp);
            }
        });


        resultsListViewAdapter.notifyDataSetChanged();

        if(resultsArray.size() == 0) { // we have no locations within 100 miles of the search point
            UniversalMethods.showAlert(getActivity(),"We were unable to find any results within 100 miles of the search.");
        } else {
            // A position saved by a result tap is restored. Otherwise the list jumps to the top.
            if(lastIndex == -1 && lastTop == -1) {
                locationsListView.setSelectionAfterHeaderView();
            } else {
                locationsListView.setSelectionFromTop(lastIndex, lastTop);
            }
        }

        // Reset so that only the first search after returning restores the scroll position.
        lastIndex = -1;
        lastTop = -1;

        stopSearching();
    }

    @Override
    public void onConnected(Bundle connectionHint) {

        // Uses the cached fix when there is one and runs the search only if one is pending. A
        // connection made at fragment creation just stores the location.
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (mLastLocation != null) {

            if(amSearching) {
                processLocationLatitudeLongitude(mLastLocation); // we already have our location, lets go search it
            }

        } else { // we need to query for the users location....

            // Asks for a single update. The listener stores it, finishes any pending search, then
            // unregisters itself and disconnects the client.
            LocationRequest locationRequest = new LocationRequest();
            locationRequest.setNumUpdates(1);
            locationRequest.setExpirationTime(10000);
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, new com.google.android.gms.location.LocationListener() {

                @Override
                public void onLocationChanged(Location location) {

                    mLastLocation = location;
                    if(amSearching) {
                        processLocationLatitudeLongitude(mLastLocation);
                    }

                    LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
                    mGoogleApiClient.disconnect();
                }
            });
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onDetach() {
        // Detaches the receiver registered in onCreateView and keeps the returned value in the
        // field.
        onRequestPermissionsResult = CustomBroadCastReceiver.detachBroadcastReceiver(getActivity(),onRequestPermissionsResult);
        super.onDetach();
    }

    @Override
    public void onDestroy(){
        // The client may already have been disconnected by the location listener.
        if(mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Rows come straight from resultsArray by position. getItem returns null, and item ids are the
     * row positions.
     */
    public class ResultsListViewAdapter extends BaseAdapter implements Serializable {

        private static final long serialVersionUID = -2910299967368963739L;

        @Override
        public int getCount() {
            if(resultsArray == null){
                return 0;
            }
            return resultsArray.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.finderresult_item, parent, false);
            }

            TextView titleTextView = (TextView)convertView.findViewById(R.id.titleTextView);
            TextView distanceTextView = (TextView)convertView.findViewById(R.id.distanceTextView);

            final FinderLocation finderLocation = resultsArray.get(position);

            titleTextView.setText(finderLocation.name);


            // Formats with the default locale to one decimal place, for example 12.345 becomes
            // "12.3".
            distanceTextView.setText(String.format("%.1f",finderLocation.distanceTemp));

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Saves the first visible row and its top offset inside the list padding (0
                    // when no child exists), plus the search text, so that the search and its
                    // scroll position can be restored when this fragment resumes.
                    lastIndex = locationsListView.getFirstVisiblePosition();
                    View vx = locationsListView.getChildAt(0);
                    lastTop = (vx == null) ? 0 : (vx.getTop() - locationsListView.getPaddingTop());

                    lastSearch = searchEditText.getText().toString();
                    UniversalMethods.pushToFragment(getActivity(), FinderDetailsFragment.newInstance(currentSection,false,finderLocation));
                }
            });

            return convertView;
        }
    }

    /**
     * Shows the selected filter's title. onCreateView sets it when the view is rebuilt, and filter
     * row taps update it.
     */
    TextView filterTextView;

    /**
     * Rows are recycled. The font and the tinted check mark are set only when a row is first
     * inflated, and the per-position state below is applied on every call.
     */
    public class BeerFilterListViewAdapter extends BaseAdapter implements Serializable {

        private static final long serialVersionUID = 3082488615194201033L;

        @Override
        public int getCount() {
            if (filterBeerArray == null) {
                return 0;
            }
            return filterBeerArray.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * The theme-aware getDrawable call is guarded by the SDK check just below.
         */
        @SuppressLint("NewApi")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.finderfilter_item, parent, false);

                TextView titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
                UniversalMethods.setCustomFontTrebuchet(getActivity(), titleTextView);

                ReusedImageView checkMarkImageView = (ReusedImageView) convertView.findViewById(R.id.checkMarkImageView);

                Drawable bmap;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    bmap = getResources().getDrawable(R.drawable.check_mark,getActivity().getTheme());
                } else {
                    bmap = getResources().getDrawable(R.drawable.check_mark);
                }

                bmap.setColorFilter(Color.rgb(238,178,48), PorterDuff.Mode.SRC_ATOP);
                checkMarkImageView.setImageDrawable(bmap);
            }

            TextView titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
            ReusedImageView filterImageView = (ReusedImageView) convertView.findViewById(R.id.filterImageView);
            ReusedImageView checkMarkImageView = (ReusedImageView) convertView.findViewById(R.id.checkMarkImageView);

            final MenuItem filterItem = filterBeerArray.get(position);

            titleTextView.setText(filterItem.title);

            // Prefers filterImage and falls back to picture when filterImage is empty.
            if(filterItem.filterImage.length() > 0){
                filterImageView.setImageWithName(filterItem.filterImage, UniversalMethods.getMenuPlaceholderInt());
            } else {
                filterImageView.setImageWithName(filterItem.picture, UniversalMethods.getMenuPlaceholderInt());
            }

            // With no filter selected, the "All" row (id "") shows as selected.
            if (filterId.equalsIgnoreCase(filterItem.theId)) {
                titleTextView.setTextColor(Color.rgb(238,178,48));
                checkMarkImageView.setVisibility(View.VISIBLE);
            } else {
                titleTextView.setTextColor(Color.WHITE);
                checkMarkImageView.setVisibility(View.INVISIBLE);
            }

            // Selecting a filter redraws the check marks, updates the label, closes the panel (a
            // pending drag override still applies) and reruns the search with the current text.
            // With empty text, the search just clears the results.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    filterId = filterItem.theId;

                    beerFilterListViewAdapter.notifyDataSetChanged();

                    filterTextView.setText(filterItem.title);

                    setFilterViewOpenClosed(false);

                    performSearch();
                }
            });

            return convertView;
        }
    }
}
