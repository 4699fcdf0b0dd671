package com.galnotra.sdk.base.js;

import android.os.Bundle;

import com.galnotra.sdk.SDKRemoteCallback;
import com.galnotra.sdk.base.model.SkuItem;
import com.galnotra.sdk.JsHandler;
import com.galnotra.sdk.LilithSDKJSInterface;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LilithSDKJSInterface$2 extends SDKRemoteCallback {
    final LilithSDKJSInterface jsInterface;
    final JsHandler.Callback callback;
    final String[] finalItems;

    public LilithSDKJSInterface$2(LilithSDKJSInterface jsInterface, JsHandler.Callback callback, String[] finalItems) {
        super();
        this.jsInterface = jsInterface;
        this.callback = callback;
        this.finalItems = finalItems;
    }

    @Override
    public void onCallback(boolean result, int errorCode, Bundle resultData) {
        if (result && resultData != null) {
            if (resultData.containsKey("skus")) {
                List<SkuItem> skuItems = (List<SkuItem>) resultData.getSerializable("skus");
                if (skuItems != null) {
                    if (!skuItems.isEmpty()) {
                        JSONArray jsonArray = new JSONArray();
                        for (Iterator iterator = skuItems.iterator(); iterator.hasNext(); ) {
                            SkuItem skuItem = (SkuItem) iterator.next();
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
                        callback.reply("query_skus", jsInterface.requestId(), params);
                        return;
                    }
                }
            }
        }
        JSONArray invalidProductIds = new JSONArray();
        if (finalItems != null) {
            if (finalItems.length > 0) {
                for (String item : finalItems) {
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
