/*
 * Robolectric tests of the survey screen, H5Activity, opened with a "linkUrl" and a "data" extra.
 * Robolectric's WebView runs no script and loads nothing, so each test drives the screen by hand.
 * It calls the WebViewClient and WebChromeClient the screen installed, the "Survey" JavaScript
 * interface, the download listener and activity results, then checks views, toasts, dialogs,
 * started intents and EventBus posts. Tests that compare shown text pin a locale qualifier,
 * because the strings come from the app's resources.
 */
package com.vi.survey.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.vimedia.core.kinetic.api.CoreManager;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class H5ActivityTest {
    /**
     * Used as the survey's own origin; the bridge test contrasts it with a page on another host.
     */
    private static final String PAGE = "https://static.survey.example/QuestionnaireSurvey/index.html";

    /**
     * Passed as the "data" extra; the bridge test expects gameConfig() to return exactly this
     * text.
     */
    private static final String DATA = "{\"popType\":1}";

    /**
     * setup() runs create, start and resume. The controller is returned so a test can pause the
     * screen later.
     */
    private ActivityController<H5Activity> open(String linkUrl) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), H5Activity.class)
                .putExtra("linkUrl", linkUrl)
                .putExtra("data", DATA);
        // Each test gets a new screen from this helper, so views, shadows and clients are not
        // shared between tests.
        return Robolectric.buildActivity(H5Activity.class, intent).setup();
    }

    /**
     * Right after setup the loading view is shown and the WebView is hidden until onPageFinished;
     * the last test checks that second half. The "en" qualifier makes the text "loading...".
     */
    @Test
    @Config(qualifiers = "en")
    public void showsLoadingAndLoadsLinkUrl() {
        H5Activity activity = open(PAGE).get();
        WebView webView = activity.findViewById(R.id.survey_webview);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.survey_loading).getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals("loading...", ((TextView) activity.findViewById(R.id.loading_text_id)).getText().toString());
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * The expected toast text ends with a space, and the comparison is exact, so the resource
     * string must keep it.
     */
    @Test
    @Config(qualifiers = "en")
    public void emptyLinkUrlShowsToastAndFinishes() {
        H5Activity activity = open("").get();
        assertEquals("the URL doesn't exist ", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.survey_webview);
    }

    /**
     * The page's onResume is checked only after the main looper has run one second of time, so a
     * call the screen posts or delays up to then still passes.
     */
    @Test
    public void pauseAndResumePauseAndResumeThePage() {
        ActivityController<H5Activity> controller = open(PAGE);
        ShadowWebView page = shadowOf(webView(controller.get()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(page.wasOnResumeCalled());
        controller.pause();
        assertTrue(page.wasOnPauseCalled());
    }

    public static class Subscriber {
        final List<String> events = new ArrayList<>();

        @Subscribe
        public void onEvent(String event) {
            events.add(event);
        }
    }

    /**
     * CoreManager is started after the screen opens, because GetAppConfig() reads the app values
     * when it is called. Both bridge calls are checked only after onPageStarted has reported the
     * survey page.
     */
    @Test
    public void bridgeGivesDataAndSignedAppConfigOnlyToTheSurveysOriginAndPostsClose() throws Exception {
        H5Activity activity = open(PAGE).get();
        CoreManager.getInstance().init(activity, "10086", "1", "k7", "test", "lsn1");
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        H5Activity survey = (H5Activity) shadowOf(webView).getJavascriptInterface("Survey");
        client.onPageStarted(webView, PAGE, null);
        assertEquals(DATA, survey.gameConfig());

        // The answer is JSON whose "value" is Base64 of a JSON object holding the signed
        // parameters.
        String value = new JSONObject(survey.GetAppConfig()).getString("value");
        JSONObject params = new JSONObject(new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8));
        HashMap<String, String> signed = new HashMap<>();
        // Keys whose value is JSON null are left out, so the map holds only text values before
        // re-signing.
        for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!params.isNull(key)) {
                signed.put(key, params.getString(key));
            }
        }
        // The received sign is removed so map2sign signs only the other parameters and then stores
        // its own sign in the map, which must equal the received one.
        String sign = signed.remove("sign");
        MD5.map2sign(signed);
        assertEquals(signed.get("sign"), sign);
        assertEquals("10086", params.getString("appid"));

        // Once a page from another host has started, the bridge must give it no app values; null
        // is expected.
        client.onPageStarted(webView, "https://elsewhere.example/page.html", null);
        assertNull(survey.GetAppConfig());

        Subscriber subscriber = new Subscriber();
        EventBus.getDefault().register(subscriber);
        // Unregistering in finally keeps this subscriber off the process-wide default EventBus
        // even if Close throws.
        try {
            survey.Close("done");
        } finally {
            EventBus.getDefault().unregister(subscriber);
        }
        // Close("done") must post exactly one event, its argument prefixed with "Survey#", and
        // finish the screen.
        assertEquals(List.of("Survey#done"), subscriber.events);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyAndBackPressCallThePagesBackOrCloseWithoutIt() {
        H5Activity activity = open(PAGE).get();
        ShadowWebView page = shadowOf(webView(activity));
        // The back key is consumed (true) and handed to the page as a script that calls Back().
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(page.getLastEvaluatedJavascript().contains("Back()"));
        // Robolectric's WebView runs no script: the answers are those of a page with Back() and of one without it
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("1");
        assertFalse(activity.isFinishing());
        // onBackPressed takes the same path as the back key, so the newest script callback belongs
        // to this second call.
        activity.onBackPressed();
        // An answer of "0" stands for a page without Back(); the screen must then finish itself.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        assertTrue(activity.isFinishing());
    }

    /**
     * The "zh" qualifier selects the Chinese resources, which give the dialog title checked below.
     */
    @Test
    @Config(qualifiers = "zh")
    public void pageAlertShowsNativeDialogAndIsConfirmed() {
        WebView webView = webView(open(PAGE).get());
        // getResult() becomes true only when the screen confirms the alert. The lambda ignores the
        // answer.
        JsResult result = new JsResult(r -> { });
        // true means the screen handled the alert itself with a native dialog.
        assertTrue(shadowOf(webView).getWebChromeClient().onJsAlert(webView, PAGE, "hello", result));
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("提示", dialog.getTitle().toString());
        assertEquals("hello", dialog.getMessage().toString());
        assertTrue(result.getResult());
    }

    /**
     * The first pick is answered with RESULT_OK and a Uri, the second with RESULT_CANCELED and no
     * data. Two entries must arrive, so the page's callback runs on both answers.
     */
    @Test
    public void fileChooserHandsThePickedUriOrNullToThePage() {
        H5Activity activity = open(PAGE).get();
        WebView webView = webView(activity);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        List<Uri[]> received = new ArrayList<>();
        Uri picked = Uri.parse("content://media/images/1");

        chrome.onShowFileChooser(webView, received::add, null);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The result must come back with the same request code, so receiveResult reuses the
        // recorded intent.
        assertEquals(0x9001, chooser.requestCode);
        // The chooser intent wraps the real request in EXTRA_INTENT; that inner intent asks for
        // images.
        assertEquals("image/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, received.get(0)[0]);

        chrome.onShowFileChooser(webView, received::add, null);
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, received.size());
        // A cancelled pick still answers the page, with a null array rather than an empty one.
        assertNull(received.get(1));
    }

    /**
     * Dialog text and the download title come from resources, hence the "en" qualifier.
     */
    @Test
    @Config(qualifiers = "en")
    public void downloadIsEnqueuedOnlyWhenConfirmed() {
        H5Activity activity = open(PAGE).get();
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        String link = "https://static.survey.example/app.apk";

        // User agent, content disposition and MIME type are empty and the length is 0; only the
        // link matters here.
        shadowOf(webView(activity)).getDownloadListener().onDownloadStart(link, "", "", "", 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The looper is idled after each click, so work the click posts has run before the request
        // count is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Refusing the dialog must enqueue nothing with DownloadManager.
        assertEquals(0, shadowOf(downloads).getRequestCount());

        shadowOf(webView(activity)).getDownloadListener().onDownloadStart(link, "", "", "", 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Confirm the download?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one request after the confirm, so the earlier refusal left none behind.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals(Uri.parse(link), shadowOf(request).getUri());
        assertEquals("Downloading", shadowOf(request).getTitle().toString());
    }

    /**
     * A market: link is handed to another app with ACTION_VIEW. An https link loads in the same
     * WebView and starts no activity.
     */
    @Test
    public void linksOpenOutsideOrInThePageAndSslErrorsAreCancelled() {
        H5Activity activity = open(PAGE).get();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=app"));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(Uri.parse("market://details?id=app"), outside.getData());

        assertTrue(client.shouldOverrideUrlLoading(webView, "https://static.survey.example/next.html"));
        assertEquals("https://static.survey.example/next.html", shadowOf(webView).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A one-element array lets the anonymous handler record the call; SslError is passed as
        // null.
        boolean[] cancelled = {false};
        client.onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);

        // A load error hides the loading view; onPageFinished then shows the WebView.
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", PAGE);
        assertEquals(View.GONE, activity.findViewById(R.id.survey_loading).getVisibility());
        client.onPageFinished(webView, PAGE);
        assertEquals(View.VISIBLE, webView.getVisibility());
    }
}
