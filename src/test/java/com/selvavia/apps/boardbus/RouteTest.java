package com.selvavia.apps.boardbus;

import static com.selvavia.apps.boardbus.StandInRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.TimeZone;

import standins.StandIns;

// the route list, a route's details and its buses live
@RunWith(RobolectricTestRunner.class)
public class RouteTest {

    /**
     * Read when the class loads, before any test changes the default.
     */
    private static final TimeZone zone = TimeZone.getDefault();

    @BeforeClass
    public static void standIns() throws Exception {
        startStandIns();
    }

    /**
     * Restores the zone after every test, because TimeZone.setDefault lasts for the whole JVM, not
     * just the test that set it.
     */
    @After
    public void zoneBack() {
        TimeZone.setDefault(zone);
    }

    private static String text(android.app.Activity activity, int textViewId) {
        return ((TextView) activity.findViewById(textViewId)).getText().toString();
    }

    /**
     * Sets a GPS fix at the trip's start, 8.49, 76.95, and starts the list with those same start
     * coordinates; only the destination varies between callers. The controller is returned so that
     * a test can pause and resume the screen.
     */
    private static ActivityController<RouteListActivity> routes(double destinationLat, double destinationLng) {
        fix(LocationManager.GPS_PROVIDER, 8.49, 76.95, 1000);
        Intent intent = new Intent().putExtra("activityFlag", "1")
                .putExtra("currentLocation", "Station Road Thampanoor Thiruvananthapuram, Kerala 695001")
                .putExtra("destinationLocation", "Kowdiar Road Kowdiar Thiruvananthapuram, Kerala 695003")
                .putExtra("currentLat", 8.49).putExtra("currentLng", 76.95)
                .putExtra("destinationLat", destinationLat).putExtra("destinationLng", destinationLng);
        return Robolectric.buildActivity(RouteListActivity.class, intent).setup();
    }

