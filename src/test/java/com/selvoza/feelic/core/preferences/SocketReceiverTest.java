/*
 * Tests that events from the socket connection reach the open screens. logIn stores the user and
 * makes sure the SocketReceiver singleton talks to this test's server, reaching its private fields
 * by reflection. Each test waits until the backend lists the user among its socket users before
 * causing an event, since an event sent earlier would be missed. Events must reload Home's feeline
 * or the open feel's comments, and a set detail listener takes them ahead of Home's.
 */
package com.selvoza.feelic.core.preferences;

import static com.selvoza.feelic.core.notifications.Feelers.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.selvoza.feelic.AppTest;
import com.selvoza.feelic.activities.feeldetail.activities.FeelDetailActivity;
import com.selvoza.feelic.activities.home.activities.HomeActivity;
import com.selvoza.feelic.common.fragments.feeline.classes.FeelineFragment;
import com.selvoza.feelic.core.entities.Comment;
import com.selvoza.feelic.core.entities.Post;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.services.impl.LoginServiceImplTest.Answer;
import com.selvoza.feelic.core.services.impl.PostServiceImpl;
import com.selvoza.feelic.core.services.impl.UserServiceImpl;

import standin.backend.StandInBackend;

import com.koushikdutta.async.http.socketio.SocketIOClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SocketReceiverTest extends AppTest {

    static boolean shows(List<Post> posts, String status) {
        // True when any post has exactly that status; a post with a null status never matches.
        for (Post p : posts) if (status.equals(p.status)) return true;
        return false;
    }

    /** Ann is the logged-in user; a socket left over from an earlier test's server is dropped as Home's back
     *  does, and one that lost its server is connected again, so the app reaches this test's server. */
    static void logIn(User ann) throws Exception {
        store(ann, true);
        Field instance = SocketReceiver.class.getDeclaredField("instance"), client = SocketReceiver.class.getDeclaredField("client");
        instance.setAccessible(true);
        client.setAccessible(true);
        // With no instance yet, getInstance creates one, which connects, so nothing more is
        // needed.
        if (instance.get(null) == null) {
            SocketReceiver.getInstance(); // connects
            return;
        }
        // A null client is treated like one that lost its server and is reconnected.
        SocketIOClient c = (SocketIOClient) client.get(SocketReceiver.getInstance());
        if (c != null && c.isConnected()) SocketReceiver.getInstance().disconnect();
        else SocketReceiver.getInstance().reconnect();
    }

    static void comment(User by, String feel, String body) {
        Answer<String> done = new Answer<>();
        PostServiceImpl.sendComment(by.userId, by.password, feel, body, done);
        done.await();
    }

    @Test
    public void aFriendsNewFeelReloadsTheOpenHome() throws Exception {
        User ann = register("Ann"), bob = register("Bob");
        befriend(ann, bob);
        logIn(ann);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        FeelineFragment feeline = (FeelineFragment) home.getSupportFragmentManager().findFragmentByTag("feelings");
        // Bob's feel is only announced to Ann once the backend sees her socket, so the test waits
        // for that first.
        await(() -> StandInBackend.socketUsers().contains(ann.userId));
        assertFalse(shows(feeline.getPosts(), "rainy"));

        feel(bob, "rainy");
        // The feeline can only gain the rainy feel through the socket event, so its appearing is
        // the proof.
        await(() -> shows(feeline.getPosts(), "rainy"));
    }

    @Test
    public void aCommentOnTheOpenFeelReloadsItsComments() throws Exception {
        User ann = register("Ann"), bob = register("Bob");
        befriend(ann, bob);
        String feel = feel(ann, "sunny");
        logIn(ann);
        Answer<Post> detail = new Answer<>();
        // The post is fetched as the app would fetch it, and the result is handed to
        // FeelDetailActivity as its post extra.
        PostServiceImpl.getPostDetail2(ann.userId, ann.password, feel, detail);
        Robolectric.buildActivity(FeelDetailActivity.class, new Intent(app(), FeelDetailActivity.class).putExtra("post", detail.await().result)).setup();
        // Non-null comments mean the first load has finished, so a later change can only come from
        // the socket event.
        await(() -> StandInBackend.socketUsers().contains(ann.userId) && FeelDetailActivity.lastPost.comments != null);

        comment(bob, feel, "nice");
        await(() -> FeelDetailActivity.lastPost.comments.size() == 1);
        assertEquals("nice", ((Comment) FeelDetailActivity.lastPost.comments.get(0)).comment);
    }

    @Test
    public void eventsReachTheDetailListenerFirstAndHomeOtherwise() throws Exception {
        User ann = register("Ann"), bob = register("Bob");
        befriend(ann, bob);
        String feel = feel(ann, "sunny");
        logIn(ann);
        List<String> home = Collections.synchronizedList(new ArrayList<String>());
        List<String> detail = Collections.synchronizedList(new ArrayList<String>());
        // The lists are synchronized because the socket callbacks write them while the test thread
        // polls them.
        SocketReceiver.getInstance().setHomeListener(home::add);
        await(() -> StandInBackend.socketUsers().contains(ann.userId));

        SocketReceiver.getInstance().setFeelDetailListener(detail::add);
        comment(bob, feel, "nice");
        await(() -> !detail.isEmpty());
        // While a detail listener is set, the comment event must not reach Home as well.
        assertTrue(home.isEmpty());
        // With the detail listener cleared, the feedback event must go to Home instead.
        SocketReceiver.getInstance().setFeelDetailListener(null);
        PostServiceImpl.sendFeedback(bob.userId, bob.password, feel, new Answer<String>());
        await(() -> !home.isEmpty());
        // The flag is cleared first, so the final assertion can only pass if handling the
        // invitation set special-event state again.
        Preferences.getInstance().setInviteSpecialEvent(false);
        User cy = register("Cy");
        UserServiceImpl.sendInvitation(cy.userId, cy.password, ann.userId, new Answer<String>());
        await(() -> home.contains(cy.userId));

        // A reconnect racing the test's own one can leave two connections, each delivering every event.
        assertEquals(Collections.singleton(feel), new HashSet<>(detail));
        // The LinkedHashSet keeps first-arrival order: the feedback event reaches Home with a null
        // payload, then the invitation with Cy's id.
        assertEquals(Arrays.asList(null, cy.userId), new ArrayList<>(new LinkedHashSet<>(home)));
        assertTrue(Preferences.getInstance().checkSpecialEventForMyFriends());
    }
}
