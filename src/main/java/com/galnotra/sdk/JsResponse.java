/*
 * Turns a handler's reply into a jsbridge.onResponse(...) call in the page. reply wraps
 * callback_id, name, request_id and params in one JSON object, then posts the script to the
 * WebView's thread.
 */
package com.galnotra.sdk;

import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

class JsResponse implements JsHandler.Callback {
    private final LilithSDKWebApi.JsBridgeWebViewClient client;
    private final String callbackId;

    JsResponse(LilithSDKWebApi.JsBridgeWebViewClient client, String callbackId) {
        this.client = client;
        this.callbackId = callbackId;
    }

    @Override
    public void reply(String name, String requestId, JSONObject params) {
        JSONObject response = new JSONObject();
        try {
            response.put("callback_id", callbackId);
            response.put("name", name);
            response.put("request_id", requestId);
            response.put("params", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final WebView webView = client.webView;
        // JSONObject.toString yields JSON text, which is passed as the script's single argument.
        final String script = "jsbridge.onResponse(" + response + ")";
        webView.post(new Runnable() {
            @Override
            public void run() {
                // This check runs when the posted task runs, not when reply is called, so a page
                // that changed in between gets no answer.
                if (client.isTrustedPage()) {
                    webView.evaluateJavascript(script, null);
                }
            }
        });
    }
}
