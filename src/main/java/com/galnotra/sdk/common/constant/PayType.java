/*
 * Payment channels with the int code sent as payType; GOOGLE gives 1.
 */
package com.galnotra.sdk.common.constant;

public enum PayType {
    GOOGLE(1);

    private final int payType;

    PayType(int payType) {
        this.payType = payType;
    }

    public int getPayType() {
        return payType;
    }
}
