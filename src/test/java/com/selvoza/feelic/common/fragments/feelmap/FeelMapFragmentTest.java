/*
 * Tests the feel map fragment. It is built for the connected user or for another user, hosted in a
 * plain FragmentActivity, and waited on until its progress bar is gone. Markers are grouped per
 * place and titled with a check-in count and a percentage. Another user's map shows only for a
 * friend when that user shares it with friends. A map with no places, or one not shared, hides the
 * main layout and shows a message instead.
 */
package com.selvoza.feelic.common.fragments.feelmap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.selvoza.feelic.AppTest;
import com.selvoza.feelic.R;
import com.selvoza.feelic.common.fragments.feelmeter.Accounts;
import com.selvoza.feelic.core.entities.User;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FeelMapFragmentTest extends AppTest {

    /** Shows the map as HomeActivity (own map) or ProfileActivity (user's map) make it. */
    private static FragmentActivity open(User forUser) {
        FragmentActivity a = Accounts.activity();
        // A null user takes the own-map constructor, as Home does; otherwise the map is of that
        // user, as Profile does.
        FeelMapFragment f = forUser == null ? new FeelMapFragment(a) : new FeelMapFragment(forUser, a);
        // commitNow attaches the fragment synchronously, so its views exist before loaded waits on
        // them.
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        return loaded(a);
    }

    private static FragmentActivity loaded(FragmentActivity a) {
        // Runs two seconds of delayed main-looper work, then waits until loading ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        await(() -> a.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        return a;
    }

    private static GoogleMap map(FragmentActivity a) {
        return ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map_layout)).getMap();
    }

    private static String message(FragmentActivity a) {
        TextView t = (TextView) a.findViewById(R.id.no_feel_map_shared);
        // Returns null while the message view is hidden, so a null assertion means no message is
        // shown.
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
    }

    @Test
    public void ownMapShowsAMarkerPerPlace() {
        User me = Accounts.signIn("ann");
        // 1 happy and 6 sad at the cafe: 2 / 14 = 0.14; a feel with no place has no marker
        for (int i = 0; i < 7; i++) Accounts.feel(me, i == 0 ? 2 : 0, "Cafe", 36.8, 10.18);
        Accounts.feel(me, 2, null, 0, 0);

        FragmentActivity a = open(null);
        assertEquals(1, map(a).getMarkers().size());
        Marker m = map(a).getMarkers().get(0);
        // Seven feels at one place give one marker titled with 7 check-ins and 14.0 %, which is
        // below the happy share and gives the sad icon; the camera zooms to 9.
        assertEquals("7 check-ins - 14.0 % (sad)", m.getTitle());
        assertEquals(R.drawable.feelmap_sad, m.getIcon().getResourceId());
        assertEquals(36.8, m.getPosition().latitude, 1e-9);
        assertEquals(9f, map(a).getCameraPosition().zoom, 0f);
        assertEquals(null, message(a));
    }

    @Test
    public void anotherUsersMapIsShownToAFriendAndNotSharedWithAStranger() {
        User bob = Accounts.register("bob");
        // Map visibility "friends" lets Ann see Bob's map and keeps it from a stranger.
        Accounts.editSettings(bob, "public", "friends");
        Accounts.feel(bob, 2, "Park", 48.85, 2.35);
        User ann = Accounts.signIn("ann");
        Accounts.befriend(ann, bob);

        FragmentActivity a = open(bob);
        assertEquals(R.drawable.feelmap_happy, map(a).getMarkers().get(0).getIcon().getResourceId());
        // the system recreates the screen, e.g. on rotation: still bob's map, not ann's own
        ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class).setup();
        // A fresh screen holding Bob's map is recreated; after the rebuild it must still show his
        // one marker.
        c.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FeelMapFragment(bob, c.get())).commitNow();
        FragmentActivity r = loaded(c.recreate().get());
        assertEquals(1, map(r).getMarkers().size());

        // Signing in Cat makes a stranger the connected user, so Bob's map is refused.
        Accounts.signIn("cat");
        FragmentActivity b = open(bob);
        assertEquals(b.getString(R.string.feelmap_no_shared), message(b));
        assertEquals(View.GONE, b.findViewById(R.id.mainLayout).getVisibility());
        assertEquals(0, map(b).getMarkers().size());
    }

    @Test
    public void aMapWithNoPlacesSaysItIsEmpty() {
        User me = Accounts.signIn("ann");
        // The only feel has no place, so no marker exists and the empty message shows.
        Accounts.feel(me, 2, null, 0, 0);
        FragmentActivity a = open(null);
        assertEquals(a.getString(R.string.feelmap_empty), message(a));
        assertEquals(View.GONE, a.findViewById(R.id.mainLayout).getVisibility());
    }
}
