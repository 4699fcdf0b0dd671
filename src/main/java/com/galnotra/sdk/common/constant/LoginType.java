/*
 * Login kinds, each carrying two int codes sent to the page as loginTypeValue and authTypeValue;
 * GUEST is the only one.
 */
package com.galnotra.sdk.common.constant;

public enum LoginType {
    GUEST(1, 0);

    private final int loginType;
    private final int authType;

    LoginType(int loginType, int authType) {
        this.loginType = loginType;
        this.authType = authType;
    }

    public int getLoginType() {
        return loginType;
    }

    public int getAuthType() {
        return authType;
    }
}
