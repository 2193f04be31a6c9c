/*
 * Robolectric tests of the start-up path from the manifest's launcher activity. setUp points the
 * static update URL at a local server on a free port, and tearDown stops it. The splash screen
 * shows the version, then after a delay opens activation when nothing is saved; when an activation
 * is saved, it posts the stored code to GetMobileUrl and either saves the new URL and opens the
 * dashboard, or shows a toast and keeps the old URL. Offline, it shows the connection error and
 * starts nothing.
 */
package com.bravador.ascent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.bravador.ascent.Constants.BravadorApp;
import com.bravador.ascent.Constants.BravadorConstants;
import com.bravador.ascent.Controllers.BravadorActivation;
import com.bravador.ascent.Controllers.BravadorDashboardWV;

import java.io.IOException;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import summit.MobileEnablerServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private MobileEnablerServer server;
    private Application app;

    @Before
    public void setUp() throws IOException {
        server = new MobileEnablerServer(0, MobileEnablerServer.CODES_FILE);
        BravadorConstants.bravadorUpdateURL = server.url("GetMobileUrl");
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the launcher activity that the manifest names, as Android does. */
    private Activity launch() throws ClassNotFoundException {
        // The package manager resolves the launcher intent from the manifest, so the test finds
        // the launcher activity without naming it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
    }

    /**
     * Saves an activated state with a placeholder URL, so a test can tell whether the start-up
     * call replaced it.
     */
    private SharedPreferences activatedWith(String code) {
        SharedPreferences prefs = app.getSharedPreferences("ascent", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("activationDone", true).putString("activationCode", code)
                .putString("dashboardURL", "https://old.summit-hr.example/").apply();
        return prefs;
    }

    @Test
    public void launcherShowsVersionThenOpensActivationWhenNotActivated() throws Exception {
        assertTrue(app instanceof BravadorApp);
        Activity splash = launch();

        assertEquals("Version: 5.0", ((TextView) splash.findViewById(R.id.splashVersion)).getText().toString());
        // At 1900 ms nothing has started, and 100 ms later, 2000 ms in all, activation has, so the
        // splash delay lies between 1900 and 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(BravadorActivation.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // The splash finishes itself, so back does not return to it.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void activatedStartRefreshesTheDashboardUrlAndOpensTheDashboard() throws Exception {
        SharedPreferences prefs = activatedWith("ASCENT-GLOBEX-02");
        Activity splash = launch();
        // Two seconds run the splash delay; the server's answer then arrives on another thread,
        // hence the wait below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestSupport.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);

        assertEquals(BravadorDashboardWV.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // The placeholder is replaced by the URL the server maps this code to.
        assertEquals("https://globex.summit-hr.example/summitmobile/", prefs.getString("dashboardURL", null));
    }

    @Test
    public void activatedStartWithAnUnknownCodeShowsTheApiFailure() throws Exception {
        SharedPreferences prefs = activatedWith("ASCENT-REVOKED");
        Activity splash = launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(app.getString(R.string.activation_api_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(splash).getNextStartedActivity());
        // On a failed answer the stored URL stays as the placeholder and no activity is started.
        assertEquals("https://old.summit-hr.example/", prefs.getString("dashboardURL", null));
    }

    @Test
    public void activatedStartOfflineShowsTheConnectionError() throws Exception {
        activatedWith("ASCENT-ACME-01");
        // Set before launch, so the check after the splash delay sees no network.
        TestSupport.goOffline();
        Activity splash = launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(app.getString(R.string.internet_connection_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
