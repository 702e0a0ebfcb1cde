/*
 * Robolectric tests of place search: the search helper builds PlaceSearchActivity with the current
 * location, types a query and waits until the progress bar is gone. Tests read rows through the
 * list's adapter, load further pages by scrolling to the end, make the app server fail in chosen
 * ways, and check the extras of the route screen that a row or the map preview opens.
 */
package com.selvavia.apps.boardbus;

import static com.selvavia.apps.boardbus.StandInRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standins.StandIns;

@RunWith(RobolectricTestRunner.class)
public class PlaceSearchTest {

    @BeforeClass
    public static void standIns() throws Exception {
        startStandIns();
    }

    private static PlaceSearchActivity search(String query) throws Exception {
        // The extras give the current place, its coordinates and country; the coordinates and
        // country reappear in the paging request checked below.
        Intent intent = new Intent()
                .putExtra("currentLocation", "MG Road Palayam Thiruvananthapuram, Kerala 695001")
                .putExtra("currentLat", 8.5).putExtra("currentLng", 76.95)
                .putExtra("getSubLocSrc", "Palayam|Thiruvananthapuram|Kerala|India")
                .putExtra("getCurrentCountryName", "India");
        PlaceSearchActivity activity = Robolectric.buildActivity(PlaceSearchActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.placeSearchTxtView)).setText(query);
        // Typing alone starts the search; the spinner returning to GONE marks its end.
        waitFor(() -> activity.findViewById(R.id.searchProgressBar).getVisibility() == View.GONE);
        return activity;
    }

    private static ListView list(PlaceSearchActivity activity) {
        return (ListView) activity.findViewById(R.id.placeList);
    }

    private static String row(PlaceSearchActivity activity, int position, int textViewId) {
        // Rows are built from the adapter directly, so their text can be read whatever the list
        // has laid out.
        View row = list(activity).getAdapter().getView(position, null, list(activity));
        return ((TextView) row.findViewById(textViewId)).getText().toString();
    }

    @Test
    public void threeLettersListTheServersPlacesWithTheirDetails() throws Exception {
        PlaceSearchActivity activity = search("PARK");

        // The first page holds ten places; the details line joins a varying number of parts with
        // ", ", three, four and two in rows 0 to 2.
        assertEquals(10, list(activity).getCount());
        assertEquals("Gandhi Park", row(activity, 0, R.id.placeNameTxtView));
        assertEquals("Thiruvananthapuram, Kerala, India", row(activity, 0, R.id.placeDetailsTxtView));
        assertEquals("Pattom, Thiruvananthapuram, Kerala, India", row(activity, 1, R.id.placeDetailsTxtView));
        assertEquals("Kerala, India", row(activity, 2, R.id.placeDetailsTxtView));
    }

    private static void scrollToTheEnd(ListView list) throws Exception {
        // Selecting the last row and waiting for layout puts the list at its end; the scroll
        // listener, read from its private field by reflection, is then told scrolling went idle,
        // which loads the next page.
        list.setSelection(list.getCount() - 1);
        waitFor(() -> list.getLastVisiblePosition() == list.getCount() - 1);
        AbsListView.OnScrollListener scrolled = ReflectionHelpers.getField(list, "mOnScrollListener");
        scrolled.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    @Test
    public void scrollingToTheEndAppendsTheNextPageWhereTheListStands() throws Exception {
        PlaceSearchActivity activity = search("park");
        ListView list = list(activity);

        scrollToTheEnd(list);

        // Ten rows plus two from the next page; the request carries the query as typed and the
        // country and coordinates from the intent, and the list keeps its place instead of jumping
        // back to the top.
        waitFor(() -> list(activity).getCount() == 12);
        assertEquals("Akkulam Tourist Park", row(activity, 11, R.id.placeNameTxtView));
        assertTrue(StandIns.appServer.received().contains("14|17|park|India|8.5|76.95"));
        waitFor(() -> list.getLastVisiblePosition() >= 9);
    }

    @Test
    public void aFailingServerEndsTheSpinnerAndTheDialogAndShowsWhatHappened() throws Exception {
        PlaceSearchActivity activity = search("park");
        ListView list = list(activity);
        EditText query = (EditText) activity.findViewById(R.id.placeSearchTxtView);
        // No reply while paging must end in the "No more result found" toast with the dialog
        // closed; a dropped connection, while paging or for a new query, shows the connection
        // error and clears dialog and spinner; no reply to a new query shows the no-match panel.
        withBrokenAppServer(false, () -> {
            scrollToTheEnd(list);
            return waitFor(() -> "No more result found".equals(ShadowToast.getTextOfLatestToast()) && !ShadowDialog.getLatestDialog().isShowing());
        });
        withBrokenAppServer(true, () -> {
            scrollToTheEnd(list);
            waitFor(() -> connectionErrorShown(activity) && !ShadowDialog.getLatestDialog().isShowing());
            query.setText("parks");
            return waitFor(() -> connectionErrorShown(activity) && activity.findViewById(R.id.searchProgressBar).getVisibility() == View.GONE);
        });
        withBrokenAppServer(false, () -> {
            query.setText("parkz");
            return waitFor(() -> activity.findViewById(R.id.noMatchFoundRl).getVisibility() == View.VISIBLE);
        });
    }

    @Test
    public void noMatchShowsItsPanel() throws Exception {
        PlaceSearchActivity activity = search("Zanzibar");

        // An unknown place shows the no-match panel with an empty list.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noMatchFoundRl).getVisibility());
        assertEquals(0, list(activity).getCount());
    }

    @Test
    public void aRowOpensTheRoutesToItsPlace() throws Exception {
        PlaceSearchActivity activity = search("kowdiar");

        // A row click opens RouteListActivity with the place's name, coordinates and its parts
        // joined by "|" as extras.
        list(activity).getAdapter().getView(0, null, list(activity)).performClick();

        Intent routes = shadowOf(activity).getNextStartedActivity();
        assertEquals(RouteListActivity.class.getName(), routes.getComponent().getClassName());
        assertEquals("Kowdiar Square", routes.getStringExtra("destinationLocation"));
        assertEquals(8.53, routes.getDoubleExtra("destinationLat", 0), 1e-9);
        assertEquals("Kowdiar|Thiruvananthapuram|Kerala|India", routes.getStringExtra("getSubLocDest"));
    }

    @Test
    public void theMapButtonPreviewsThePlaceAndSearchOpensItsRoutes() throws Exception {
        PlaceSearchActivity activity = search("museum");

        // The row's map button shows the map panel with a marker at the place instead of leaving
        // the screen; the search button then opens the routes for that place.
        list(activity).getAdapter().getView(0, null, list(activity)).findViewById(R.id.mapImgBtn).performClick();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.mapRl).getVisibility());
        Marker place = map(activity).getMarkers().get(0);
        assertEquals(8.51, place.getPosition().latitude, 1e-9);
        activity.findViewById(R.id.searchFab).performClick();
        Intent routes = shadowOf(activity).getNextStartedActivity();
        assertEquals("Museum Gate", routes.getStringExtra("destinationLocation"));
        assertEquals(76.955, routes.getDoubleExtra("destinationLng", 0), 1e-9);
    }
}
