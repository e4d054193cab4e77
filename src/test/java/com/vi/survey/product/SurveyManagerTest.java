/*
 * Robolectric tests of SurveyManager against the local survey server. Before each test, the app
 * key and the expected pop rules are read from the same properties file the server reads, and
 * CoreManager is started with a host Activity. Two tests swap process-wide settings, the default
 * ProxySelector and the ClientConfig page URL, and each restores its setting in a finally block.
 * Results arrive through the QuestionInterface callbacks, which store them in fields. await()
 * pumps the main looper until a field changes, so each test must call await before it asserts on a
 * result.
 */
package com.vi.survey.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.vimedia.core.common.utils.SPUtil;
import com.vimedia.core.kinetic.api.CoreManager;
import com.vimedia.core.kinetic.autotest.ClientConfig;
import com.vimedia.core.kinetic.common.param.Utils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The pop rules and the page update talk to the survey servers' stand-in, which stubs/survey-server/with-server starts. */
@RunWith(RobolectricTestRunner.class)
public class SurveyManagerTest {
    /**
     * A relative path, so the tests must run from the project root, where the stubs folder is.
     */
    private static final String SERVER = "stubs/survey-server/";
    private static final String APPID = "10086";

    /**
     * Keys take the form "<appid>.appkey" and "<appid>.rules", as the server looks them up.
     */
    private final Properties apps = new Properties();
    private Activity host;
    private SurveyManager manager;
    private String rules;
    private boolean downComplete;

    @Before
    public void setUp() throws IOException {
        try (FileReader reader = new FileReader(SERVER + "apps.properties")) {
            apps.load(reader);
        }
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // The key the server holds for APPID, so the signed request passes its check.
        startCore(apps.getProperty(APPID + ".appkey"));
        manager = new SurveyManager();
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
    }

    /**
     * CoreManager is a single shared instance, so a later call replaces the key used for every
     * following request.
     */
    private void startCore(String appkey) {
        CoreManager.getInstance().init(host, APPID, "1", appkey, "test", "lsn1");
    }

    /** Runs the main looper, as Android's main loop would, until the condition holds. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds: 40 s of looper time and about 20 s of real sleep. The sleep lets
        // network threads finish before the next idle.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // Fails the test, instead of returning, when the condition never held.
        assertTrue("timed out", condition.getAsBoolean());
    }

    @Test
    public void popRulesComeFromTheServer() throws Exception {
        manager.getQuestionWinConfig();
        await(() -> rules != null);
        // The rules must reach the callback unchanged from the server's properties.
        assertEquals(apps.getProperty(APPID + ".rules"), rules);
    }

    @Test
    public void wrongAppKeyGetsNoRules() throws Exception {
        // The server answers a wrong sign with code 401; the manager must still call back, with an
        // empty string.
        startCore("not-the-key");
        manager.getQuestionWinConfig();
        await(() -> rules != null);
        assertEquals("", rules);
    }

    @Test
    public void unreachableServerGivesNoRulesAndStateThree() throws Exception {
        ProxySelector system = ProxySelector.getDefault();
        // Every connection goes to a proxy on port 1 of this machine, so every request fails. The
        // default selector is JVM-wide, hence the restore in finally.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            manager.getQuestionWinConfig();
            await(() -> rules != null);
            assertEquals("", rules);
            manager.getVerForNet();
            // State 3 is what a failed version fetch must leave.
            await(() -> manager.getState() == 3);
        } finally {
            ProxySelector.setDefault(system);
        }
    }

    @Test
    public void newerVersionIsDownloadedAndUnzippedThenSameVersionIsSkipped() throws Exception {
        // The server sends the contents of ver.txt as its version.
        int serverVer = Integer.parseInt(Files.readString(Path.of(SERVER + "ver.txt")).trim());
        File index = new File(Utils.get_ext_path(), "QuestionnaireSurvey_Product/index.html");
        manager.getVerForNet();
        await(() -> downComplete);
        assertEquals(2, manager.getState());
        assertTrue(index.exists());
        // After a download, the version is stored under "ver" in the "survey_product" preferences.
        assertEquals(serverVer, SPUtil.getInt("survey_product", "ver", 0));

        // The unzipped page is deleted, and the second fetch still completes with state 2 but does
        // not bring it back. An equal version must skip the download.
        index.delete();
        downComplete = false;
        manager.getVerForNet();
        await(() -> downComplete);
        assertEquals(2, manager.getState());
        assertFalse(index.exists());
    }

    @Test
    public void openH5StartsTheSurveyScreenFromTheHostActivity() throws Exception {
        // With no unzipped page and no override, the screen gets the static host's page, and the
        // rules travel as "data".
        manager.openH5("rules");
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(H5Activity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://static.survey.example/QuestionnaireSurvey/index.html", intent.getStringExtra("linkUrl"));
        assertEquals("rules", intent.getStringExtra("data"));

        File index = new File(Utils.get_ext_path(), "QuestionnaireSurvey_Product/index.html");
        index.getParentFile().mkdirs();
        index.createNewFile();
        manager.openH5("rules");
        assertEquals("file://" + index.getPath(), shadowOf(host).getNextStartedActivity().getStringExtra("linkUrl"));

        // A non-empty ClientConfig URL wins even over the unzipped page created above. It is a
        // shared singleton, so it is reset in finally.
        ClientConfig.getInstance().setH5Url("https://test.survey.example/page.html");
        try {
            manager.openH5("rules");
            assertEquals("https://test.survey.example/page.html",
                    shadowOf(host).getNextStartedActivity().getStringExtra("linkUrl"));
        } finally {
            ClientConfig.getInstance().setH5Url("");
        }
    }

    @Test
    public void openH5DoesNothingBeforeTheCoreHasAContext() {
        // Without a host Activity in CoreManager, openH5 must start nothing. The check is made on
        // the application, since no host exists.
        CoreManager.getInstance().init(null, APPID, "1", "", "test", "lsn1");
        manager.openH5("rules");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
