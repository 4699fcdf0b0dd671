/*
 * Serves the page's login, pay and query_skus bridge calls by starting the matching SDKService
 * request and answering through the JsHandler.Callback the call came with. Each call first records
 * its callback and requestId in shared fields. Login and pay answers are sent by the
 * LoginPayObserver registered in the constructor, which replies with whatever callback and
 * requestId are stored at that moment. A query_skus answer goes through QuerySkusCallback, which
 * keeps its own call's callback but reads the request id when the answer arrives. So a newer call
 * made before an answer makes that answer carry the newer request id.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.galnotra.sdk.base.js.JSCall;
import com.galnotra.sdk.base.model.SkuItem;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.constant.PayType;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LilithSDKJSInterface implements JsHandler {
    private final Activity activity;
    /**
     * Null until the first bridge call; reply drops answers while it is null.
     */
    private JsHandler.Callback callback;
    /**
     * Read when an answer is sent, not when the call arrives.
     */
    private String requestId = "";

    public LilithSDKJSInterface(Activity activity, WebView webView) {
        this.activity = activity;
        SDKService.getInstance().addObserver(new LoginPayObserver(this));
    }

    private void accept(JSONObject params, JsHandler.Callback callback) {
        this.callback = callback;
        // optString returns "" for a missing key, so a call without requestId clears the previous
        // id rather than keeping it.
        this.requestId = params == null ? "" : params.optString("requestId");
    }

    /**
     * Private, so outside code can reach it only by reflection, through its JSCall name. The
     * result is sent later by LoginPayObserver, not returned here.
     */
    @JSCall(name = "login")
    private void login(JSONObject params, JsHandler.Callback callback) {
        accept(params, callback);
        SDKService.getInstance().login(activity);
    }

    @JSCall(name = "pay")
    private void pay(JSONObject params, JsHandler.Callback callback) {
        accept(params, callback);
        // A missing productId becomes "" through optString; only absent params give null.
        SDKService.getInstance().pay(activity, params == null ? null : params.optString("productId"));
    }

    @JSCall(name = "query_skus")
    private void querySkus(JSONObject params, JsHandler.Callback callback) {
        accept(params, callback);
        // optJSONArray gives null when productIds is missing or not an array, which yields an
        // empty id array. Entries are read with optString, so ["a", 5] becomes {"a", "5"}.
        JSONArray ids = params == null ? null : params.optJSONArray("productIds");
        String[] productIds = new String[ids == null ? 0 : ids.length()];
        for (int i = 0; i < productIds.length; i++) {
            productIds[i] = ids.optString(i);
        }
        // This call's callback is passed in explicitly, so the answer reaches it even if a later
        // call replaces the stored one.
        SDKService.getInstance().querySkus(productIds, new QuerySkusCallback(this, callback, productIds));
    }

    /**
     * The id of the most recent call, or "" if none has given one.
     */
    public String requestId() {
        return requestId;
    }

    /**
     * Used by LoginPayObserver; does nothing before any call has stored a callback.
     */
    public void reply(String name, JSONObject result) {
        if (callback != null) {
            callback.reply(name, requestId(), result);
        }
    }

    /**
     * Turns SDK login and pay events into bridge replies on one interface. It holds no callback of
     * its own, so each event goes to whichever callback that interface stored last.
     */
    public static class LoginPayObserver extends SDKObserver {

        final LilithSDKJSInterface jsInterface;

        public LoginPayObserver(LilithSDKJSInterface jsInterface) {
            this.jsInterface = jsInterface;
        }

        @Override
        protected void onLoginFinish(long userId, String token, LoginType loginType) {
            JSONObject result = new JSONObject();
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("loginTypeValue", loginType.getLoginType());
                jsonObject.put("authTypeValue", loginType.getAuthType());

                result.put("loginType", jsonObject);
                result.put("appUid", String.valueOf(userId));
                result.put("appToken", token);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsInterface.reply("login", result);
        }

        @Override
        protected void onLoginFailed(LoginType loginType, int code) {
            JSONObject result = new JSONObject();
            try {
                JSONObject jsonError = new JSONObject();
                jsonError.put("code", code);
                jsonError.put("message", "");
                result.put("error", jsonError);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("loginTypeValue", loginType.getLoginType());
                jsonObject.put("authTypeValue", loginType.getAuthType());
                result.put("loginType", jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsInterface.reply("login", result);
        }

        @Override
        protected void onPayFinish(boolean paySuccess, int amount, String productId, PayType payType) {
            JSONObject result = new JSONObject();
            try {
                result.put("payValue", amount);
                result.put("productId", productId);
                result.put("payType", payType.getPayType());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (!paySuccess) {
                try {
                    JSONObject jsonError = new JSONObject();
                    jsonError.put("code", -1);
                    jsonError.put("message", "Pay failed");
                    result.put("error", jsonError);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            jsInterface.reply("pay", result);
        }
    }

    /**
     * Answers one query_skus call, holding that call's callback and the ids it asked for; the ids
     * are used only when nothing is found.
     */
    public static class QuerySkusCallback extends SDKRemoteCallback {
        final LilithSDKJSInterface jsInterface;
        final JsHandler.Callback callback;
        final String[] productIds;

        public QuerySkusCallback(LilithSDKJSInterface jsInterface, JsHandler.Callback callback, String[] productIds) {
            this.jsInterface = jsInterface;
            this.callback = callback;
            this.productIds = productIds;
        }

        @Override
        public void onCallback(boolean result, int errorCode, Bundle resultData) {
            if (result && resultData != null) {
                if (resultData.containsKey("skus")) {
                    List<SkuItem> skuItems = (List<SkuItem>) resultData.getSerializable("skus");
                    if (skuItems != null) {
                        if (!skuItems.isEmpty()) {
                            JSONArray jsonArray = new JSONArray();
                            for (SkuItem skuItem : skuItems) {
                                // Null entries are skipped, so skuList can be shorter than the
                                // list received.
                                if (skuItem != null) {
                                    int itemType = -1;
                                    if ("inapp".equals(skuItem.getType())) {
                                        itemType = 0;
                                    } else if ("subs".equals(skuItem.getType())) {
                                        itemType = 1;
                                    }

                                    JSONObject jsonObject = new JSONObject();
                                    try {
                                        jsonObject.put("title", skuItem.getTitle());
                                        jsonObject.put("description", skuItem.getDescription());
                                        jsonObject.put("formatPrice", skuItem.getPrice());
                                        jsonObject.put("productId", skuItem.getSku());
                                        jsonObject.put("itemType", itemType);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    jsonArray.put(jsonObject);
                                }
                            }

                            JSONObject params = new JSONObject();
                            try {
                                params.put("skuList", jsonArray);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The request id is read now from the interface, so it is the latest
                            // call's id, not necessarily this query's.
                            callback.reply("query_skus", jsInterface.requestId(), params);
                            return;
                        }
                    }
                }
            }
            // Example: a request for ["nothing","none"] with no match gives
            // {invalidProductIds:["nothing","none"]}; an empty request gives an empty array.
            JSONArray invalidProductIds = new JSONArray();
            if (productIds != null) {
                if (productIds.length > 0) {
                    for (String item : productIds) {
                        invalidProductIds.put(item);
                    }
                }
            }
            JSONObject params = new JSONObject();
            try {
                params.put("invalidProductIds", invalidProductIds);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.reply("query_skus", jsInterface.requestId(), params);
        }
    }
}
