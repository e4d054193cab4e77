// Stand-in for the maker's core SDK, which can't be had: only the members the survey module calls.
package com.vimedia.core.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.vimedia.core.kinetic.api.CoreManager;

public class SPUtil {
    private static SharedPreferences preferences(String name) {
        return CoreManager.getInstance().getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static int getInt(String name, String key, int defValue) {
        return preferences(name).getInt(key, defValue);
    }

    public static void setInt(String name, String key, int value) {
        preferences(name).edit().putInt(key, value).apply();
    }
}
