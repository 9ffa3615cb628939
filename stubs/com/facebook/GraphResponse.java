/*
 * Stand-in for the Facebook SDK's Graph API response: the sign-in service is not rebuilt here.
 * Holds the JSON answered, or null where the request had no valid token.
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject jsonObject;

    GraphResponse(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }
}
