/*
 * Keeps one lazily created Socket.IO connection and forwards its events to two optional listeners.
 * The connection opens asynchronously, so client stays null until it completes, and the emitting
 * methods do nothing before then. Each successful connect installs the handlers, registers the
 * logged-in user, replays any remembered public post and makes a disconnect trigger a reconnect.
 * "friends" and "post" reach the home listener; "comment" and "feedback" reach the detail listener
 * if one is set, and otherwise reach the home listener with null.
 */
package com.selvoza.feelic.core.preferences;

import android.util.Log;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.ConnectCallback;
import com.koushikdutta.async.http.socketio.DisconnectCallback;
import com.koushikdutta.async.http.socketio.EventCallback;
import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.selvoza.feelic.core.entities.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocketReceiver {
    /**
     * Created and connected by the first getInstance call.
     */
    private static SocketReceiver instance;
    private SocketIOClient client;
    private SocketListener homeListener;
    private SocketListener feelDetailListener;
    /**
     * Last subscribed public post, replayed after each reconnect; cleared when the post is removed
     * or the detail listener is unset.
     */
    private String lastPostId;

    public static SocketReceiver getInstance() {
        if (instance == null) {
            instance = new SocketReceiver();
            instance.connectSocket();
        }
        return instance;
    }

    private void connectSocket() {
        String ip = Preferences.getInstance().getServerIP();
        // The port is appended directly to the stored address, so that address must carry no port
        // of its own.
        SocketIOClient.connect(AsyncHttpClient.getDefaultInstance(), ip + ":3000", new ConnectCallback() {
            @Override
            public void onConnectCompleted(Exception ex, SocketIOClient client) {
                // On failure only the stack trace is printed; no handlers are installed and no
                // retry is scheduled here.
                if (ex != null) {
                    ex.printStackTrace();
                } else {
                    Log.e("SOCKET", "CONNECTED");
                    // Set before initListeners, which uses it.
                    SocketReceiver.this.client = client;
                    initListeners();
                }
            }
        });
    }

    private void initListeners() {
        // A dropped link calls reconnect, which runs this method again on the new client and so
        // restores the subscriptions.
        client.setDisconnectCallback(new DisconnectCallback() {
            @Override
            public void onDisconnect(Exception e) {
                Log.e("SOCKET", "DISCONNECTED");
                reconnect();
            }
        });
        // Uses the user saved at connect time; a user who logs in later is registered only on the
        // next connection.
        User cUser = Preferences.getInstance().getConnectedUser();
        if (cUser != null) {
            registerSocket(cUser.userId);
        }
        if (lastPostId != null) {
            client.emit("registerSocketForPublicPost", new JSONArray().put(lastPostId));
        }

        client.on("friends", new EventCallback() {
            @Override
            public void onEvent(JSONArray jsonArray, Acknowledge acknowledge) {
                try {
                    Log.e("SOCKET", "FRIENDS");
                    // An empty array or a non-object payload raises JSONException, which is caught
                    // and only logged, so the listener is not called.
                    JSONObject data = jsonArray.getJSONObject(0);
                    if (homeListener != null) {
                        homeListener.didReceiveEvent(data.getString("userId"));
                    }
                    // Set even when no home listener is registered, so the invite is still
                    // recorded in Preferences.
                    Preferences.getInstance().setInviteSpecialEvent(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        client.on("post", new EventCallback() {
            @Override
            public void onEvent(JSONArray jsonArray, Acknowledge acknowledge) {
                try {
                    Log.e("SOCKET", "POST");
                    JSONObject data = jsonArray.getJSONObject(0);
                    if (homeListener != null) {
                        homeListener.didReceiveEvent(data.getString("userId"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        client.on("comment", new EventCallback() {
            @Override
            public void onEvent(JSONArray jsonArray, Acknowledge acknowledge) {
                try {
                    Log.e("SOCKET", "COMMENT");
                    JSONObject data = jsonArray.getJSONObject(0);
                    Log.e("SOCKET", "COMMENT_DATA/" + data);
                    // The detail listener takes priority and gets the post id; only when it is
                    // absent does the home listener get called, with null.
                    if (feelDetailListener != null) {
                        feelDetailListener.didReceiveEvent(data.getString("postId"));
                    } else if (homeListener != null) {
                        homeListener.didReceiveEvent(null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        client.on("feedback", new EventCallback() {
            @Override
            public void onEvent(JSONArray jsonArray, Acknowledge acknowledge) {
                try {
                    Log.e("SOCKET", "FEEDBACK");
                    JSONObject data = jsonArray.getJSONObject(0);
                    if (feelDetailListener != null) {
                        feelDetailListener.didReceiveEvent(data.getString("postId"));
                    } else if (homeListener != null) {
                        homeListener.didReceiveEvent(null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Requires a non-null client; it is called only from initListeners after a connect.
     */
    private void registerSocket(String id) {
        client.emit("registerSocket", new JSONArray().put(id));
        Log.e("SOCKET", "REGISTRED");
    }

    public void registerSocketForPublicPost(String id) {
        // Before the connection completes, the call is dropped and lastPostId is not stored, so a
        // reconnect will not subscribe this post.
        if (client != null) {
            lastPostId = id;
            client.emit("registerSocketForPublicPost", new JSONArray().put(id));
            Log.e("SOCKET", "PP REGISTRED");
        }
    }

    public void removeSocketForPublicPost(String id) {
        if (client != null) {
            // Clearing this first keeps a later reconnect from subscribing the post again.
            lastPostId = null;
            client.emit("removeSocketForPublicPost", new JSONArray().put(id));
            Log.e("SOCKET", "PP REMOVED");
        }
    }

    public void setFeelDetailListener(SocketListener feelDetailListener) {
        // Unsetting the detail listener also stops the remembered post from being replayed, but it
        // sends no removal to the server.
        if (feelDetailListener == null) lastPostId = null;
        this.feelDetailListener = feelDetailListener;
    }

    public void setHomeListener(SocketListener homeListener) {
        this.homeListener = homeListener;
    }

    public void disconnect() {
        if (client != null) client.disconnect();
    }

    public void reconnect() {
        // Starts a new connection only when there is none or the current one reports that it is
        // not connected.
        if (client == null || !client.isConnected()) {
            connectSocket();
        }
    }
}
