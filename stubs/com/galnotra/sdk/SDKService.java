/*
 * Stand-in for the SDK's sign-in and billing services, which can't be had here.
 * Sign-in makes a guest; billing always answers unpaid; the store holds only the
 * items given to addSkuItem, which only tests call.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.os.Bundle;

import com.galnotra.sdk.base.model.SkuItem;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.constant.PayType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class SDKService {
    public static final int ERROR_NO_SKUS = -1;

    private static final SDKService INSTANCE = new SDKService();

    private final List<SDKObserver> observers = new ArrayList<>();
    private final Map<String, SkuItem> skuItems = new LinkedHashMap<>();
    private long userId;

    public static SDKService getInstance() {
        return INSTANCE;
    }

    public void addObserver(SDKObserver observer) {
        observers.add(observer);
    }

    public void addSkuItem(SkuItem item) {
        skuItems.put(item.getSku(), item);
    }

    public void login(Activity activity) {
        if (userId == 0) {
            userId = 1 + new Random().nextInt(Integer.MAX_VALUE);
        }
        String token = UUID.randomUUID().toString();
        for (SDKObserver observer : observers) {
            observer.onLoginFinish(userId, token, LoginType.GUEST);
        }
    }

    public void pay(Activity activity, String productId) {
        for (SDKObserver observer : observers) {
            observer.onPayFinish(false, 0, productId, PayType.GOOGLE);
        }
    }

    public void querySkus(String[] productIds, SDKRemoteCallback callback) {
        ArrayList<SkuItem> found = new ArrayList<>();
        for (String productId : productIds) {
            SkuItem item = skuItems.get(productId);
            if (item != null) {
                found.add(item);
            }
        }
        if (found.isEmpty()) {
            callback.onCallback(false, ERROR_NO_SKUS, null);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable("skus", found);
        callback.onCallback(true, 0, bundle);
    }
}
