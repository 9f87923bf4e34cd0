/*
 * Gives every test a fresh StandInBackend and helpers that set up accounts and friendships through
 * the app's own service classes. Each helper passes an Answer as the callback and reads the
 * outcome through Answer.await. The static await is the polling loop that the subclasses also use:
 * it alternates running the main looper's queued tasks with short sleeps.
 */
package com.selvoza.feelic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.services.impl.LoginServiceImpl;
import com.selvoza.feelic.core.services.impl.LoginServiceImplTest.Answer;
import com.selvoza.feelic.core.services.impl.UserServiceImpl;

import java.util.concurrent.Callable;

import standin.backend.StandInBackend;

import org.junit.After;
import org.junit.Before;

/**
 * Base of the tests that reach the stand-in backend: a fresh server for each test, and a bounded
 * wait for Retrofit's answers, which arrive on the main looper.
 */
public abstract class AppTest {

    @Before
    public void startBackend() {
        StandInBackend.start();
    }

    @After
    public void stopBackend() {
        StandInBackend.stop();
    }

    /** An account registered by e-mail through the app's own service, password "secret". */
    public static User newAccount(String pseudo, String name, String gender) {
        Answer<User> a = new Answer<>();
        LoginServiceImpl.registerWithEmail(pseudo + "@example.org", name, "", pseudo, "secret", "en", gender, a);
        return a.await().result;
    }

    /** inviter invites, accepter accepts; both answers must be 200. */
    public static void makeFriends(User inviter, User accepter) {
        Answer<String> sent = new Answer<>();
        UserServiceImpl.sendInvitation(inviter.userId, inviter.password, accepter.userId, sent);
        assertEquals(Integer.valueOf(200), sent.await().status);
        Answer<String> ok = new Answer<>();
        UserServiceImpl.acceptInvitation(accepter.userId, accepter.password, inviter.userId, ok);
        assertEquals(Integer.valueOf(200), ok.await().status);
    }

    /**
     * Polls for up to 10000 ms, which is about 500 rounds of 20 ms plus the work done in each. If
     * the condition is already true, it returns before the looper is idled. Exceptions from the
     * condition are wrapped in AssertionError, while the timeout assertion is an Error and passes
     * through unwrapped.
     */
    public static void await(Callable<Boolean> done) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!done.call()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
