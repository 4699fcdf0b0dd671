/*
 * Base listener whose login and pay hooks do nothing; subclasses override only the events they
 * handle, and the rest are ignored.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.constant.PayType;

public class SDKObserver {

    protected void onLoginFinish(long userId, String token, LoginType loginType) {
    }

    protected void onLoginFailed(LoginType loginType, int code) {
    }

    protected void onPayFinish(boolean paySuccess, int amount, String productId, PayType payType) {
    }
}
