/*
 * Robolectric tests for the WebView dashboard and for the BravadorTest screen. setUp stores the
 * dashboard URL in the "ascent" preferences before any activity is built, and each activity then
 * loads that URL into its WebView. The helpers build the activity, reach the WebView's shadow,
 * answer the geolocation prompt and play the whole download flow: a confirm dialog, then a storage
 * permission request, then its result. The tests cover loading, offline start, data: URL downloads
 * saved under the Ascent folder, opening a saved file through the FileProvider, uploads through
 * the file chooser, the back key and certificate errors.
 */
package com.bravador.ascent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.bravador.ascent.Controllers.BravadorDashboardWV;
import com.bravador.ascent.Controllers.BravadorTest;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * Used three ways: as the stored preference, as the URL the page must load and as the origin
     * passed to the geolocation prompt.
     */
    private static final String DASHBOARD = "https://acme.summit-hr.example/summitmobile/";
    /**
     * Kept in the same order as the two grant results that download() passes with it.
     */
    private static final String STORAGE[] = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // apply() updates the in-memory preferences at once, so the activity built right after
        // already reads this URL.
        app.getSharedPreferences("ascent", Context.MODE_PRIVATE).edit().putString("dashboardURL", DASHBOARD).apply();
    }

    private static BravadorDashboardWV dashboard() {
        return Robolectric.buildActivity(BravadorDashboardWV.class).setup().get();
    }

    private static ShadowWebView page(Activity activity, int id) {
        return shadowOf((WebView) activity.findViewById(id));
    }

    /**
     * A one-element array because the lambda can only capture effectively final locals; it stays
     * false if the callback is never called.
     */
    private static boolean grantsGeolocation(ShadowWebView page) {
        boolean[] granted = {false};
        page.getWebChromeClient().onGeolocationPermissionsShowPrompt(DASHBOARD, (origin, allow, retain) -> granted[0] = allow);
        return granted[0];
    }

    /** The page hands a data: URL to the WebView's DownloadListener; the user answers the permission request. */
    private BravadorDashboardWV download(String dataUrl, boolean grant) {
        BravadorDashboardWV dashboard = dashboard();
        page(dashboard, R.id.bravador_webview).getDownloadListener()
                .onDownloadStart(dataUrl, "Mozilla/5.0", "", "application/pdf", dataUrl.length());
        // The download starts with a confirm dialog; its positive button leads to the permission
        // request, which is posted and needs the idle below.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The storage request has to use request code 200, the same code that is answered two
        // lines down.
        assertEquals(200, shadowOf(dashboard).getLastRequestedPermission().requestCode);
        if (grant) {
            // The shadow's permission state is changed before the result arrives, so a later check
            // by the activity agrees with the results passed in.
            shadowOf(app).grantPermissions(STORAGE);
        }
        // 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED, given once for each entry of
        // STORAGE.
        dashboard.onRequestPermissionsResult(200, STORAGE, new int[]{grant ? 0 : -1, grant ? 0 : -1});
        return dashboard;
    }

    private static File ascentFile(String name) {
        // Every saved file is expected directly in an "Ascent" folder under the external storage
        // root.
        return new File(Environment.getExternalStorageDirectory() + "/Ascent/", name);
    }

    @Test
    public void loadsTheSavedDashboardUrlAndGrantsGeolocation() {
        ShadowWebView page = page(dashboard(), R.id.bravador_webview);

        assertEquals(DASHBOARD, page.getLastLoadedUrl());
        assertTrue(grantsGeolocation(page));
    }

    @Test
    public void offlineShowsTheConnectionErrorAndLoadsNothing() {
        TestSupport.goOffline();
        ShadowWebView page = page(dashboard(), R.id.bravador_webview);

        assertNull(page.getLastLoadedUrl());
        assertEquals(app.getString(R.string.internet_connection_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadSavesTheDecodedFileUnderAscent() throws Exception {
        // d_name= gives the name of the file to save; the assertion below fixes the exact bytes
        // the payload must decode to.
        download("data:application/pdf;d_name=payslip.pdf;base64,JVBERi0xLjQK", true);

        assertArrayEquals("%PDF-1.4\n".getBytes(), Files.readAllBytes(ascentFile("payslip.pdf").toPath()));
        assertEquals(app.getString(R.string.file_download_success), ShadowToast.getTextOfLatestToast());

        // A name with a folder in it, 2026/march.pdf, is saved by its last part only, as
        // Ascent/march.pdf.
        download("data:application/pdf;d_name=2026/march.pdf;base64,JVBERi0xLjQK", true);
        assertTrue(ascentFile("march.pdf").exists());
    }

    @Test
    public void deniedDownloadExplainsAndSavesNothing() {
        download("data:application/pdf;d_name=denied.pdf;base64,JVBERi0xLjQK", false);

        boolean explained = false;
        // Every shown dialog is checked, because the explanation need not be the latest dialog.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            CharSequence message = shadowOf((AlertDialog) dialog).getMessage();
            explained |= message.toString().contains("you have denied the permission");
        }
        assertTrue(explained);
        assertFalse(ascentFile("denied.pdf").exists());
    }

    @Test
    public void viewSavesTheFileAndOpensItThroughTheFileProvider() {
        // v_name= saves the file the same way as d_name=, again by its last path part, and then
        // opens it.
        BravadorDashboardWV dashboard = download("data:image/png;v_name=badges/badge.png;base64,iVBORw0K", true);

        assertTrue(ascentFile("badge.png").exists());
        Intent view = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertEquals("com.bravador.ascent.fileprovider", view.getData().getAuthority());
        assertEquals("image/png", view.getType());
        // Without this flag the receiving app could not read the content: URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void dataUrlWithoutDataShowsTheDownloadError() {
        // No ",base64," part, so nothing can be decoded and the download error toast shows.
        download("data:application/pdf;d_name=empty.pdf", true);

        assertEquals(app.getString(R.string.download_file_error), ShadowToast.getTextOfLatestToast());
    }

    /** Stands in for the device's media provider, which scans the photo file that the camera intent names on its way out. */
    public static class MediaScan extends ContentProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void uploadHandsThePickedFileOrTheCapturedPhotoToThePage() {
        // Registered before the activity is built, so calls to the media authority reach MediaScan
        // and not a missing provider.
        Robolectric.setupContentProvider(MediaScan.class, MediaStore.AUTHORITY);
        BravadorDashboardWV dashboard = dashboard();
        ShadowWebView page = page(dashboard, R.id.bravador_webview);
        List<Uri[]> handed = new ArrayList<>();
        // Each answer the page would get is appended, null included, so handed.get(n) is the
        // result of the n-th chooser.
        ValueCallback<Uri[]> callback = handed::add;

        page.getWebChromeClient().onShowFileChooser(null, callback, null);
        // Round one: the chooser is started for result with code 100, and its first extra initial
        // intent is the camera capture.
        ShadowActivity.IntentForResult chooser = shadowOf(dashboard).getNextStartedActivityForResult();
        assertEquals(100, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent capture = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri picked = Uri.parse("content://com.android.providers.downloads/document/7");
        // A result that carries a Uri hands exactly that Uri to the page.
        shadowOf(dashboard).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, handed.get(0));

        page.getWebChromeClient().onShowFileChooser(null, callback, null);
        chooser = shadowOf(dashboard).getNextStartedActivityForResult();
        // Round two: the capture intent names its output file, and a result with no data hands
        // that photo Uri to the page.
        Uri photo = ((Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0])
                .getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(photo.getPath().contains("/Ascent/IMG_"));
        shadowOf(dashboard).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, handed.get(1));

        page.getWebChromeClient().onShowFileChooser(null, callback, null);
        // Round three: a cancelled chooser gives the page null.
        shadowOf(dashboard).receiveResult(shadowOf(dashboard).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(handed.get(2));

        // With this set, starting an intent that no activity resolves throws, so round four's
        // chooser cannot start and the page gets null straight away.
        shadowOf(app).checkActivities(true);
        page.getWebChromeClient().onShowFileChooser(null, callback, null);
        assertNull(handed.get(3));
    }

    @Test
    public void backGoesBackInTheHistoryElseAsksToQuit() {
        BravadorDashboardWV dashboard = dashboard();
        ShadowWebView page = page(dashboard, R.id.bravador_webview);
        // Two history entries make canGoBack true, so back steps the WebView back once and does
        // not ask to quit.
        page.pushEntryToHistory(DASHBOARD);
        page.pushEntryToHistory(DASHBOARD + "payslips");
        dashboard.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());

        // A fresh activity has no history, so back opens the quit dialog, and the activity only
        // finishes once its positive button is clicked.
        BravadorDashboardWV fresh = dashboard();
        fresh.onBackPressed();
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.quit_app_msg), shadowOf(quit).getMessage().toString());
        assertFalse(fresh.isFinishing());
        quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fresh.isFinishing());
    }

    @Test
    public void certificateErrorAsksAndProceedsOrCancels() {
        ShadowWebView page = page(dashboard(), R.id.bravador_webview);
        List<String> answers = new ArrayList<>();
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        // Both dates are the epoch, but the message comes from the SSL_EXPIRED error code given
        // below.
        SslCertificate certificate = new SslCertificate("CN=acme.summit-hr.example", "CN=Summit CA", new Date(0), new Date(0));
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE};
        // One pass per button: positive must call proceed() and negative cancel(), in that order.
        for (int button : buttons) {
            page.getWebViewClient().onReceivedSslError(null, handler, new SslError(SslError.SSL_EXPIRED, certificate, DASHBOARD));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("The certificate has expired.", shadowOf(dialog).getMessage().toString());
            dialog.getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("proceed", "cancel"), answers);
    }

    @Test
    public void testScreenLoadsTheMapsPageWithGeolocation() {
        // The test screen uses a different WebView id, loads a fixed URL and grants geolocation
        // the same way as the dashboard.
        ShadowWebView page = page(Robolectric.buildActivity(BravadorTest.class).setup().get(), R.id.bravador_webviewtest);

        assertEquals("https://maps.google.com", page.getLastLoadedUrl());
        assertTrue(grantsGeolocation(page));
    }
}
