/*
 * Bridge handler type; its Callback sends a named reply with a request id and JSON params.
 */
package com.galnotra.sdk;

import org.json.JSONObject;

public interface JsHandler {

    interface Callback {
        void reply(String name, String requestId, JSONObject params);
    }
}
