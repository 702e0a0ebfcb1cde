package com.selvavia.apps.boardbus;

import static com.selvavia.apps.boardbus.StandInRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Locale;

import standins.StandIns;

// SearchActivity: the current place, the destination, the menu, the tips and the ad
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    static final String PALAYAM = "MG Road Palayam Thiruvananthapuram, Kerala 695001";

    @BeforeClass
    public static void standIns() throws Exception {
        startStandIns();
    }

    /**
     * Marks the tips as displayed before each test so no tip dialog opens over the screen; commit
     * writes at once, before the activity reads the preference.
     */
    @Before
    public void tipsSeen() {
        RuntimeEnvironment.getApplication().getSharedPreferences("tipsDialogSearchActivity", 0).edit().putBoolean("displayed", true).commit();
    }

    private static String currentPlace(SearchActivity search) {
        return ((TextView) search.findViewById(R.id.currentLocationTxtView)).getText().toString();
    }

    @Test
    public void aGpsFixShowsTheGeocodedPlaceAndItsMarker() {
        // The fix has time 1000 and there is no network fix, so it alone places both the text and
        // the single marker.
        fix(LocationManager.GPS_PROVIDER, 8.5, 76.95, 1000);

        SearchActivity search = Robolectric.setupActivity(SearchActivity.class);

        assertEquals(PALAYAM, currentPlace(search));
        List<Marker> markers = map(search).getMarkers();
        assertEquals(1, markers.size());
        assertEquals(8.5, markers.get(0).getPosition().latitude, 1e-9);
    }

    @Test
    public void aCommaDecimalLocaleStillPlacesTheFix() {
        Locale locale = Locale.getDefault();
        // German writes decimals with a comma, 8,5 for 8.5, yet the screen must still find the
        // same place; the old locale comes back in finally even if the assertion fails.
        Locale.setDefault(Locale.GERMANY);
        try {
            fix(LocationManager.GPS_PROVIDER, 8.5, 76.95, 1000);

            assertEquals(PALAYAM, currentPlace(Robolectric.setupActivity(SearchActivity.class)));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void locationUpdatesStopWhileTheScreenIsPausedAndStartAgainOnResume() {
        // Pausing must drop the screen's location listener and resuming must register it again.
        fix(LocationManager.GPS_PROVIDER, 8.5, 76.95, 1000);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        ActivityController<SearchActivity> search = Robolectric.buildActivity(SearchActivity.class).setup();
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());

        search.pause();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        search.resume();
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
    }

    @Test
    public void theNewerOfTheGpsAndNetworkFixesWins() {
        // GPS at time 1000 and network at 2000: the network fix is newer, so its 8.53, 76.96
        // decides the place.
        fix(LocationManager.GPS_PROVIDER, 8.5, 76.95, 1000);
        fix(LocationManager.NETWORK_PROVIDER, 8.53, 76.96, 2000);

        SearchActivity search = Robolectric.setupActivity(SearchActivity.class);

        assertEquals("Kowdiar Road Kowdiar Thiruvananthapuram, Kerala 695003", currentPlace(search));
    }

    @Test
    public void withNoFixTheCurrentPlaceIsNotAvailable() {
        // No fix is set, and Robolectric gives each test a fresh application, so no provider has a
        // last known location.
        SearchActivity search = Robolectric.setupActivity(SearchActivity.class);

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your current location not available"));
        assertEquals("", currentPlace(search));
        assertTrue(map(search).getMarkers().isEmpty());
    }

    @Test
    public void aTappedDestinationIsSearchedInTheRouteList() {
        fix(LocationManager.GPS_PROVIDER, 8.5, 76.95, 1000);
        SearchActivity search = Robolectric.setupActivity(SearchActivity.class);

        // A tap on the map sets the destination; the search item then opens the route list with
        // both places and their coordinates.
        map(search).tapMap(new LatLng(8.5301, 76.9601));
        shadowOf(search).clickMenuItem(R.id.action_search);

        // The destination marker comes after the current-place marker, so it is at index 1.
        Marker destination = map(search).getMarkers().get(1);
        assertEquals("Destination", destination.getTitle());
        Intent routes = shadowOf(search).getNextStartedActivity();
        assertEquals(RouteListActivity.class.getName(), routes.getComponent().getClassName());
        assertEquals(PALAYAM, routes.getStringExtra("currentLocation"));
        assertEquals("Kowdiar Road Kowdiar Thiruvananthapuram, Kerala 695003", routes.getStringExtra("destinationLocation"));
        assertEquals(destination.getSnippet(), routes.getStringExtra("destinationLocation"));
        // The destination coordinates are the tapped point, 8.5301, not a position looked up for
        // the place.
        assertEquals(8.5301, routes.getDoubleExtra("destinationLat", 0), 1e-9);
        assertEquals(76.95, routes.getDoubleExtra("currentLng", 0), 1e-9);
    }

    @Test
    public void withoutADestinationSearchOpensThePlaceSearch() {
        fix(LocationManager.GPS_PROVIDER, 8.5, 76.95, 1000);
        SearchActivity search = Robolectric.setupActivity(SearchActivity.class);

        // Without a tapped destination, search opens the place search with the country of the
        // current place and its address.
        shadowOf(search).clickMenuItem(R.id.action_search);

        Intent places = shadowOf(search).getNextStartedActivity();
        assertEquals(PlaceSearchActivity.class.getName(), places.getComponent().getClassName());
        assertEquals("India", places.getStringExtra("getCurrentCountryName"));
        assertEquals(PALAYAM, places.getStringExtra("currentLocation"));
    }

    @Test
    public void shareSendsTheTextAndRateItOpensTheMarket() {
        SearchActivity search = Robolectric.setupActivity(SearchActivity.class);

        // Share sends plain text that holds the app's store id, and rate it opens a market link
        // with that same id.
        shadowOf(search).clickMenuItem(R.id.action_share);
        Intent share = shadowOf(search).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.selvavia.apps.boardbus"));

        shadowOf(search).clickMenuItem(R.id.action_rate_it);
        assertEquals("market://details?id=com.selvavia.apps.boardbus", shadowOf(search).getNextStartedActivity().getDataString());
    }

    /**
     * The tip text is the first child of the got-it button's parent; null means the latest dialog
     * is no longer showing.
     */
    private static String tipShown() {
        Dialog tip = ShadowDialog.getLatestDialog();
        return tip.isShowing() ? ((TextView) ((ViewGroup) tip.findViewById(R.id.gotItBtn).getParent()).getChildAt(0)).getText().toString() : null;
    }

    @Test
    public void theThreeTipsShowInOrderOnce() {
        // Clears the tips preference so that this opening counts as the first.
        RuntimeEnvironment.getApplication().getSharedPreferences("tipsDialogSearchActivity", 0).edit().clear().commit();
        Robolectric.setupActivity(SearchActivity.class);

        assertTrue(tipShown().contains("search button to find"));
        // Each got-it click replaces the tip with the next one, and after the third none is
        // showing.
        ShadowDialog.getLatestDialog().findViewById(R.id.gotItBtn).performClick();
        assertTrue(tipShown().contains("tap the map"));
        ShadowDialog.getLatestDialog().findViewById(R.id.gotItBtn).performClick();
        assertTrue(tipShown().contains("see the bus routes"));
        ShadowDialog.getLatestDialog().findViewById(R.id.gotItBtn).performClick();
        assertNull(tipShown());

        // A second opening shows no dialog, so the tips appear only once.
        ShadowDialog.reset();
        Robolectric.setupActivity(SearchActivity.class);
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * The fix decides which ad comes; the lambda returns null while no popup is showing, so
     * waitFor keeps polling until the ad is up.
     */
    private static PopupWindow adShownAt(double lat, double lng) throws Exception {
        fix(LocationManager.GPS_PROVIDER, lat, lng, 1000);
        Robolectric.setupActivity(SearchActivity.class);
        return waitFor(() -> {
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return popup != null && popup.isShowing() ? popup : null;
        });
    }

    @Test
    public void theAdIsShownAndATapOpensItsLinkAndCountsTheClick() throws Exception {
        PopupWindow ad = adShownAt(8.5, 76.95);

        // Tapping the image opens the ad's link and reports the click to the ad server.
        ad.getContentView().findViewById(R.id.adImgView).performClick();

        // The link is found among the application's started activities, not the search activity's.
        Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("http://www.boardbus.example/offers", link.getDataString());
        // The click report is a line starting "2|" with a field 301.
        waitFor(() -> StandIns.adServer.received().stream().anyMatch(r -> r.startsWith("2|") && r.contains("|301|")));
        ad.getContentView().findViewById(R.id.adCloseImgBtn).performClick();
        assertFalse(ad.isShowing());
    }

    @Test
    public void aTapOnAnAdWithAPhoneDialsIt() throws Exception {
        // At 8.53, 76.96 the ad carries a phone number, so a tap dials it with ACTION_CALL instead
        // of opening a link.
        PopupWindow ad = adShownAt(8.53, 76.96);

        ad.getContentView().findViewById(R.id.adImgView).performClick();

        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:04712345678", call.getDataString());
    }

    @Test
    public void adRepliesThatNeverComeCrashNothing() throws Exception {
        PopupWindow ad = adShownAt(8.5, 76.95);
        // Counts the connections broken servers have handled before the silent run starts.
        int served = brokenServed.get();

        // While the ad server closes each request unanswered, a new search screen asks for an ad
        // and the shown ad reports a tap: two connections, hence served + 2.
        withSilentAdServer(() -> {
            Robolectric.setupActivity(SearchActivity.class);
            ad.getContentView().findViewById(R.id.adImgView).performClick();
            waitFor(() -> brokenServed.get() >= served + 2);
            // Gives the app's threads time to react to the closed connections before brokenAt
            // checks that none crashed.
            Thread.sleep(300);
            return null;
        });
    }
}
