// Stand-in for Firebase Cloud Messaging's RemoteMessage (not served): a push message's data map.
// Tests make one with the public constructor.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        Map<String, String> copy = new LinkedHashMap<String, String>();
        if (data != null) {
            copy.putAll(data);
        }
        this.data = Collections.unmodifiableMap(copy);
    }

    /** The message's key/value payload; never null. */
    public Map<String, String> getData() {
        return data;
    }
}
