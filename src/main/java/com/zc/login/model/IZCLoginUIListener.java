/*
 * Callback for the activity-based login flow, reporting success or an error message.
 */
package com.zc.login.model;

import java.io.Serializable;

public abstract class IZCLoginUIListener implements Serializable{
    public abstract void onSuccess();
    public abstract void onError(String msg);
}
