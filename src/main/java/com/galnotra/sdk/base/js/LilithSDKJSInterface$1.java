package com.galnotra.sdk.base.js;

import com.galnotra.sdk.SDKObserver;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.constant.PayType;
import com.galnotra.sdk.LilithSDKJSInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class LilithSDKJSInterface$1 extends SDKObserver {

    final LilithSDKJSInterface jsInterface;

    public LilithSDKJSInterface$1(LilithSDKJSInterface jsInterface) {
        super();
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
