// Stand-in for the ad SDK's shared Gson holder, which no package registry serves: it hands on to
// the real Gson, so BaseAdInfo reads and copies ads through its @SerializedName fields.
package com.miui.zeus.mimo.sdk.utils;

import com.google.gson.Gson;

public class GsonHolder {
    private static final Gson GSON = new Gson();

    public static Gson getGson() {
        return GSON;
    }
}
