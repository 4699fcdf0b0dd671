/*
 * Single-method result callback: success flag, error code and optional Bundle payload.
 */
package com.galnotra.sdk;

import android.os.Bundle;

public abstract class SDKRemoteCallback {

    public abstract void onCallback(boolean result, int errorCode, Bundle resultData);
}
