/*
 * Stand-in for the Facebook SDK's access token: the sign-in service is not rebuilt here. Nobody
 * is signed in until a test's own call makes a token current.
 */
package com.facebook;

import java.util.Date;

public class AccessToken {
    private static AccessToken current;

    private final String token;
    private final String userId;
    private final Date expires;
    private final Date dataAccessExpirationTime;

    public AccessToken(String token, String userId, Date expires, Date dataAccessExpirationTime) {
        this.token = token;
        this.userId = userId;
        this.expires = expires;
        this.dataAccessExpirationTime = dataAccessExpirationTime;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Date getExpires() {
        return expires;
    }

    public Date getDataAccessExpirationTime() {
        return dataAccessExpirationTime;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }
}
