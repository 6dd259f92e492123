// Stand-in for the Facebook SDK's CallbackManager (not served): the Facebook app's answer is not read here,
// so results are never claimed.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /** Returns true if the result belonged to a Facebook request; here it never does. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        private Factory() {
        }

        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
