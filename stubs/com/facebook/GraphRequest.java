// Stand-in for com.facebook.GraphRequest of the Facebook Android SDK 4.x: answers from
// FacebookStandIn instead of graph.facebook.com.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Paths answered: GET /me (the fields asked for in the "fields" parameter, default id,name), GET
 * /me/friends, POST /me/feed (kept in FacebookStandIn.getFeedPosts()). A request needs the current
 * token of the stand-in account; otherwise the response carries an error and no JSON object.
 * executeAsync delivers on the main thread, like the SDK; executeAndWait calls back on the calling
 * thread before it returns.
 */
public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final HttpMethod httpMethod;
    private Bundle parameters;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
            Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? new Bundle(parameters) : new Bundle();
        this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (callback != null) callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters != null ? new Bundle(parameters) : new Bundle();
    }

    public GraphResponse executeAndWait() {
        GraphResponse response = answer();
        if (callback != null) callback.onCompleted(response);
        return response;
    }

    public void executeAsync() {
        // The whole request runs later on the main thread here, while the SDK does the network
        // work on a background thread and returns a GraphRequestAsyncTask, where this returns
        // nothing.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                executeAndWait();
            }
        });
    }

    // ---- the stand-in Graph API ----

    private GraphResponse answer() {
        FacebookStandIn.Account account = FacebookStandIn.getAccount();
        if (accessToken == null || account == null || !account.id.equals(accessToken.getUserId())) {
            return new GraphResponse(null, "An active access token must be used to query information about the current user.");
        }
        String path = graphPath == null ? "" : graphPath.trim();
        while (path.startsWith("/")) path = path.substring(1);
        while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        if (path.equals("me/" + account.id)) path = "me";
        if (path.startsWith(account.id)) path = "me" + path.substring(account.id.length());
        try {
            if (httpMethod == HttpMethod.GET && path.equals("me")) {
                return new GraphResponse(me(account), null);
            }
            if (httpMethod == HttpMethod.GET && path.equals("me/friends")) {
                return new GraphResponse(friends(), null);
            }
            if (httpMethod == HttpMethod.POST && path.equals("me/feed")) {
                int n = FacebookStandIn.addFeedPost(parameters);
                return new GraphResponse(new JSONObject().put("id", account.id + "_" + n), null);
            }
        } catch (JSONException e) {
            return new GraphResponse(null, e.getMessage());
        }
        return new GraphResponse(null, "Unknown path components: /" + path);
    }

    private JSONObject me(FacebookStandIn.Account account) throws JSONException {
        Set<String> fields = requestedFields();
        JSONObject o = new JSONObject();
        o.put("id", account.id);
        // Fields come back whatever the token's permissions, so email is given even without the
        // email permission that the Graph API requires.
        for (String f : fields) {
            if (f.equals("name") && account.name != null) o.put("name", account.name);
            else if (f.equals("gender") && account.gender != null) o.put("gender", account.gender);
            else if (f.equals("email") && account.email != null) o.put("email", account.email);
            else if (f.equals("picture") && account.pictureUrl != null) {
                o.put("picture", new JSONObject().put("data",
                        new JSONObject().put("url", account.pictureUrl).put("is_silhouette", false)));
            } else if (f.equals("friends")) o.put("friends", friends());
        }
        return o;
    }

    private static JSONObject friends() throws JSONException {
        List<String> ids = FacebookStandIn.getFriends();
        JSONArray data = new JSONArray();
        for (String id : ids) data.put(new JSONObject().put("id", id));
        // total_count is only the number of listed ids here, while the Graph API counts all of the
        // user's friends, including those it does not list.
        return new JSONObject().put("data", data)
                .put("summary", new JSONObject().put("total_count", ids.size()));
    }

    /** Top-level names of the "fields" parameter, e.g. "id,picture.width(100),friends". */
    private Set<String> requestedFields() {
        Set<String> out = new LinkedHashSet<String>();
        String spec = parameters.getString("fields");
        if (spec == null || spec.trim().length() == 0) {
            out.add("id");
            out.add("name");
            return out;
        }
        int depth = 0;
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i <= spec.length(); i++) {
            char c = i < spec.length() ? spec.charAt(i) : ',';
            if (c == '(' || c == '{') depth++;
            else if (c == ')' || c == '}') depth--;
            if (c == ',' && depth == 0) {
                String name = cur.toString().trim();
                int cut = name.length();
                for (char stop : new char[] {'.', '{', '('}) {
                    int k = name.indexOf(stop);
                    if (k >= 0 && k < cut) cut = k;
                }
                // Anything after the name, such as width(100) in picture.width(100), is dropped,
                // so such modifiers never change the answer here, unlike the Graph API.
                name = name.substring(0, cut).trim();
                if (name.length() > 0) out.add(name);
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        return out;
    }
}
