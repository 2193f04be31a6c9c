/*
 * Hosts a full-screen WebView that loads a dashboard address read from shared preferences and
 * connects page features to the device. Geolocation prompts are granted, and file inputs open a
 * chooser that offers either picking content or taking a photo. onShowFileChooser stores the
 * page's callback, and onActivityResult completes it for request code 100. A download stores its
 * URL in downloadData and then calls downloadFile, either directly or after askPermissions and
 * onRequestPermissionsResult with code 200. downloadFile decodes that data URL, writes the file to
 * external storage and, depending on downloadFlag, also opens it in a viewer.
 */
package com.bravador.ascent.Controllers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.bravador.ascent.Constants.BravadorConstants;
import com.bravador.ascent.R;

import es.dmoral.toasty.Toasty;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BravadorDashboardWV extends AppCompatActivity {

    /**
     * The constant is only a starting value; onCreate replaces it with the stored preference
     * before anything is loaded.
     */
    private String bravadorDashboardURL = BravadorConstants.bravadorDashboardURL;
    private WebView bravadorWV;
    /**
     * Holds the page's pending file-input callback between onShowFileChooser and onActivityResult.
     * It is cleared after a value is delivered or when the chooser cannot be built, so it tracks
     * one request at a time.
     */
    private ValueCallback<Uri[]> filePathCallbackOrig = null;
    private ValueCallback<Uri> mUploadMessage;
    private final static int FILECHOOSER_RESULTCODE = 1;
    /**
     * Passed to FileProvider.getUriForFile, which only resolves files for an authority that a
     * provider is registered under.
     */
    private static final String AUTHORITY = "com.bravador.ascent.fileprovider";
    /**
     * File URI given to the camera app as EXTRA_OUTPUT; onActivityResult hands it to the page when
     * the result intent carries no data string.
     */
    private Uri mCapturedImageURI = null;
    /**
     * The URL from the last download, expected as "header,base64 payload"; downloadFile reads the
     * file name and type from the header and decodes the payload.
     */
    private String downloadData;
    private String downloadFilename;
    private String mimeType;
    /**
     * true means the decoded file is only saved, false means it is saved and then opened;
     * downloadFile resets it to true before reading each header.
     */
    private boolean downloadFlag = true;
    /**
     * Last file path written by downloadFile; read only by the log line in onResume.
     */
    private File ascentFilePath;

    @RequiresApi(api = Build.VERSION_CODES.M)
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bravador_dashboard_wv);
        getSupportActionBar().hide();

        // When no "dashboardURL" entry exists, the default "NA" is what gets passed to loadUrl
        // below.
        SharedPreferences sp = getApplicationContext().getSharedPreferences("ascent", Context.MODE_PRIVATE);
        bravadorDashboardURL = sp.getString("dashboardURL", "NA");
        Log.d(BravadorConstants.TAG,"Dashboard URL: "+bravadorDashboardURL);
        bravadorWV = findViewById(R.id.bravador_webview);

        // Wide viewport together with overview mode lays the page out at its declared width and
        // zooms out to fit the screen.
        bravadorWV.getSettings().setUseWideViewPort(true);
        bravadorWV.getSettings().setLoadWithOverviewMode(true);
        bravadorWV.getSettings().setDomStorageEnabled(true);
        bravadorWV.getSettings().setAllowContentAccess(true);
        bravadorWV.getSettings().setAppCacheEnabled(true);
        bravadorWV.setClickable(true);
        bravadorWV.getSettings().supportMultipleWindows();

        // LOAD_NO_CACHE makes each load go to the network instead of using cached copies.
        bravadorWV.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        bravadorWV.getSettings().setAllowFileAccess(true);
        bravadorWV.getSettings().setGeolocationEnabled(true);
        bravadorWV.getSettings().setDatabaseEnabled(true);
        bravadorWV.getSettings().setJavaScriptEnabled(true);

        bravadorWV.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        bravadorWV.getSettings().setSupportMultipleWindows(true);

        bravadorWV.getSettings().setAllowUniversalAccessFromFileURLs(true);
        bravadorWV.getSettings().setBuiltInZoomControls(true);
        bravadorWV.getSettings().setSupportZoom(true);
        // Connectivity is checked once at creation; when offline only an error toast is shown and
        // nothing is loaded, but the clients and listeners below are still attached.
        boolean networkState = isOnline(BravadorDashboardWV.this);
        if (networkState){
            bravadorWV.loadUrl(bravadorDashboardURL);
        }
        else{
            Toasty.error(BravadorDashboardWV.this,getResources().getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
        }
        bravadorWV.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                Log.d(BravadorConstants.TAG,"Here in GeoLocation Permission Request. Origin: "+origin+" --- Callback: "+callback.toString());
                // Allows every origin that asks; retain is false, so the grant is not remembered
                // and the prompt callback fires again on the next request.
                callback.invoke(origin, true, false);
            }

            // handling input[type="file"] requests
            @Override
            public boolean onShowFileChooser(WebView webView,
                                             ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                Log.d(BravadorConstants.TAG, "In File Chooser!");

                // The framework only calls onShowFileChooser from API 21 on, so this branch runs
                // for every call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Callback for Lollipop, API21+.
                    filePathCallbackOrig = filePathCallback;
                    try {
                        // The photo folder is created on demand; the mkdir result is not checked
                        // here, so a failure only shows up when the camera tries to write.
                        File ascentDir = new File(Environment.getExternalStorageDirectory() + "/Ascent");
                        if (!ascentDir.exists()){
                            Log.d(BravadorConstants.TAG,"Ascent directory does not exist");
                            ascentDir.mkdir();
                        }
                        // create the file where the photo should go
                        File photoFile = new File(Environment.getExternalStorageDirectory() + "/Ascent/","IMG_"+System.currentTimeMillis()+".png");
                        mCapturedImageURI = Uri.fromFile(photoFile);
                        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);


                        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                        contentSelectionIntent.setType("*/*");
                        // Wraps an ACTION_GET_CONTENT intent for any MIME type and adds the camera
                        // intent as an extra initial option; whichever the user picks returns
                        // under request code 100.
                        Intent chooserIntent = Intent.createChooser(contentSelectionIntent, "Image Chooser");
                        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{takePictureIntent});
                        startActivityForResult(chooserIntent, 100);
                    } catch (Exception e) {
                        // Any failure while building the intents answers the page with null, which
                        // releases the file input, and drops the stored callback.
                        Log.d(BravadorConstants.TAG,"Upload Error: "+e.toString());
                        filePathCallback.onReceiveValue(null);
                        filePathCallbackOrig = null;
                    }
                }
                // Returning true tells the WebView that the result will come back through
                // filePathCallback.
                return true;
            }

        });
        bravadorWV.setWebViewClient(new MyWebViewClient());

        bravadorWV.setDownloadListener(new DownloadListener() {
            @RequiresApi(api = Build.VERSION_CODES.GINGERBREAD)
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Log.d(BravadorConstants.TAG,"Here in download! URL: "+url);
                Log.d(BravadorConstants.TAG,"Here in download! mimetype: "+mimetype);
                Log.d(BravadorConstants.TAG,"Here in download! userAgent: "+userAgent);
                Log.d(BravadorConstants.TAG,"Here in download! contentDisposition: "+contentDisposition);

                // Only the URL is kept; the other arguments are logged, and downloadFile reads
                // both name and type from the URL itself.
                downloadData = url;

                // From API 23 on, the write waits for the permission flow, which calls
                // downloadFile from onRequestPermissionsResult with code 200; on older levels the
                // file is written straight away.
                if (shouldAskPermissions()) {
                    askPermissions();
                }
                else {
                    try {
                        downloadFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }


        });

        // Runs on every layout pass of the root view and compares the visible frame with the full
        // root height to guess whether the soft keyboard is showing.
        final View activityRootView = findViewById(R.id.activityRoot);
        ViewTreeObserver vto = activityRootView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();

                activityRootView.getWindowVisibleDisplayFrame(r);

                // Example: root height 1920 with the visible frame from 63 to 1920 gives 1920 -
                // 1857 = 63, which counts as hidden; if the keyboard moves bottom to 1120, the
                // difference is 863, which counts as visible.
                int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);

                if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
                    Log.d(BravadorConstants.TAG,"Keyboard might be visible!");
                }
                else{
                    // Uses the page's $ function to register delegated mouseenter and mouseleave
                    // handlers that raise alerts; this runs on each layout pass judged
                    // keyboard-free, and the null callback discards the result.
                    bravadorWV.evaluateJavascript("" +
                            "$(document).on({\n" +
                            "    mouseenter: function () {\n" +
                            "        alert(\"open keyboard\");\n" +
                            "        return false;\n" +
                            "    },\n" +
                            "    mouseleave: function () {\n" +
                            "        alert(\"close keyboard\");\n" +
                            "        \n" +
                            "    }\n" +
                            "}, '.edittext', 'textarea', 'input[type=\"text\"],input[type=\"text\"]:focus');", null);
                    Log.d(BravadorConstants.TAG,"Keyboard is hidden now!");
                }
            }
        });
    }

    /**
     * Returns true for a network that is connected or still connecting, and false when there is no
     * active network at all.
     */
    public static boolean isOnline(Context context) {
        final ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        final NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Code 100 comes only from the chooser started in onShowFileChooser, which sets
        // filePathCallbackOrig first.
        if (requestCode == 100 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Uri[] results = null;

            // Check that the response is a good one
            if (resultCode == RESULT_OK) {
                // A picked document arrives as the intent's data string; a camera capture returns
                // no data, so the prepared photo URI is used instead.
                if (intent == null || intent.getDataString() == null) {
                    // If there is not data, then we may have taken a photo
                    if (mCapturedImageURI != null) {
                        results = new Uri[]{Uri.parse(mCapturedImageURI.toString())};
                    }
                } else {
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }

            // The callback is answered once and then cleared, which frees the WebView to open a
            // later chooser.
            filePathCallbackOrig.onReceiveValue(results);
            filePathCallbackOrig = null;
        }
        else if(requestCode == 101){
            Log.d(BravadorConstants.TAG,"In onActivityResult. Result code: "+resultCode);
        }

    }

    /**
     * Code 200 comes from askPermissions and code 300 from askcamaraPermissions; grantResults is
     * not read, and the current permission state is queried again instead.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        if (requestCode == 200) {
            // The denial dialog appears only when both read and write are missing; if either one
            // is granted, downloadFile runs.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                new AlertDialog.Builder(BravadorDashboardWV.this)
                        .setCancelable(false)
                        .setTitle("Bravador")
                        .setMessage("The app requires access to the local storage to download the requested file. " +
                                "Unfortunately you have denied the permission and hence the app will now no longer be able to download the file." +
                                " You may have to change the permission from Settings or Reinstall the app.")
                        .setPositiveButton("OK,I understood", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface pdialog, int i) {
                            }
                        })
                        .show();
                Log.d(BravadorConstants.TAG,"Permissions denied");
            }
            else {
                Log.d(BravadorConstants.TAG,"Permissions received");
                try {
                    downloadFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        else if (requestCode != 300){
            return;
        }

        // When the camera is not granted, the dialog's OK button only dismisses it; no new request
        // is made from here.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            new AlertDialog.Builder(BravadorDashboardWV.this)
                    .setCancelable(false)
                    .setTitle("Bravador")
                    .setMessage("The app requires access to the camara to capture the requested file. " +
                            "In the next step, the app will request the permission to access the camara." +
                            " Kindly make sure that you grant the permission, otherwise the app wont be able to capture the file.")
                    .setPositiveButton("OK,I understood", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface pdialog, int i) {
                        }
                    })
                    .show();
            Log.d(BravadorConstants.TAG,"Permissions denied");
        }
        else {
            Log.d(BravadorConstants.TAG,"Permissions received");
        }
    }

    /**
     * A WebViewClient that shows a short toast for errors reported through the four-argument
     * onReceivedError.
     */
    public class Callback extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Toast.makeText(getApplicationContext(), "Failed loading app!", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Set as the WebView's client in onCreate, so links load inside the same view; page start,
     * finish and errors are only logged.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(BravadorConstants.TAG,"Here in onPageStarted. URL: "+url);

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(BravadorConstants.TAG,"Here in onPageFinished");
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // This overload can fire for subresources as well as the main page, so a single failed
            // image also lands here.
            Log.d(BravadorConstants.TAG, error.toString());
        }

        /**
         * Lets the user decide per error: continue calls proceed and cancel calls cancel on the
         * handler.
         */
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            Log.d("Ssl Error:",handler.toString()+"error:"+error);
            String message = "";
            // Primary errors not listed below leave message empty, so the dialog then shows only
            // the two buttons.
            switch (error.getPrimaryError()) {
                case SslError.SSL_UNTRUSTED:
                    message = "The certificate authority is not trusted.";
                    Log.d(BravadorConstants.TAG, "The ssl certificate authority is not trusted.");
                    break;
                case SslError.SSL_EXPIRED:
                    message = "The certificate has expired.";
                    Log.d(BravadorConstants.TAG, "The ssl certificate has expired.");
                    break;
                case SslError.SSL_IDMISMATCH:
                    message = "The certificate Hostname mismatch.";
                    Log.d(BravadorConstants.TAG, "The ssl certificate Hostname mismatch.");
                    break;
                case SslError.SSL_NOTYETVALID:
                    message = "The certificate is not yet valid.";
                    Log.d(BravadorConstants.TAG, "The ssl certificate is not yet valid.");
                    break;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(BravadorDashboardWV.this);
            builder.setMessage(message);
            builder.setPositiveButton("continue", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.proceed();
                }
            });
            builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });
            final AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Splits downloadData at commas and semicolons to read the header. Example:
     * "data:application/pdf;d_name=report.pdf;base64,JVBE..." gives the parts
     * "data:application/pdf", "d_name=report.pdf" and "base64". That yields mimeType
     * "application/pdf", downloadFilename "report.pdf" and downloadFlag true. A "v_name=" part
     * instead sets the flag to false, so the file is opened after saving.
     */
    public void downloadFile() throws IOException {
        File destinationDir = new File(Environment.getExternalStorageDirectory() + "/Ascent/");
        boolean ascentDir = true;
        if (!destinationDir.exists()){
            Log.d(BravadorConstants.TAG,"Ascent directory does not exist");
            // ascentDir is true when the folder already existed or mkdir succeeded; when it is
            // false, both branches below only show the directory error.
            ascentDir = destinationDir.mkdir();
        }
        // Defaults used when the header names no type or file; they are reset on each call so
        // values from an earlier download do not carry over.
        mimeType = "pdf";
        downloadFilename = "ascent.pdf";
        downloadFlag = true;
        try {
            // The header part of the data URL carries the file name and the mime type
            String[] filenameList = downloadData.split(",")[0].split(";");

            for (int i = 0; i < filenameList.length; i++) {
                Log.d(BravadorConstants.TAG, "Header String: " + filenameList[i]);
                if (filenameList[i].contains("d_name")){
                    // getName keeps only the last path segment, so "a/b/report.pdf" becomes
                    // "report.pdf" inside the folder.
                    downloadFilename = new File(filenameList[i].split("=")[1]).getName();
                    Log.d(BravadorConstants.TAG,"Filename retrieved: "+downloadFilename+". Downloading the file now");
                    downloadFlag = true;
                }
                else if (filenameList[i].contains("v_name")){
                    downloadFilename = new File(filenameList[i].split("=")[1]).getName();
                    downloadFlag = false;
                }
                else if (filenameList[i].contains("data")){
                    mimeType = filenameList[i].split(":")[1];
                }
            }
        }
        catch (Exception e){
            Log.d(BravadorConstants.TAG,"Error in retrieving filename...will proceed with ascent.pdf");
            Toasty.error(BravadorDashboardWV.this, "Error in retrieving filename...will proceed with ascent.pdf", Toast.LENGTH_SHORT).show();
        }
        if (downloadFlag) {
            if (ascentDir) {
                Log.d(BravadorConstants.TAG, "Ascent directory exists");
                File ascentFile = new File(Environment.getExternalStorageDirectory() + "/Ascent/", downloadFilename);
                // The folder is checked again just before writing and recreated if it disappeared
                // after the check above.
                File destinationDir1 = new File(Environment.getExternalStorageDirectory() + "/Ascent/");
                if (!destinationDir1.exists()) {
                    Log.d(BravadorConstants.TAG, "Ascent directory does not exist");
                    destinationDir1.mkdir();
                }
                ascentFilePath = ascentFile;
                try {

                    // Decoding the base-64 data
                    String base64Data = downloadData.split(",")[1];
                    Log.d(BravadorConstants.TAG,"Writing file initiated. Writing data: "+base64Data);
                    byte pdfAsBytes[] = Base64.decode(base64Data, Base64.DEFAULT);
                    try {
                        // If writing into the app folder throws, the same bytes are written to the
                        // Download folder with a different success message; if that also fails,
                        // the outer catch reports the error.
                        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(ascentFile));

                        bos.write(pdfAsBytes);
                        bos.flush();
                        bos.close();
                        Log.d(BravadorConstants.TAG, "Writing file complete");
                        Toasty.success(BravadorDashboardWV.this, getResources().getString(R.string.file_download_success), Toast.LENGTH_SHORT).show();
                    }
                    catch(Exception ex){
                       File alternatefile= new File(Environment.getExternalStorageDirectory()+"/Download/",downloadFilename);
                        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(alternatefile));

                        bos.write(pdfAsBytes);
                        bos.flush();
                        bos.close();
                        Log.d(BravadorConstants.TAG, "Writing file complete");
                        Toasty.success(BravadorDashboardWV.this, getResources().getString(R.string.file_download_success_downlaod), Toast.LENGTH_SHORT).show();

                    }
                }
                catch (Exception ex) {
                    Toasty.error(BravadorDashboardWV.this, getResources().getString(R.string.download_file_error), Toast.LENGTH_SHORT).show();
                    Log.w(BravadorConstants.TAG, "FileOutputStream exception: - " + ex.toString());
                }
            } else {
                Toasty.error(BravadorDashboardWV.this, getResources().getString(R.string.directory_creation_error), Toast.LENGTH_SHORT).show();
                Log.d(BravadorConstants.TAG, "Error in creating Ascent Directory");
            }
        } else {
            // The view branch writes the file the same way and then starts ACTION_VIEW on it.
            if (ascentDir) {
                Log.d(BravadorConstants.TAG, "Ascent directory exists");
                try {
                    File ascentFile = new File(Environment.getExternalStorageDirectory() + "/Ascent/", downloadFilename);

                    // Recorded before any fallback, so it keeps the app-folder path even when the
                    // Download copy is the one written.
                    ascentFilePath = ascentFile;
                    Log.d(BravadorConstants.TAG,"View file path: "+ascentFilePath);

                    // Decoding the base-64 data
                    String base64Data = downloadData.split(",")[1];
                    Log.d(BravadorConstants.TAG,"Writing file initiated. Writing data: "+base64Data);
                    byte pdfAsBytes[] = Base64.decode(base64Data, Base64.DEFAULT);
                    try {
                        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(ascentFile));

                        bos.write(pdfAsBytes);
                        bos.flush();
                        bos.close();
                        Log.d(BravadorConstants.TAG, "Writing file complete");

                    }
                    catch (Exception exp){

                        // Reassigning ascentFile makes the viewer intent below open the copy that
                        // was actually written.
                        ascentFile = new File(Environment.getExternalStorageDirectory() + "/Download/", downloadFilename);
                        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(ascentFile));

                        bos.write(pdfAsBytes);
                        bos.flush();
                        bos.close();
                        Log.d(BravadorConstants.TAG, "Writing file complete");
                    }
                    //let us select a file reader to open the file
                    MimeTypeMap.getSingleton();
                    Intent newIntent = new Intent(Intent.ACTION_VIEW);
                    Log.d(BravadorConstants.TAG,"Mime Type: "+mimeType);
                    // The content URI carries the read grant flag so another app can open the
                    // file; mimeType from the header, such as "application/pdf", selects which
                    // viewers match.
                    Uri photoURI = FileProvider.getUriForFile(BravadorDashboardWV.this,
                            AUTHORITY, ascentFile);
                    newIntent.setDataAndType(photoURI,mimeType);
                    newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        Log.d(BravadorConstants.TAG, "Will show the file now");
                        // With no app able to handle the type, ActivityNotFoundException produces
                        // the no-handler toast.
                        startActivity(newIntent);
                    } catch (ActivityNotFoundException e) {
                        //let the user know that he or she has to install a file reader
                        Toasty.error(BravadorDashboardWV.this, getResources().getString(R.string.no_handler_error), Toast.LENGTH_SHORT).show();
                    } catch (Exception exp) {

                        Log.d(BravadorConstants.TAG, "View exception: " + exp.toString());
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                    Toasty.error(BravadorDashboardWV.this, getResources().getString(R.string.download_file_error), Toast.LENGTH_SHORT).show();
                    Log.w(BravadorConstants.TAG, "FileOutputStream exception: - " + e.toString());
                }
            } else {
                Toasty.error(BravadorDashboardWV.this, getResources().getString(R.string.directory_creation_error), Toast.LENGTH_SHORT).show();
                Log.d(BravadorConstants.TAG, "Error in creating Ascent Directory");
            }

           Log.d(BravadorConstants.TAG,"Viewing the file now");
        }
    }

    /**
     * Example: "files/Report.PDF?x=1" loses its query to give "files/Report.PDF", takes the text
     * after the last dot and returns "pdf". "a.b/c" returns "b" because the cut at "/" follows,
     * and text with no dot returns null.
     */
    private String fileExt(String url) {
        if (url.indexOf("?") > -1) {
            url = url.substring(0, url.indexOf("?"));
        }
        if (url.lastIndexOf(".") == -1) {
            return null;
        } else {
            String ext = url.substring(url.lastIndexOf(".") + 1);
            if (ext.indexOf("%") > -1) {
                ext = ext.substring(0, ext.indexOf("%"));
            }
            if (ext.indexOf("/") > -1) {
                ext = ext.substring(0, ext.indexOf("/"));
            }
            return ext.toLowerCase();

        }
    }

    /**
     * True from API 23 on, the levels where storage access must be requested at runtime.
     */
    protected boolean shouldAskPermissions() {
        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    /**
     * Uses request code 300; when the camera is not yet granted, an explanation dialog comes first
     * and its OK button triggers the request, otherwise the request is made directly.
     */
    @TargetApi(Build.VERSION_CODES.M)
    protected void askcamaraPermissions() {

        String[] permissions = {

                "android.permission.CAMERA",

        };
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            new AlertDialog.Builder(BravadorDashboardWV.this)
                    .setCancelable(false)
                    .setTitle("Bravador")
                    .setMessage("The app requires access to the camara to capture the requested file. " +
                            "In the next step, the app will request the permission to access the camara." +
                            " Kindly make sure that you grant the permission, otherwise the app wont be able to capture the file.")
                    .setPositiveButton("OK,I understood", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface pdialog, int i) {
                            BravadorDashboardWV.this.requestPermissions(permissions, 300);
                        }
                    })
                    .show();
        }
        else {
            BravadorDashboardWV.this.requestPermissions(permissions, 300);
        }
    }
    @TargetApi(Build.VERSION_CODES.M)
    protected void askPermissions() {

        String[] permissions = {

                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.Manifest.permission.READ_EXTERNAL_STORAGE",
                "android.Manifest.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.MANAGE_EXTERNAL_STORAGE",
                "android.permission.CAMERA",
                "android.permission.CAMERA2",
                "android.Manifest.permission.CAMERA",
                "android.Manifest.permission.CAMERA2",

        };

        // Must stay 200, since onRequestPermissionsResult calls downloadFile only for that code.
        int requestCode = 200;


        // Explain the request first when none of the permissions is granted yet.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            new AlertDialog.Builder(BravadorDashboardWV.this)
                    .setCancelable(false)
                    .setTitle("Bravador")
                    .setMessage("The app requires access to the local storage to download the requested file. " +
                            "In the next step, the app will request the permission to access the local storage." +
                            " Kindly make sure that you grant the permission, otherwise the app wont be able to download the file.")
                    .setPositiveButton("OK,I understood", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface pdialog, int i) {
                            BravadorDashboardWV.this.requestPermissions(permissions, requestCode);
                        }
                    })
                    .show();
        }
        else {
            // Reached when at least one of the three permissions is already granted, so the
            // request goes out without the explanation.
            BravadorDashboardWV.this.requestPermissions(permissions, requestCode);
        }
    }

    /**
     * Back first walks the WebView's history; only when there is no earlier page does a
     * confirmation dialog appear, where yes finishes the activity and no just closes the dialog.
     */
    @Override
    public void onBackPressed() {
        Log.d(BravadorConstants.TAG,"In backpressed");

        if (bravadorWV.canGoBack()) {
            bravadorWV.goBack();
        } else {
            final AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setIcon(R.drawable.logo);
            alert.setTitle(getResources().getString(R.string.app_name));
            alert.setMessage(getResources().getString(R.string.quit_app_msg));

            alert.setNegativeButton(getResources().getString(R.string.quit_app_no),
                    new DialogInterface.OnClickListener() {

                        public void onClick(final DialogInterface dialog,
                                            final int which) {
                        }
                    });
            alert.setPositiveButton(getResources().getString(R.string.quit_app_yes),
                    new DialogInterface.OnClickListener() {

                        public void onClick(final DialogInterface dialog,
                                            final int which) {
                            finish();
                        }
                    });
            alert.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only logs the last written file and flag; nothing is reloaded when returning, for
        // example from a viewer opened by downloadFile.
        Log.d(BravadorConstants.TAG,"On resume. File: "+ascentFilePath+" --- Download Flag: "+downloadFlag);
    }
}
