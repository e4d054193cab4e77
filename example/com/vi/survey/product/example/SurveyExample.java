package com.vi.survey.product.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.vi.survey.product.H5Activity;
import com.vi.survey.product.R;
import com.vi.survey.product.SurveyManager;
import com.vimedia.core.kinetic.api.CoreManager;
import com.vimedia.core.kinetic.common.param.Utils;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host app's part, with Robolectric as Android: starts the core with a plain Activity and the app's
 * registration values, asks for the pop rules, updates the offline page and opens the survey. Robolectric's
 * WebView runs no script, so the page's calls are made through the Survey object the screen registered.
 */
@RunWith(RobolectricTestRunner.class)
public class SurveyExample {
    // The app's registration values; stubs/survey-server/apps.properties tells the server this appid and appkey.
    private static final String APPID = "10086";
    private static final String PRJID = "1";
    private static final String APPKEY = "4f2d7a91c3e85b60";
    private static final String CHANNEL = "example";
    private static final String LSN = "lsn1";

    private String rules;
    private boolean downComplete;

    /** Runs the main looper while waiting, as Android's main loop would. */
    private static void loopUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    @Subscribe
    public void onSurveyEvent(String event) {
        System.out.println("EventBus got: " + event);
    }

    @Test
    public void run() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CoreManager.getInstance().init(host, APPID, PRJID, APPKEY, CHANNEL, LSN);
        SurveyManager manager = new SurveyManager();
        manager.setOnSurveyInterface(new SurveyManager.QuestionInterface() {
            @Override
            public void getWinConfigCallback(String result) {
                rules = result;
            }

            @Override
            public void downComplete() {
                downComplete = true;
            }
        });

        manager.getQuestionWinConfig();
        loopUntil(() -> rules != null);
        System.out.println("pop rules: " + rules);

        manager.getVerForNet();
        loopUntil(() -> downComplete || manager.getState() == 3);
        File page = new File(Utils.get_ext_path(), "QuestionnaireSurvey_Product");
        System.out.println("downComplete: " + downComplete + ", state: " + manager.getState()
                + ", unzipped: " + Arrays.toString(page.list()));

        manager.openH5(rules);
        Intent intent = shadowOf(host).getNextStartedActivity();
        H5Activity screen = Robolectric.buildActivity(H5Activity.class, intent).setup().get();
        WebView webView = screen.findViewById(R.id.survey_webview);
        System.out.println("page loaded: " + shadowOf(webView).getLastLoadedUrl());
        // Robolectric's WebView loads nothing: report the page's start as Android's WebView would
        shadowOf(webView).getWebViewClient().onPageStarted(webView, shadowOf(webView).getLastLoadedUrl(), null);

        H5Activity survey = (H5Activity) shadowOf(webView).getJavascriptInterface("Survey");
        System.out.println("Survey.gameConfig(): " + survey.gameConfig());
        System.out.println("Survey.GetAppConfig(): " + survey.GetAppConfig());
        EventBus.getDefault().register(this);
        survey.Close("Very good");
        System.out.println("survey screen finishing: " + screen.isFinishing());
    }
}
