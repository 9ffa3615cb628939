/*
 * Stand-in for the Facebook SDK's Graph API request: the sign-in service is not rebuilt here and
 * no Graph API is reached. A request made with a valid token is answered from that token alone:
 * "me" gives {"id": the token's user id}, and deleting permissions gives {"success": true}.
 * Without a valid token the answer holds no JSON. The callback runs on the main thread.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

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
    private final Callback callback;
    private Bundle parameters;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET,
                response -> callback.onCompleted(response.getJSONObject(), response));
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(new GraphResponse(answer())));
    }

    private JSONObject answer() {
        if (accessToken == null || accessToken.isExpired()) {
            return null;
        }
        try {
            if (httpMethod == HttpMethod.DELETE && graphPath.contains("permissions")) {
                return new JSONObject().put("success", true);
            }
            if (httpMethod == HttpMethod.GET && graphPath.equals("me")) {
                return new JSONObject().put("id", accessToken.getUserId());
            }
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
        return null;
    }
}
