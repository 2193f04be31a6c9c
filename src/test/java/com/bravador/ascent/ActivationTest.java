/*
 * Robolectric tests that drive the activation screen end to end against a local HTTP server
 * started for each test. setUp must run first: it points the static activation URL at that server,
 * gives the device a fixed Android ID, grants fine location and feeds the LocationManager a GPS
 * fix, all before any activity is built. Each test types a code through clickActivate and then
 * checks the toast, the next started activity, the button state and the "ascent" shared
 * preferences. tearDown stops the server so the next test's server is not left beside an old one.
 */
package com.bravador.ascent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import com.bravador.ascent.Constants.BravadorConstants;
import com.bravador.ascent.Controllers.BravadorActivation;
import com.bravador.ascent.Controllers.BravadorDashboardWV;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import summit.MobileEnablerServer;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

    private MobileEnablerServer server;
    private Application app;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; url() reads the real port back, so the URL
        // stays right whatever port was chosen.
        server = new MobileEnablerServer(0, MobileEnablerServer.CODES_FILE);
        // A static field that every test overwrites, so it has to be set before the activity posts
        // its request.
        BravadorConstants.bravadorActivationURL = server.url("ActivateClient");
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(12.9716);
        here.setLongitude(77.5946);
        // Fixed coordinates are enough here: the tests only need some location to exist, not a
        // particular one.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Returns as soon as the click is done and does not wait for the server's answer; callers that
     * need the answer wait with TestSupport.idleUntil.
     */
    private BravadorActivation clickActivate(String code) {
        BravadorActivation activation = Robolectric.buildActivity(BravadorActivation.class).setup().get();
        // Runs the tasks the activity posted to the main looper during setup, so the screen is
        // settled before the code is typed.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activation.findViewById(R.id.actTxt)).setText(code);
        activation.findViewById(R.id.actBtn).performClick();
        return activation;
    }

    @Test
    public void knownCodeSavesTheDashboardUrlAndOpensTheDashboard() throws Exception {
        BravadorActivation activation = clickActivate("ASCENT-ACME-01");
        // The answer comes back on another thread, so the looper is drained until an activity is
        // queued; peek leaves it in the queue for getNextStartedActivity below, which removes it.
        TestSupport.idleUntil(() -> shadowOf(activation).peekNextStartedActivity() != null);

        assertEquals(BravadorDashboardWV.class.getName(),
                shadowOf(activation).getNextStartedActivity().getComponent().getClassName());
        assertEquals(app.getString(R.string.activation_api_success), ShadowToast.getTextOfLatestToast());
        SharedPreferences prefs = app.getSharedPreferences("ascent", Context.MODE_PRIVATE);
        // The saved URL is exactly the MobileUrl the server maps this code to, with nothing added
        // or changed.
        assertEquals("https://acme.summit-hr.example/summitmobile/", prefs.getString("dashboardURL", null));
        assertEquals("ASCENT-ACME-01", prefs.getString("activationCode", null));
        assertTrue(prefs.getBoolean("activationDone", false));
    }

    @Test
    public void unknownCodeShowsTheReasonAndEnablesTheButtonAgain() throws Exception {
        BravadorActivation activation = clickActivate("ASCENT-NOBODY");
        // Right after the click, before any answer arrives, the button is off, which stops a
        // second submission while the first is pending.
        assertFalse(activation.findViewById(R.id.actBtn).isEnabled());
        TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        // The toast repeats the server's InvalidationReason word for word, which the server builds
        // as "Activation code <code> is not valid".
        assertEquals("Activation code ASCENT-NOBODY is not valid", ShadowToast.getTextOfLatestToast());
        assertTrue(activation.findViewById(R.id.actBtn).isEnabled());
        assertFalse(app.getSharedPreferences("ascent", Context.MODE_PRIVATE).getBoolean("activationDone", false));
    }

    @Test
    public void emptyCodeMarksTheFieldAndPostsNothing() {
        // Two spaces count as no code, so the field shows the error and the button stays enabled.
        BravadorActivation activation = clickActivate("  ");

        assertEquals(app.getString(R.string.activation_error_msg),
                ((EditText) activation.findViewById(R.id.actTxt)).getError().toString());
        assertTrue(activation.findViewById(R.id.actBtn).isEnabled());
    }

    @Test
    public void deniedLocationAsksAgainOnlyWhileTheRationaleMayShow() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BravadorActivation activation = Robolectric.buildActivity(BravadorActivation.class).setup().get();
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION};
        // -1 is PackageManager.PERMISSION_DENIED; the same request is sent twice, once without and
        // once with the rationale flag.
        activation.onRequestPermissionsResult(210, location, new int[]{-1});
        // By default the shadow reports that no rationale should be shown, so the first denial
        // must not open a dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(location[0], true);
        activation.onRequestPermissionsResult(210, location, new int[]{-1});
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void offlineShowsTheConnectionError() {
        // Called before the activity is built, so the network check made at click time already
        // sees no active network.
        TestSupport.goOffline();
        BravadorActivation activation = clickActivate("ASCENT-ACME-01");

        assertEquals(app.getString(R.string.internet_connection_error), ShadowToast.getTextOfLatestToast());
        assertTrue(activation.findViewById(R.id.actBtn).isEnabled());
        // Nothing is started, which shows the request never reached the dashboard step.
        assertNull(shadowOf(activation).getNextStartedActivity());
    }
}
