/*
 * Manages a questionnaire web page: it fetches popup rules from a server, keeps a locally
 * extracted copy of the page up to date, and opens the page in H5Activity. Network callbacks run
 * on OkHttp threads and post their results as Messages to mHandler, so listener callbacks happen
 * on the handler's thread. The update path is getVerForNet, then VER_RESULT, downH5, downloadFile,
 * unZip and finally OPEN_DELAYED, which calls downComplete. The volatile state field records how
 * far that path got, and getState exposes it. getQuestionWinConfig returns its result through
 * WIN_RESULT and getWinConfigCallback, passing an empty string on any failure.
 */
package com.vi.survey.product;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.vimedia.core.common.utils.Base64Util;
import com.vimedia.core.common.utils.LogUtil;
import com.vimedia.core.common.utils.SPUtil;
import com.vimedia.core.common.utils.ThreadUtil;
import com.vimedia.core.kinetic.api.CoreManager;
import com.vimedia.core.kinetic.autotest.ClientConfig;
import com.vimedia.core.kinetic.common.param.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyManager {
    private final String TAG = "SurveyRequest";

    private final String h5Url = "https://static.survey.example/QuestionnaireSurvey/index.html";
    private final String host = "https://api.survey.example:6601/";
    private final String verUrl = "https://static.survey.example/SDKproductQuestionnaireSurvey/ver.txt";
    private final String zipUrl = "https://static.survey.example/SDKproductQuestionnaireSurvey/SDKproductQuestionnaireSurvey.zip";

    private final int CANCEL = 0;
    private final int WIN_RESULT = 1;
    private final int OPEN_DELAYED = 3;

    /**
     * Delay in milliseconds (6 s) before OPEN_DELAYED fires, whether the page was just extracted
     * or was already current.
     */
    private final int delayedTime = 6 * 1000;

    private final int VER_RESULT = 2;

    /**
     * The Handler is built without a Looper argument, so it binds to the Looper of the thread that
     * constructs this manager, and that thread needs one. Every message the OkHttp threads post
     * runs here.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CANCEL:
                    // mCall holds only the most recent popup-rule or version request, so CANCEL
                    // stops that one call and not a zip download, which is never stored in mCall.
                    if (mCall != null) {
                        mCall.cancel();
                    }

                    // Clearing all messages also drops a pending OPEN_DELAYED, so downComplete
                    // will not follow a cancel.
                    mHandler.removeCallbacksAndMessages(null);
                    break;
                case WIN_RESULT:
                    mHandler.removeMessages(WIN_RESULT);
                    if (onQuestionInterface != null) {
                        // obj is the server's "data" string on success and "" for every failure
                        // path, so listeners must treat an empty result as no config.
                        String result = (String) msg.obj;
                        onQuestionInterface.getWinConfigCallback(result);
                    }
                    break;
                case VER_RESULT:
                    mHandler.removeMessages(VER_RESULT);
                    String result = (String) msg.obj;
                    if (!TextUtils.isEmpty(result)) {
                        // The version body is trimmed before parsing, so a body such as "3\n"
                        // gives 3, which downH5 compares with the stored version.
                        downH5(Integer.parseInt(result.trim()), zipUrl);
                    } else {
                        // An empty result means the version check failed, so the download never
                        // starts and state becomes the error value.
                        state = 3;
                    }
                    break;
                case OPEN_DELAYED:
                    // Marks the page as ready to open before notifying the listener.
                    state = 2;
                    if (onQuestionInterface != null) {
                        onQuestionInterface.downComplete();
                    }
                    break;
                default:
                    break;
            }
        }
    };
    QuestionInterface onQuestionInterface;
    /**
     * Volatile because OkHttp threads and the handler thread write it while callers read it
     * through getState.
     */
    private volatile int state;//0:none，1：download，2：open，3：openerror
    Call mCall;

    public void openH5(String data) {
        Context context = CoreManager.getInstance().getContext();
        if (context != null) {
            String url = h5Url;
            File file = new File(Utils.get_ext_path(), "QuestionnaireSurvey_Product/" + "index.html");
            if (file.exists()) {
                url = "file://" + file.getPath();
            }

            if(!TextUtils.isEmpty(ClientConfig.getInstance().getH5Url())){
                url = ClientConfig.getInstance().getH5Url();
            }
            LogUtil.e(TAG,"h5 url:" + url);
            LogUtil.e(TAG,"openH5 = " + data);
            Intent intent = new Intent(context, H5Activity.class);
            intent.putExtra("linkUrl", url);
            intent.putExtra("data", data);
            context.startActivity(intent);
        }
    }

    /**
     * Public entry for the popup-rule request; the result arrives later through
     * getWinConfigCallback.
     */
    public void getQuestionWinConfig() {
        requestWinConfig();
    }

    /**
     * 获取调查问卷弹出规则方法
     */
    private void requestWinConfig() {
        HashMap<String, String> map = new HashMap<>();
        map.put("appid", Utils.get_appid());
        map.put("prjid", Utils.get_prjid());
        map.put("lsn", Utils.get_c_lsn());
        map.put("ver", Utils.get_app_ver());
        map.put("platform", "Android");
        map.put("imei", Utils.get_imei());
        map.put("mac", Utils.get_mac());
        map.put("channel", Utils.getChannel());
        map.put("packageName", Utils.get_package_name());
        map.put("androidid", Utils.get_androidid());
        map.put("timestamp", String.valueOf(System.currentTimeMillis()));
        // The map is passed to MD5.map2sign before it is turned into JSON, so the timestamp must
        // already be in it.
        MD5.map2sign(map);
        String value = MD5.map2jsonstr(map);
        LogUtil.e(TAG, "value:" + value);
        String base64_value = Base64Util.encode(value);
        LogUtil.e(TAG, "base64_value:" + base64_value);

        // The JSON parameters travel Base64-encoded as the single query parameter "value".
        String url = host + "question/queryPopList?value=" + base64_value;
        Log.d(TAG, "requestWinConfig url: " + url);
        OkHttpClient okHttpClient = new OkHttpClient();
        final Request request = new Request.Builder()
                .url(url)
                .build();
        // Stored in mCall so that a CANCEL message can cancel this request.
        mCall = okHttpClient.newCall(request);
        mCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (e != null) {
                    Log.d(TAG, "requestWinConfig onFailure: " + e.toString());
                }
                Message msg = new Message();
                msg.what = WIN_RESULT;
                msg.obj = "";
                mHandler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response != null) {
                    // string() reads and consumes the body, so it is read only once and reused
                    // below.
                    String bodyResponse = response.body().string();
                    Log.d(TAG, "requestWinConfig onResponse: " + bodyResponse);
                    if (!TextUtils.isEmpty(bodyResponse)) {
                        // Success needs HTTP 200 and a JSON "code" of "200"; getString also turns
                        // a numeric 200 into "200". For example, a body with code 200 and data
                        // "abc" passes "abc" on, while code 500 passes "".
                        if (response.code() == 200) {
                            try {
                                JSONObject json = new JSONObject(bodyResponse);
                                if (!json.isNull("code")) {
                                    String code = json.getString("code");
                                    if (code.equals("200")) {
                                        // getString throws JSONException when "data" is missing,
                                        // and the catch below turns that into an empty result.
                                        String data = json.getString("data");
                                        if (!TextUtils.isEmpty(data)) {
                                            Message msg = new Message();
                                            msg.what = WIN_RESULT;
                                            msg.obj = data;
                                            mHandler.sendMessage(msg);
                                        } else {
                                            Message msg = new Message();
                                            msg.what = WIN_RESULT;
                                            msg.obj = "";
                                            mHandler.sendMessage(msg);
                                        }
                                    } else {
                                        Message msg = new Message();
                                        msg.what = WIN_RESULT;
                                        msg.obj = "";
                                        mHandler.sendMessage(msg);
                                    }
                                } else {
                                    Message msg = new Message();
                                    msg.what = WIN_RESULT;
                                    msg.obj = "";
                                    mHandler.sendMessage(msg);
                                }
                            } catch (JSONException e) {
                                Message msg = new Message();
                                msg.what = WIN_RESULT;
                                msg.obj = "";
                                mHandler.sendMessage(msg);
                            }
                        } else {
                            Message msg = new Message();
                            msg.what = WIN_RESULT;
                            msg.obj = "";
                            mHandler.sendMessage(msg);
                        }
                    } else {
                        Message msg = new Message();
                        msg.what = WIN_RESULT;
                        msg.obj = "";
                        mHandler.sendMessage(msg);
                    }
                } else {
                    Message msg = new Message();
                    msg.what = WIN_RESULT;
                    msg.obj = "";
                    mHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Fetches the remote version text and posts the raw body as VER_RESULT, or "" on failure or a
     * non-200 status. It shares mCall with requestWinConfig, so a later call replaces the one
     * CANCEL would stop.
     */
    public void getVerForNet() {
        OkHttpClient okHttpClient = new OkHttpClient();
        final Request request = new Request.Builder()
                .url(verUrl)
                .build();
        mCall = okHttpClient.newCall(request);
        mCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (e != null) {
                    Log.d(TAG, "getVerForNet onFailure: " + e.toString());
                }
                Message msg = new Message();
                msg.what = VER_RESULT;
                msg.obj = "";
                mHandler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response != null) {
                    String bodyResponse = response.body().string();
                    Log.d(TAG, "getVerForNet onResponse: " + bodyResponse);
                    if (!TextUtils.isEmpty(bodyResponse)) {
                        if (response.code() == 200) {
                            Message msg = new Message();
                            msg.what = VER_RESULT;
                            msg.obj = bodyResponse;
                            mHandler.sendMessage(msg);
                        } else {
                            Message msg = new Message();
                            msg.what = VER_RESULT;
                            msg.obj = "";
                            mHandler.sendMessage(msg);
                        }
                    } else {
                        Message msg = new Message();
                        msg.what = VER_RESULT;
                        msg.obj = "";
                        mHandler.sendMessage(msg);
                    }
                } else {
                    Message msg = new Message();
                    msg.what = VER_RESULT;
                    msg.obj = "";
                    mHandler.sendMessage(msg);
                }
            }
        });
    }

    public int getState() {
        return state;
    }

    /**
     * Listener for this manager; both methods are invoked from mHandler, and a null listener means
     * neither is called.
     */
    public interface QuestionInterface {
        void getWinConfigCallback(String result);

        void downComplete();
    }

    /**
     * 版本比较，如果低于线上版本才更新
     */
    void downH5(int netVer, String url) {
        LogUtil.e(TAG,"--downH5--");
        int ver = SPUtil.getInt("survey_product", "ver", 0);
        LogUtil.e(TAG,"ver:" + ver + ",netVer:" + netVer);
        if (ver < netVer) {
            // Marks the download as in progress before the asynchronous call starts.
            state = 1;
            downloadFile(url, netVer);
        } else {//已是最新，直接展示H5
            mHandler.sendEmptyMessageDelayed(OPEN_DELAYED, delayedTime);
        }
    }

    /**
     * 压缩包下载
     */
    void downloadFile(String url, final int netVer) {
        LogUtil.e(TAG,"--downloadFile--");

        // A separate client with its own timeouts: 20 s to connect, 5 s per read or write. Its
        // call is not kept in mCall.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS);
        Request request = new Request.Builder()
                .url(url)
                .build();
        Call call = builder.build().newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (e != null) {
                    LogUtil.e(TAG,"down file e:" + e.toString());
                }
                state = 3;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() != 200) {
                    // The response is closed before returning on a non-200 status, since its body
                    // is never read.
                    response.close();
                    state = 3;
                    return;
                }
                InputStream inputStream = null;
                long total = 0;
                FileOutputStream fileOutputStream = null;
                File zipFile = null;
                try {
                    byte[] bytes = new byte[1024 * 4];
                    int len = 0;
                    String path = Utils.get_ext_path();
                    inputStream = response.body().byteStream();
                    long sum = response.body().contentLength();
                    zipFile = new File(path, "QuestionnaireSurvey_Product.zip");
                    fileOutputStream = new FileOutputStream(zipFile);
                    while ((len = inputStream.read(bytes)) != -1) {
                        fileOutputStream.write(bytes, 0, len);
                        total += len;
                        // Progress is total over contentLength times 100, so 2048 of 8192 bytes
                        // logs 25. When the length is unknown (-1) the figure is negative, but it
                        // is only logged.
                        int progress = (int) ((total * 1.0f / sum) * 100);
                        LogUtil.e(TAG,"down file progress:" + progress);
                    }

                    fileOutputStream.flush();
                } catch (Exception e) {
                    LogUtil.e(TAG,"down file e:" + e.toString());
                    state = 3;
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            state = 3;
                        }
                    }

                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                        } catch (IOException e) {
                            state = 3;
                        }
                    }
                }
                //解压
                unZip(zipFile, netVer);
            }
        });
    }

    /**
     * Extracts every entry into QuestionnaireSurvey_Product under the external path and decodes
     * entry names as GBK. Any IOException, including an entry rejected by entryFile, sets state to
     * 3 and skips the version save and OPEN_DELAYED.
     */
    void unZip(File zipFile, final int netVer) {
        if (zipFile != null && zipFile.exists()) {

            File des = new File(Utils.get_ext_path(), "QuestionnaireSurvey_Product");
            if (des.exists()) {
                des.delete();
            }

            des.mkdirs();
            String desPath = des.getPath();
            try {
                ZipFile zip = new ZipFile(zipFile,"GBK");
                Enumeration<ZipEntry> entries = zip.getEntries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    String name = entry.getName();
                    if (entry.isDirectory()) {
                        // Every target path goes through entryFile, so no entry can be written
                        // outside desPath.
                        File path = entryFile(desPath, name);
                        if (!path.exists()) {
                            path.mkdirs();
                        }
                        continue;
                    }
                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(entryFile(desPath, name)));
                    BufferedInputStream is = new BufferedInputStream(zip.getInputStream(entry));
                    byte[] bytes = new byte[1024];
                    int len = is.read(bytes);
                    while (len != -1) {
                        bos.write(bytes, 0, len);
                        len = is.read(bytes);
                    }
                    bos.close();
                    is.close();
                }
                zip.close();
                // The archive is deleted only after every entry has been written.
                zipFile.delete();

                ThreadUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The new version is saved only after a complete extraction, so a failed
                        // one leaves the old number and the next check downloads again.
                        SPUtil.setInt("survey_product", "ver", netVer);
                    }
                });
                LogUtil.e(TAG,"--unzip file ok--");
                // The page opens 6 s after extraction, the same delay used when no update was
                // needed.
                mHandler.sendEmptyMessageDelayed(OPEN_DELAYED, delayedTime);
            } catch (IOException e) {
                LogUtil.e(TAG,"unzipFile Exception:" + e.toString());
                state = 3;
            }
        }
    }

    /**
     * Resolves name against desPath and compares canonical paths. For example, "../a.txt" resolves
     * to the parent of desPath and throws an IOException. Appending the separator keeps a sibling
     * directory whose name only starts with the base name from passing the prefix test.
     */
    private File entryFile(String desPath, String name) throws IOException {
        File file = new File(desPath, name);
        String basePath = new File(desPath).getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator)) {
            throw new IOException("Zip entry is outside of the target dir: " + name);
        }
        return file;
    }

    /**
     * 设置调查问卷的回调接口实例
     */
    public void setOnSurveyInterface(QuestionInterface onQuestionInterface) {
        this.onQuestionInterface = onQuestionInterface;
    }
}
