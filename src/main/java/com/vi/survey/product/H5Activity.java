/*
 * Hosts a survey web page in a WebView and bridges it to native code. onCreate reads the page link
 * and a config string from the launching intent, then initWeb configures the WebView, loads the
 * link and attaches the nested page client, chrome client and download listener. The page calls
 * into the activity through the object registered as "Survey". Through it the page can read the
 * config, fetch a signed, Base64-encoded set of app and device parameters, or close the screen,
 * which posts a result string on the default EventBus. pageUrl is written by the page client on
 * each page start and read by the bridge to check the page's origin. uploadFiles holds a pending
 * file-chooser callback until onActivityResult answers it.
 */
package com.vi.survey.product;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.vimedia.core.common.download.ApkDownloader;
import com.vimedia.core.common.utils.Base64Util;
import com.vimedia.core.common.utils.LogUtil;
import com.vimedia.core.kinetic.common.param.Utils;
import com.vimedia.core.kinetic.web.Defender;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public class H5Activity extends Activity {
    static final String TAG = "H5Activity";
    /**
     * Shown while the first page loads; hidden by onPageFinished, or by onReceivedError when a
     * load fails.
     */
    View mLoadingView = null;
    private WebView mWebView;
    private String url;
    // 当前主页面的地址，JavaBridge线程读取
    private volatile String pageUrl;
    /**
     * Passed back to the page unchanged by gameConfig(); null when the intent had no "data" extra.
     */
    private String game_config;
    /**
     * Tracks whether WebView timers are running, so that each pause or resume acts once per
     * transition. It starts false, so the first onResume resumes.
     */
    private boolean isResume;
    // 文件上传回调
    private ValueCallback<Uri[]> uploadFiles;
    // 文件选择请求码
    private static final int CHOOSE_REQUEST_CODE = 0x9001;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_survey);
        mLoadingView = findViewById(R.id.survey_loading);
        TextView loadTx = findViewById(R.id.loading_text_id);
        // Only a non-Chinese locale replaces the layout's loading text.
        if (loadTx != null && !getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase("zh")) {
            loadTx.setText("loading...");
        }
        Intent intent = getIntent();
        url = intent.getStringExtra("linkUrl");
        game_config = intent.getStringExtra("data");
        // Must run after setContentView, because initWeb looks up the WebView and loading view by
        // id.
        initWeb();
    }

    @SuppressLint({"JavascriptInterface", "NewApi", "SetJavaScriptEnabled"})
    void initWeb() {
        // The null check makes repeated calls do nothing after the first setup.
        if (mWebView == null) {
            LogUtil.e(TAG, "--mWebView--" + url);
            mWebView = findViewById(R.id.survey_webview);
            // Fully transparent, so the layout behind shows through until the page paints.
            mWebView.setBackgroundColor(Color.parseColor("#00000000"));
            WebSettings mWebSettings = mWebView.getSettings();
            mWebSettings.setJavaScriptEnabled(true);
            mWebSettings.setDomStorageEnabled(true);
            mWebSettings.setDatabaseEnabled(true);
            mWebSettings.setAllowContentAccess(true);
            mWebSettings.setAllowFileAccess(true);
            mWebSettings.setAllowFileAccessFromFileURLs(true);
            mWebSettings.setUseWideViewPort(true);
            mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            mWebSettings.setBuiltInZoomControls(false);
            // Registers this activity as "Survey". Page scripts can call only its
            // @JavascriptInterface methods, and these run on the WebView's bridge thread rather
            // than the UI thread.
            mWebView.addJavascriptInterface(this, "Survey");
            // 允许混合内容与第三方cookie
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mWebSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                CookieManager mWebCookieManager = CookieManager.getInstance();
                mWebCookieManager.setAcceptThirdPartyCookies(mWebView, true);
                mWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mWebSettings.setSafeBrowsingEnabled(true);
            }
            // Enables universal access from file URLs by reflection. Any lookup or invocation
            // failure is ignored, and the setting keeps its default.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    Class<?> clazz = mWebView.getSettings().getClass();
                    Method method = clazz.getMethod("setAllowUniversalAccessFromFileURLs", boolean.class);
                    if (method != null) {
                        method.invoke(mWebView.getSettings(), true);
                    }
                }
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
            // The loading view stays up until onPageFinished or onReceivedError hides it.
            mLoadingView.setVisibility(View.VISIBLE);
            // With an empty link, finish() is requested, but the rest of this block still runs, so
            // the clients are still attached before the activity closes.
            if (!TextUtils.isEmpty(url)) {
                mWebView.loadUrl(url);
            } else {
                String content = "the URL doesn't exist ";
                if (getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase("zh")) {
                    content = "地址不存在";
                }
                Toast.makeText(this, content, Toast.LENGTH_SHORT).show();
                this.finish();
            }
            mWebView.setWebViewClient(new SurveyWebViewClient());
            mWebView.setWebChromeClient(new SurveyWebChromeClient());
            mWebView.setDownloadListener(new SurveyDownloadListener());
            // Kept hidden until onPageFinished makes it visible, so only the loading view shows
            // while the page loads.
            mWebView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.e(TAG, "--onPause--");
        // Only pauses when the last resume went through. pauseTimers acts on every WebView in the
        // process, not just this one.
        if (mWebView != null && isResume) {
            isResume = false;
            mWebView.pauseTimers();
            mWebView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mWebView != null && !isResume) {
            isResume = true;
            // Timers resume one second after onResume. isResume is set at once, so a second
            // onResume inside that second posts nothing more.
            mWebView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LogUtil.e(TAG, "--onResume--" + isResume);
                    mWebView.resumeTimers();
                    mWebView.onResume();
                }
            }, 1000);
        }
    }

    @JavascriptInterface
    public void Close(String str) {
        EventBus.getDefault().post("Survey#" + str);
        this.finish();
    }

    @JavascriptInterface
    public String gameConfig() {
        return game_config;
    }

    @JavascriptInterface
    public String GetAppConfig() {
        // 设备标识只交给与问卷页同源的页面
        Uri page = Uri.parse(String.valueOf(pageUrl)), link = Uri.parse(url);
        if (!TextUtils.equals(page.getScheme(), link.getScheme()) || !TextUtils.equals(page.getAuthority(), link.getAuthority())) {
            return null;
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("appid", Utils.get_appid());
        params.put("prjid", Utils.get_prjid());
        params.put("lsn", Utils.get_c_lsn());
        params.put("ver", Utils.get_app_ver());
        params.put("platform", "android");
        params.put("imei", Utils.get_imei());
        params.put("mac", Utils.get_mac());
        params.put("channel", Utils.getChannel());
        params.put("packageName", Utils.get_package_name());
        params.put("androidid", Utils.get_androidid());
        // The timestamp makes the signature differ on each call.
        params.put("timestamp", String.valueOf(System.currentTimeMillis()));
        // Adds a "sign" entry computed over the other non-empty values plus the app key. It must
        // run before map2jsonstr so that the signature lands in the JSON.
        MD5.map2sign(params);
        String value = MD5.map2jsonstr(params);
        LogUtil.e(TAG, "GetAppConfig value:" + params.toString());
        String base64_value = Base64Util.encode(value);
        LogUtil.e(TAG, "GetAppConfig base64_value:" + base64_value);
        // The page receives {"value":"<Base64 of the signed JSON>"} and must decode it to read the
        // fields.
        return "{\"value\":\"" + base64_value + "\"}";
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed and routed to onBackPressed. Any other key returns false without
        // calling super, so the activity reports it as not handled.
        if (keyCode == KeyEvent.KEYCODE_BACK ) {
            // 返回键交由H5页面的Back()处理
            onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // 返回键交由H5页面的Back()处理；页面没有Back()（如加载失败）时关闭
        mWebView.evaluateJavascript("typeof Back == 'function' ? (Back(), 1) : 0", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                if (!"1".equals(value)) {
                    finish();
                }
            }
        });
    }

    class SurveyWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // 以原生对话框显示alert
            Log.d(TAG, "onJsAlert:message=" + message);
            AlertDialog.Builder b = new AlertDialog.Builder(view.getContext());
            // Both branches below overwrite these initial values.
            String tips = "Tips", ok = "confirm";
            if (!getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase("zh")) {
                tips = "Tips";
                ok = "confirm";
            } else {
                tips = "提示";
                ok = "确定";
            }
            b.setTitle(tips).setMessage(message).setPositiveButton(ok, null);
            b.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    Log.v("onJsAlert", "keyCode==" + keyCode + "event=" + event);
                    // Returning true swallows every key, including back. Together with
                    // setCancelable(false), only the confirm button closes the dialog.
                    return true;
                }
            });
            b.setCancelable(false);
            b.create().show();
            result.confirm();
            return true;
        }

        // Android 5.0调用方法
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         WebChromeClient.FileChooserParams fileChooserParams) {
            // Keeps the callback for onActivityResult to answer. Returning true tells the WebView
            // that this app shows the chooser itself.
            uploadFiles = filePathCallback;
            openFileChooseProcess();
            return true;
        }
    }

    private class SurveyWebViewClient extends WebViewClient {
        /**
         * Set to 1 by onReceivedError and reset to 0 on each overridden navigation. onPageFinished
         * hides the loading view only while it is 0, but always shows the WebView.
         */
        private int isOnError = 0;

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            if (handler != null) {
                // Any SSL error aborts that load instead of proceeding.
                handler.cancel();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            isOnError = 0;
            Log.d(TAG, "shouldOverrideUrlLoading url:" + url);
            // Non-http(s) links, such as a tel: link, go to the system via ACTION_VIEW. If no app
            // handles the link, startActivity throws, and returning false lets the WebView try to
            // load it itself.
            if (!url.startsWith("http:") && !url.startsWith("https:")) {
                try {
                    Uri externalUrl = Uri.parse(url);
                    Intent urlIntent = new Intent(
                            Intent.ACTION_VIEW, externalUrl);
                    startActivity(urlIntent);
                    return true;
                } catch (Exception error) {
                    return false;
                }
            } else {
                // http and https links are loaded explicitly in this WebView, and true marks the
                // navigation as handled.
                mWebView.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // pageUrl is volatile because GetAppConfig reads it on the bridge thread while this
            // writes it on the UI thread.
            pageUrl = url;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (isOnError == 0 && mLoadingView != null) {
                mLoadingView.setVisibility(View.GONE);
            }
            mWebView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.d(TAG, "description:" + description);
            isOnError = 1;
            if (mLoadingView != null) {
                mLoadingView.setVisibility(View.GONE);
            }
        }
    }

    private class SurveyDownloadListener implements DownloadListener {
        /**
         * downloadDialog is non-null only while a confirm dialog is showing. downloadUrl holds the
         * latest requested link.
         */
        Dialog downloadDialog;
        String downloadUrl;

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                    long contentLength) {
            showDownloadDialog(url);
        }

        private void doDownload(final String linkUrl) {
            // Only linkUrl and title are passed on to the downloader below. The other Defender
            // fields are set but not read here.
            Defender defender = new Defender();
            defender.notiType = 0;
            defender.openType = 0;
            defender.installType = 1;

            if (!getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase("zh")) {
                defender.title = "Downloading";
            } else {
                defender.title = "应用下载";
            }
            defender.linkUrl = linkUrl;
            defender.needParam = 0;

            ApkDownloader instance = ApkDownloader.getInstance(H5Activity.this);
            ApkDownloader.Builder builder = new ApkDownloader.Builder(defender.linkUrl);
            builder.setTitle(defender.title)
                    .setDesc("fileName" + System.currentTimeMillis());
            instance.download(builder);
        }

        private void showDownloadDialog(final String linkUrl) {
            // The URL is updated even while a dialog is already open. Confirming then downloads
            // the most recent link, and at most one dialog is shown.
            downloadUrl = linkUrl;
            if (downloadDialog == null) {
                String tips = "Tips", sure = "Confirm the download?", ok = "confirm", cancel = "cancle";
                if (!getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase("zh")) {
                    tips = "Tips";
                    sure = "Confirm the download?";
                    ok = "confirm";
                    cancel = "cancle";
                } else {
                    tips = "提示";
                    sure = "确认下载吗？";
                    ok = "确定";
                    cancel = "取消";
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(H5Activity.this);
                downloadDialog = builder.setTitle(tips)
                        .setMessage(sure)
                        .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                doDownload(downloadUrl);
                                // Each way of closing the dialog clears it, so that the next
                                // download request builds a fresh one.
                                downloadDialog = null;
                            }
                        })
                        .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                downloadDialog = null;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                downloadDialog = null;
                            }
                        }).show();
                // Touching outside does not dismiss the dialog, but the back key still cancels it
                // through onCancel.
                downloadDialog.setCanceledOnTouchOutside(false);
            }
        }
    }

    private void openFileChooseProcess() {
        // Offers only openable image content, wrapped in a system chooser; the result returns with
        // CHOOSE_REQUEST_CODE.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Choose"), CHOOSE_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d(TAG,  "requestCode===" + requestCode + "====");
        // Result codes other than OK and CANCELED leave uploadFiles pending.
        if (resultCode == RESULT_OK) {
            if (requestCode == CHOOSE_REQUEST_CODE) {
                if (uploadFiles != null) {
                    Uri uri = null;
                    if(intent != null) {
                        uri = intent.getData();
                    }
                    // Always answers with a one-element array. If the result intent or its data is
                    // missing, that element is null.
                    uploadFiles.onReceiveValue(new Uri[]{uri});
                    uploadFiles = null;
                }
            }
        } else if(resultCode == RESULT_CANCELED) {
            if (uploadFiles != null) {
                // Passing null tells the WebView that the selection was cancelled. This branch
                // does not check the request code.
                uploadFiles.onReceiveValue(null);
                uploadFiles = null;
            }
        }
    }
}
