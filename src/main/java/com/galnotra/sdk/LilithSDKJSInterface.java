package com.galnotra.sdk;

import android.app.Activity;
import android.webkit.WebView;

import com.galnotra.sdk.base.js.JSCall;
import com.galnotra.sdk.base.js.LilithSDKJSInterface$1;
import com.galnotra.sdk.base.js.LilithSDKJSInterface$2;

import org.json.JSONArray;
import org.json.JSONObject;

public class LilithSDKJSInterface implements JsHandler {
    private final Activity activity;
    private JsHandler.Callback callback;
    private String requestId = "";

    public LilithSDKJSInterface(Activity activity, WebView webView) {
        this.activity = activity;
        SDKService.getInstance().addObserver(new LilithSDKJSInterface$1(this));
    }

    private void accept(JSONObject params, JsHandler.Callback callback) {
        this.callback = callback;
        this.requestId = params == null ? "" : params.optString("requestId");
    }

    @JSCall(name = "login")
    private void login(JSONObject params, JsHandler.Callback callback) {
        accept(params, callback);
        SDKService.getInstance().login(activity);
    }

    @JSCall(name = "pay")
    private void pay(JSONObject params, JsHandler.Callback callback) {
        accept(params, callback);
        SDKService.getInstance().pay(activity, params == null ? null : params.optString("productId"));
    }

    @JSCall(name = "query_skus")
    private void querySkus(JSONObject params, JsHandler.Callback callback) {
        accept(params, callback);
        JSONArray ids = params == null ? null : params.optJSONArray("productIds");
        String[] productIds = new String[ids == null ? 0 : ids.length()];
        for (int i = 0; i < productIds.length; i++) {
            productIds[i] = ids.optString(i);
        }
        SDKService.getInstance().querySkus(productIds, new LilithSDKJSInterface$2(this, callback, productIds));
    }

    public String requestId() {
        return requestId;
    }

    public void reply(String name, JSONObject result) {
        if (callback != null) {
            callback.reply(name, requestId(), result);
        }
    }
}
