// Stand-in for the maker's core SDK, which can't be had: only the members the survey module calls.
package com.vimedia.core.common.utils;

import android.util.Log;

public class LogUtil {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