    @Test
    public void theTripsRoutesAreListedAndATapOpensTheDetailsInLocalTime() throws Exception {
        // The service times in the details intent are expected in local time, so the zone is fixed
        // here to get 06:00 AM and 09:00 PM whatever zone the machine has.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        RouteListActivity activity = routes(8.53, 76.96).get();

        // The lambda yields null until the list layout is visible, so waitFor keeps polling; after
        // that it returns the ListView itself.
        ListView list = (ListView) waitFor(() -> activity.findViewById(R.id.routeListRelativeLayout).getVisibility() == View.VISIBLE
                ? activity.findViewById(R.id.routeListView) : null);
        assertEquals(2, list.getCount());
        // The adapter builds the first row afresh with no view to reuse, so its texts can be read
        // directly.
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("101 (Ordinary)", ((TextView) first.findViewById(R.id.routeNameTxtView)).getText().toString());
        assertEquals("Thampanoor - Kowdiar", ((TextView) first.findViewById(R.id.terminusTxtView)).getText().toString());
        first.performClick();

        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(RouteDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("06:00 AM", details.getStringExtra("rtSrvFrm"));
        assertEquals("09:00 PM", details.getStringExtra("rtSrvUpTo"));
        // The gap arrives as whole minutes, 20 for this route.
        assertEquals(20, details.getIntExtra("rtTimeGap", 0));
        // The tap also sends the app server a line with 101 and the current coordinates, its email
        // field left empty.
        waitFor(() -> StandIns.appServer.received().contains("15||101|8.49|76.95"));
    }

    @Test
    public void aTripWithNoRouteSaysSo() throws Exception {
        RouteListActivity activity = routes(8.48, 76.91).get();

        waitFor(() -> activity.findViewById(R.id.routeNotFoundRelativeLayout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.routeListRelativeLayout).getVisibility());
    }

    /**
     * Builds the extras that the details and live screens read; only the route id varies, and
     * every call carries the same email and current position.
     */
    private static Intent route(String rtId) {
        return new Intent().putExtra("rtId", rtId).putExtra("rtName", "101").putExtra("rtClass", "Ordinary")
                .putExtra("terminus0", "Thampanoor").putExtra("terminus1", "Kowdiar").putExtra("via", "Palayam")
                .putExtra("rtSrvFrm", "06:00 AM").putExtra("rtSrvUpTo", "09:00 PM").putExtra("rtTimeGap", 80)
                .putExtra("rtSrcLat", 8.49).putExtra("rtSrcLng", 76.95).putExtra("rtDestLat", 8.53).putExtra("rtDestLng", 76.96)
                .putExtra("rtSrcDateTime", "2026-12-17 09:10:00").putExtra("rtDestDateTime", "2026-12-17 09:30:00")
                .putExtra("getEmail", "rider@boardbus.example").putExtra("currentLat", 8.49).putExtra("currentLng", 76.95);
    }

    @Test
    public void detailsShowTheRouteTheTipOnceAndOpenItsBusesLive() throws Exception {
        RouteDetailsActivity activity = Robolectric.buildActivity(RouteDetailsActivity.class, route("101")).setup().get();

        assertEquals("101 (Ordinary)", text(activity, R.id.routeNameTxtView));
        assertEquals("Thampanoor - Kowdiar", text(activity, R.id.terminusTxtView));
        assertEquals("Palayam", text(activity, R.id.viaTxtView));
        // The 80-minute gap is shown in hours and minutes: 80 = 60 + 20, so "1 hr 20 min".
        assertEquals("Every 1 hr 20 min", text(activity, R.id.timingGapTxtView));
        assertEquals("Service available from 06:00 AM to 09:00 PM", text(activity, R.id.srvTimingTxtView));
        // The first opening shows a tip dialog, and its got-it button dismisses it.
        ShadowDialog.getLatestDialog().findViewById(R.id.gotItBtn).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        activity.findViewById(R.id.vehicleRealTimeLocationTxtView).performClick();
        assertEquals(LiveLocationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Opening the live screen also sends the route id with the email from the getEmail extra
        // and the current coordinates.
        waitFor(() -> StandIns.appServer.received().contains("16|rider@boardbus.example|101|8.49|76.95"));

        // ShadowDialog.reset forgets earlier dialogs, so a null latest dialog shows that a second
        // opening brings no tip.
        ShadowDialog.reset();
        Robolectric.buildActivity(RouteDetailsActivity.class, route("101")).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theRoutesBusesAreMarkedLiveAndATapShowsABus() throws Exception {
        // The user is placed at 8.5, 76.95, which the ETA and the User marker are based on.
        fix(LocationManager.GPS_PROVIDER, 8.5, 76.95, 1000);
        LiveLocationActivity activity = Robolectric.buildActivity(LiveLocationActivity.class, route("101")).setup().get();

        waitFor(() -> text(activity, R.id.wayToTxtView).length() > 0);
        assertEquals("Way to Kowdiar", text(activity, R.id.wayToTxtView));
        assertEquals("Aprox ETA: 0:02 hr", text(activity, R.id.etaTxtView));
        List<Marker> markers = map(activity).getMarkers();
        // The test relies on marker order: a bus stop first, the route's end at 8.53 second, the
        // user third, and the last one is the marker tapped below.
        assertEquals(5, markers.size());
        assertEquals("Bus Stop", markers.get(0).getTitle());
        assertEquals(8.53, markers.get(1).getPosition().latitude, 1e-9);
        assertEquals("User", markers.get(2).getTitle());

        assertTrue(map(activity).tapMarker(markers.get(4)));
        // After the tap on the last marker the ETA reads 0:09 instead of the first 0:02.
        assertEquals("Aprox ETA: 0:09 hr", text(activity, R.id.etaTxtView));
    }

    @Test
    public void aRouteWithNoBusesSaysSoAndOkCloses() throws Exception {
        LiveLocationActivity activity = Robolectric.buildActivity(LiveLocationActivity.class, route("201")).setup().get();

        alertTitled("Information not found").getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // After OK, the test passes only once the screen's checkVehicleCurrentLocation thread has
        // terminated.
        waitFor(() -> activity.checkVehicleCurrentLocation.getState() == Thread.State.TERMINATED);
    }

    @Test
    public void aFailingServerShowsTheConnectionErrorsAndCrashesNothing() throws Exception {
        // With reset connections, both the route list and the live screen must show the connection
        // error layout, the live one also with no dialog left showing.
        withBrokenAppServer(true, () -> {
            RouteListActivity routes = routes(8.53, 76.96).get();
            waitFor(() -> connectionErrorShown(routes));
            LiveLocationActivity live = Robolectric.buildActivity(LiveLocationActivity.class, route("101")).setup().get();
            waitFor(() -> connectionErrorShown(live) && !ShadowDialog.getLatestDialog().isShowing());
            // The back press leaves the live screen while the broken server is still in place.
            live.onBackPressed();
            return null;
        });
        withBrokenAppServer(false, () -> {
            // brokenServed counts the connections the broken server has handled, so a rise past
            // the value read here shows the details screen's request arrived.
            int served = brokenServed.get();
            Robolectric.buildActivity(RouteDetailsActivity.class, route("101")).setup().get()
                    .findViewById(R.id.vehicleRealTimeLocationTxtView).performClick();
            waitFor(() -> brokenServed.get() > served);
            // Gives the app's thread time to handle the empty reply before brokenAt checks for
            // crashed threads.
            Thread.sleep(300);
            return null;
        });
    }

    @Test
    public void locationUpdatesRunOnlyWhileARouteScreenIsInFront() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        ActivityController<RouteListActivity> routes = routes(8.53, 76.96);
        // One listener while the list is resumed, none once it is paused.
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
        routes.pause();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());

        // The live screen registers its own listener while the list stays paused.
        ActivityController<LiveLocationActivity> live = Robolectric.buildActivity(LiveLocationActivity.class, route("101")).setup();
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
        live.pause();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        live.resume();
        routes.resume();
        // Resuming both screens registers one listener each, so two.
        assertEquals(2, shadowOf(lm).getLocationUpdateListeners().size());
        live.get().onBackPressed();
    }
}
