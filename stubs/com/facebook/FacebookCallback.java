/*
 * Stand-in for the Facebook SDK's login callback: the sign-in service is not rebuilt here.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
