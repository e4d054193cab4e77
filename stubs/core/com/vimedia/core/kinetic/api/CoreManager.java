// Stand-in for the maker's core SDK, which can't be had: the host starts it with its Activity and
// the app's registration values; the survey module reads them back.
package com.vimedia.core.kinetic.api;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;

public class CoreManager {
    private static final CoreManager instance = new CoreManager();
    private final HashMap<String, String> params = new HashMap<>();
    private Context context;

    public static CoreManager getInstance() {
        return instance;
    }

    public void init(Activity activity, String appid, String prjid, String appkey, String channel, String lsn) {
        context = activity;
        params.put("appid", appid);
        params.put("prjid", prjid);
        params.put("appkey", appkey);
        params.put("channel", channel);
        params.put("lsn", lsn);
    }

    public Context getContext() {
        return context;
    }

    public String getParam(String name) {
        return params.get(name);
    }
}
