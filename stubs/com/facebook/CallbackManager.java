/*
 * Stand-in for the Facebook SDK's callback manager: the sign-in service is not rebuilt here, so
 * no activity result carries a login and none is taken.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
