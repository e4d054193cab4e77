package com.vi.survey.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class H5ActivityTest {
    private static final String PAGE = "https://static.survey.example/QuestionnaireSurvey/index.html";

    private ActivityController<H5Activity> open(String linkUrl) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), H5Activity.class)
                .putExtra("linkUrl", linkUrl)
                .putExtra("data", "{\"popType\":1}");
        return Robolectric.buildActivity(H5Activity.class, intent).setup();
    }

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

    @Test
    @Config(qualifiers = "en")
    public void emptyLinkUrlShowsToastAndFinishes() {
        H5Activity activity = open("").get();
        assertEquals("the URL doesn't exist ", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
