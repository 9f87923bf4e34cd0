// Stand-in control for the Facebook SDK (not part of the real SDK): holds the account, the friends
// and the /me/feed posts that the stand-in classes of com.facebook and com.facebook.login answer with.
package com.facebook;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The one place a run or a test sets up the Facebook stand-in.
 * <ul>
 * <li>{@link #setAccount} sets the account a login signs in with; with none set, a login is
 * cancelled (onCancel).</li>
 * <li>{@link #setFriends} sets the friend ids that the "friends" field of /me and /me/friends
 * answer.</li>
 * <li>{@link #setLoginError} makes the next logins fail with onError.</li>
 * <li>{@link #getFeedPosts} gives the parameters of every POST to /me/feed.</li>
 * <li>{@link #reset} forgets all of it and signs out.</li>
 * </ul>
 * A run without code can preset the account with the system property
 * {@code facebook.standin.account=id|name|gender|email|pictureUrl} and the friends with
 * {@code facebook.standin.friends=id1,id2}.
 */
public final class FacebookStandIn {

    /** The account a login signs in with; fields may be null except the id. */
    public static final class Account {
        public final String id, name, gender, email, pictureUrl;

        Account(String id, String name, String gender, String email, String pictureUrl) {
            this.id = id;
            this.name = name;
            this.gender = gender;
            this.email = email;
            this.pictureUrl = pictureUrl;
        }
    }

    private static Account account;
    private static final List<String> friends = new ArrayList<String>();
    private static final List<Bundle> feedPosts = new ArrayList<Bundle>();
    private static String loginError;

    static {
        String acc = System.getProperty("facebook.standin.account");
        if (acc != null && acc.trim().length() > 0) {
            String[] p = acc.split("\\|", -1);
            setAccount(p[0], at(p, 1), at(p, 2), at(p, 3), at(p, 4));
        }
        String fr = System.getProperty("facebook.standin.friends");
        if (fr != null && fr.trim().length() > 0) {
            setFriends(fr.split(","));
        }
    }

    private FacebookStandIn() {
    }

    private static String at(String[] p, int i) {
        return i < p.length && p[i].length() > 0 ? p[i] : null;
    }

    /** Sets the account that the next logins sign in with. */
    public static synchronized void setAccount(String id, String name, String gender, String email,
            String pictureUrl) {
        if (id == null) throw new IllegalArgumentException("id is required");
        account = new Account(id, name, gender, email, pictureUrl);
    }

    /** Sets the ids of the account's friends. */
    public static synchronized void setFriends(String... ids) {
        friends.clear();
        if (ids != null) {
            for (String id : ids) {
                if (id != null && id.trim().length() > 0) friends.add(id.trim());
            }
        }
    }

    /** Makes logins end in onError with this message; null goes back to normal logins. */
    public static synchronized void setLoginError(String message) {
        loginError = message;
    }

    /** The parameters of each POST to /me/feed, oldest first. */
    public static synchronized List<Bundle> getFeedPosts() {
        return Collections.unmodifiableList(new ArrayList<Bundle>(feedPosts));
    }

    /** Forgets account, friends, feed posts and login error, and signs out. */
    public static synchronized void reset() {
        account = null;
        friends.clear();
        feedPosts.clear();
        loginError = null;
        AccessToken.setCurrentAccessToken(null);
    }

    // ---- used by the stand-in classes ----

    public static synchronized Account getAccount() {
        return account;
    }

    public static synchronized List<String> getFriends() {
        return new ArrayList<String>(friends);
    }

    public static synchronized String getLoginError() {
        return loginError;
    }

    static synchronized int addFeedPost(Bundle params) {
        feedPosts.add(params == null ? new Bundle() : new Bundle(params));
        return feedPosts.size();
    }
}
