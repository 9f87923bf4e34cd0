/*
 * Tests registration and login against the backend, and defines Answer, the callback the other
 * service tests also use to wait for a call. A callback sets status, 200 on success or the error
 * code on failure, and await polls until it is set. The refusals are checked through the 401
 * status a refused call leaves.
 */
package com.selvoza.feelic.core.services.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.selvoza.feelic.AppTest;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.services.classes.CallbackService;

import standin.backend.StandInBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginServiceImplTest extends AppTest {

    /** Keeps the one answer of a call. */
    public static class Answer<T> implements CallbackService<T> {
        /**
         * status stays null until a callback has run, which is what await waits for; result is set
         * only on success.
         */
        public T result;
        public Integer status;

        @Override
        public void successResponse(T result) {
            this.result = result;
            status = 200;
        }

        @Override
        public void failureResponse(int error) {
            status = error;
        }

        public Answer<T> await() {
            // Returns this, so a caller can read .result or .status straight after waiting.
            AppTest.await(() -> status != null);
            return this;
        }
    }

    @Test
    public void registerThenLogInAndAWrongPasswordIsRefused() {
        Answer<User> registered = new Answer<>();
        LoginServiceImpl.registerWithEmail("ann@example.org", "Ann", "", "ann", "secret", "en", "female", registered);
        assertNotNull(registered.await().result.userId);

        Answer<User> login = new Answer<>();
        LoginServiceImpl.loginWithPseudo("ann", "secret", login);
        assertEquals(registered.result.userId, login.await().result.userId);

        Answer<User> wrong = new Answer<>();
        LoginServiceImpl.loginWithPseudo("ann", "nope", wrong);
        // A wrong password is answered with failure code 401, not with a user.
        assertEquals(Integer.valueOf(401), wrong.await().status);
    }

    @Test
    public void aTakenPseudoIsRefused() {
        LoginServiceImpl.registerWithEmail("ann@example.org", "Ann", "", "ann", "secret", "en", "female", new Answer<User>());
        Answer<String> check = new Answer<>();
        // Registration's answer is not awaited, so the test waits until the backend holds exactly
        // one user before checking the pseudo.
        AppTest.await(() -> StandInBackend.users().size() == 1);
        LoginServiceImpl.checkRegisterWithEmail("ann", check);
        assertEquals(Integer.valueOf(401), check.await().status);
    }
}
