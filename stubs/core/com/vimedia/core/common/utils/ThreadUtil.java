// Stand-in for the maker's core SDK, which can't be had: only the members the survey module calls.
package com.vimedia.core.common.utils;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtil {
    public static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
