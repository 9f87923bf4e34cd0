/*
 * Builds accounts, friendships, feels and comments through the app's own service classes, with
 * each call waited for by done, and starts HomeActivity the way a launch does. home clears the
 * connected user, stores the default user, starts SplashActivity with any push extras, and builds
 * Home from the intent Splash starts, so Home's own start-up path runs. The remaining helpers look
 * up the feelings fragment, idle the main looper, and check what an activity started next.
 */
package com.selvoza.feelic.activities.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import com.selvoza.feelic.AppTest;
import com.selvoza.feelic.activities.feeldetail.activities.FeelDetailActivity;
import com.selvoza.feelic.activities.home.activities.HomeActivity;
import com.selvoza.feelic.activities.splash.SplashActivity;
import com.selvoza.feelic.common.fragments.feeline.classes.FeelineFragment;
import com.selvoza.feelic.core.entities.*;
import com.selvoza.feelic.core.preferences.Preferences;
import com.selvoza.feelic.core.services.impl.*;
import com.selvoza.feelic.core.services.impl.LoginServiceImplTest.Answer;
import java.util.*;
import java.util.function.Consumer;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import standin.backend.StandInBackend;

/** Set-up through the app's own services against the stand-in, and the start as Android does it. */
public final class Scene {

	/** Runs one service call and waits for its answer. */
	public static <T> Answer<T> done(Consumer<Answer<T>> call) {
		// The Answer is handed to the service call as its callback, and the result of its await is
		// returned so callers can read the reply.
		Answer<T> a = new Answer<>();
		call.accept(a);
		return a.await();
	}

	public static User user(String pseudo, String gender) {
		// The display name is the pseudo with its first letter upper-cased, so "ann" gives "Ann";
		// an empty pseudo makes substring throw.
		String name = pseudo.substring(0, 1).toUpperCase() + pseudo.substring(1);
		return AppTest.newAccount(pseudo, name, gender);
	}

	public static void friends(User a, User b) {
		AppTest.makeFriends(a, b);
	}

	/** Posts a feel at 36.8, 10.2 with the friends tagged (and its recipients when private); gives its id. */
	public static String feel(User u, String key, int state, String status, String visibility, String place, User... with) {
		Post p = new Post();
		p.feelKey = key;
		p.feelState = state;
		p.status = status;
		p.visibility = visibility;
		p.location = new Place();
		p.location.locationName = place;
		p.location.latitude = 36.8;
		p.location.longitude = 10.2;
		// The tagged users' ids are passed twice, as tagged friends and as recipients, so a
		// private feel goes to the same users it tags.
		List<String> ids = new ArrayList<>();
		for (User w : with) ids.add(w.userId);
		Scene.<String>done(x -> PostServiceImpl.sendPost(u.userId, u.password, p, ids, ids, x));
		// The new post's id is read from the last backend entry, which relies on posts being
		// appended in order with no other post sent in between.
		return (String) StandInBackend.posts().get(StandInBackend.posts().size() - 1).get("id");
	}

	public static void comment(User u, String postId, String body) {
		Scene.<String>done(x -> PostServiceImpl.sendComment(u.userId, u.password, postId, body, x));
	}

	/** The user stored as after a past sign-in; the app starts at Splash, which opens Home. */
	public static HomeActivity home(User u) {
		return home(u, new Intent());
	}

	/** Same, with the extras a push notification gives Splash. */
	public static HomeActivity home(User u, Intent extras) {
		// Clearing the connected user makes the start read the stored default user, as after a
		// fresh launch.
		Preferences.getInstance().setConnectedUser(null);
		Preferences.getInstance().setDefaultUser(RuntimeEnvironment.getApplication(), u.userId, u.password, u.gender);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class).putExtras(extras);
		Activity splash = Robolectric.buildActivity(SplashActivity.class, i).setup().get();
		Intent[] next = new Intent[1];
		// Each check consumes one started intent, so any start before Home's is dropped; the
		// one-slot array lets the lambda hand the matching intent out.
		AppTest.await(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null
				&& next[0].getComponent().getClassName().equals(HomeActivity.class.getName()));
		return Robolectric.buildActivity(HomeActivity.class, next[0]).setup().get();
	}

	public static FeelineFragment feeline(HomeActivity home) {
		// Returns null until the feelings tab has been shown, which HomeActivityTest relies on.
		return (FeelineFragment) home.getSupportFragmentManager().findFragmentByTag("feelings");
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The id of the feel whose detail this activity opened next, for request code 2. */
	public static String openedFeel(Activity from) {
		// Takes the next for-result start off the queue, so each call consumes one entry.
		IntentForResult i = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(2, i.requestCode);
		assertEquals(FeelDetailActivity.class.getName(), i.intent.getComponent().getClassName());
		return ((Post) i.intent.getSerializableExtra("post")).postId;
	}

	/** The next activity started from this one, checked to be of that type. */
	public static Intent started(Activity from, Class<?> type) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), i.getComponent().getClassName());
		return i;
	}
}
