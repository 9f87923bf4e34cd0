// Stand-in for com.facebook.GraphResponse of the Facebook Android SDK 4.x.
package com.facebook;

import org.json.JSONObject;

/** The answer of a stand-in Graph request: a JSON object, or an error message and no object. */
public class GraphResponse {

    private final JSONObject jsonObject;
    private final String errorMessage;

    GraphResponse(JSONObject jsonObject, String errorMessage) {
        this.jsonObject = jsonObject;
        this.errorMessage = errorMessage;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }

    /** Not in the real SDK (it has getError()): the error message, or null on success. */
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "{GraphResponse: " + (errorMessage != null ? "error: " + errorMessage : String.valueOf(jsonObject)) + "}";
    }
}
