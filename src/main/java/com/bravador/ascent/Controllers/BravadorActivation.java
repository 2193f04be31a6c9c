/*
 * Runs the activation screen. It gathers the device ID, an OS label and a last-known location,
 * then on a button press posts the typed activation code with them to the activation endpoint
 * through Volley. The location is fetched asynchronously into shared fields that getParams reads
 * later, so a first press may only start that fetch and a later press sends the request. On a SUC
 * status it saves the returned dashboard URL, the code and a done flag to private preferences and
 * replaces itself with the dashboard activity. The button is disabled while a request is in flight
 * and is re-enabled on a failure status, a network error, a parse error, or onResume.
 */
package com.bravador.ascent.Controllers;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bravador.ascent.Constants.BravadorApp;
import com.bravador.ascent.Constants.BravadorConstants;
import com.bravador.ascent.Constants.InputValidation;
import com.bravador.ascent.R;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import es.dmoral.toasty.Toasty;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BravadorActivation extends AppCompatActivity {
//    Before changing the activity name also change value in Manifest file

    private static final String TAG = "BravadorActivation";
    private EditText activationTxt;
    private Button activationBtn;
    private FusedLocationProviderClient mFusedLocationClient;
    private TextView activationVersion;

    /**
     * These start empty and are filled only by the location callbacks or by the fallback in
     * getBravadorLocation; getParams sends whatever they hold when the request body is built.
     */
    private String actLatitude, actLongitude;
    private ProgressDialog pd;
    private String bravadorAndroidDevID, bravadorAndroidVersion;
    /**
     * Gates the click handler: until a success callback sets this to true, a press re-runs the
     * location fetch instead of activating.
     */
    private boolean locationRetrieved;
    private DatePickerDialog dateofbirthDatePickerDialog;
    private SimpleDateFormat dateFormatter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bravador_activation);

        getSupportActionBar().hide();

        activationBtn = findViewById(R.id.actBtn);
        activationTxt = findViewById(R.id.actTxt);
        activationVersion=findViewById(R.id.activationVersion);

        actLatitude = "";
        actLongitude = "";
        bravadorAndroidDevID = "NA";
        bravadorAndroidVersion = "Android";

        // Replaces the "NA" default; the value is sent as the DeviceID form field.
        bravadorAndroidDevID = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // Made non-cancelable so the user cannot dismiss it while a request is pending. Both
        // response paths hide it, and onDestroy dismisses it.
        pd = new ProgressDialog(BravadorActivation.this);
        pd.setMessage("Activation in progress");
        pd.setCancelable(false);

//      Code for getting OS Version starts from here

        for (Field f : Build.VERSION_CODES.class.getFields()) {
            // Scans every public constant of Build.VERSION_CODES and keeps the name whose value
            // equals the running SDK level, so on SDK 30 the label becomes "Android R" plus the
            // release string. If several names match, the one visited last wins; if none match,
            // the label stays "Android".
            String codeName = f.getName();
            int sdkInt = -1;
            try {
                // These fields are static, so the instance argument is ignored. A failed read
                // leaves sdkInt at -1, which never equals a real SDK level.
                sdkInt = f.getInt(new Object());
            } catch (IllegalArgumentException | IllegalAccessException | NullPointerException e) {
                e.printStackTrace();
            }
            if (sdkInt == Build.VERSION.SDK_INT) {
                bravadorAndroidVersion = "Android " + codeName + " " + Build.VERSION.RELEASE;
                Log.d(BravadorConstants.TAG, "OS Version: " + codeName + " " + Build.VERSION.RELEASE);
            }
        }
//      Code for getting OS Version completes here
        locationRetrieved = false;
        // Created before the permission check because getBravadorLocation reads from this client.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // Either fine or coarse permission is enough to read the last location. Without either,
        // the permission request runs, and its result callback retries the fetch.
        if ((ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                || (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {

            getBravadorLocation();
        } else {
            askPermissions();

        }

        try {
            // Shows the installed versionName, and falls back to NA if the package lookup throws.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            activationVersion.setText("Version: "+pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            activationVersion.setText("Version: NA");
        }


        activationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked first so that an offline press neither fetches a location nor sends a
                // request.
                if (!BravadorDashboardWV.isOnline(BravadorActivation.this)) {
                    Toasty.error(BravadorActivation.this,
                            getResources().getString(R.string.internet_connection_error),
                            Toast.LENGTH_LONG).show();

                } else {
                    if (!locationRetrieved) {
                        //            Code for getting location

                        getBravadorLocation();

                    } else {
                        // hasText trims the text, so a code made only of spaces counts as empty
                        // and gets the activation error message.
                        if (!InputValidation.hasText(activationTxt)) {
                            activationTxt.setError(getResources().getString(R.string.activation_error_msg));
                        } else {
//                        Activating gets enabled from  onResume()
                            Log.d(BravadorConstants.TAG, "Attempting Activation");
                            // Disabled before sending to block duplicate requests. The
                            // touch-blocking window flag set below is cleared again in both Volley
                            // callbacks.
                            activationBtn.setEnabled(false);

                            pd.show();
                            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            attemptActivation();
                            Log.d(BravadorConstants.TAG, "Done with Activation Attempt");
                        }
                    }
                }
            }
        });

    }
    /**
     * Re-enables the button each time the activity returns to the foreground, for example after
     * the location settings screen. This also releases the button after a response whose status
     * matched neither FAL nor SUC.
     */
    protected void onResume() {
        super.onResume();
        activationBtn.setEnabled(true);

    }

    /**
     * Needs one of the two location permissions. Without either, it shows a blocking dialog whose
     * OK button requests the permissions again.
     */
    public void getBravadorLocation() {
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                || (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            boolean gps_enabled = false;

            LocationManager locMgr = (LocationManager) getSystemService(LOCATION_SERVICE);
            try {

                // If this call throws, the empty catch leaves gps_enabled false and the settings
                // dialog is skipped.
                gps_enabled = locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER);

                Log.d(BravadorConstants.TAG, "GPS service not enabled...enabling the same!");


                if (!gps_enabled) {
                    // The positive button opens the system location settings; onResume runs again
                    // when the user comes back.
                    new AlertDialog.Builder(this)
                            .setCancelable(false)
                            .setTitle("Corvalen")
                            .setMessage("Please click OK to proceed with enabling location services")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent sendIntent = new Intent(
                                            Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(sendIntent);

                                }
                            })
                            .show();
                }
            } catch (Exception ex) {
            }

            // This call is asynchronous: the listeners are bound to this activity and run later on
            // the main thread, so nothing below sees their results within this call. A null
            // location (none cached yet) clears the coordinates and keeps locationRetrieved false,
            // so the next press tries again.
            mFusedLocationClient.getLastLocation()
                    .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            if (location != null) {
                                actLatitude = String.valueOf(location.getLatitude());
                                actLongitude = String.valueOf(location.getLongitude());
                                Log.d(BravadorConstants.TAG, "Lat: " + actLatitude + " --- Long: " + actLongitude);
                                locationRetrieved = true;

                            } else {
                                actLatitude = "";
                                actLongitude = "";
                                locationRetrieved = false;
                            }
                        }
                    })
                    .addOnFailureListener(this, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // Clears the coordinates but leaves locationRetrieved unchanged.
                            actLatitude = "";
                            actLongitude = "";
                        }
                    });

            // Fallback coordinates while GPS is on but no location has arrived yet
            if (gps_enabled && actLatitude == "" && actLongitude == "") {
                // These values apply only when GPS is on and both fields are still empty. A later
                // success callback overwrites them, and a null result clears them again.
                actLatitude = "28.644800";
                actLongitude = "77.216721";
            }
        } else {
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle("Corvalen")
                    .setMessage("The App needs to access your device location to proceed with Activation")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            askPermissions();
                        }

                    })
                    .show();
        }
    }


    /**
     * Requests the location permissions together with camera and storage permissions under request
     * code 210, which onRequestPermissionsResult matches.
     */
    protected void askPermissions() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                "android.permission.ACCESS_GPS", "android.permission.ACCESS_ASSISTED_GP",
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, "android.Manifest.permission.READ_EXTERNAL_STORAGE", "android.Manifest.permission.WRITE_EXTERNAL_STORAGE"}, 210);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        // Only code 210 is handled; any other request code does nothing here.
        switch (requestCode) {

            case 210: {
                // After logging, the location fetch is retried when either location permission is
                // now held, or when a rationale may still be shown; in that last case
                // getBravadorLocation shows its explanation dialog, which asks for the permissions
                // again.
                Log.d(BravadorConstants.TAG, "Permissions: " + Arrays.toString(permissions) + " --- Results: " + Arrays.toString(grantResults));
                // A permanent denial shows no rationale; asking again would only loop
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION))
                    getBravadorLocation();
            }
        }
    }

    /**
     * Builds a form POST that carries the code, device ID, OS label and coordinates, then adds it
     * to the app's shared queue under the tag "activation". Results arrive in the listeners below
     * on the main thread.
     */
    public void attemptActivation() {
//       Code for calling activation API starts from here
        StringRequest activation = new StringRequest(Request.Method.POST,
                BravadorConstants.bravadorActivationURL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Undoes the touch block set by the click handler before the body is inspected.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                pd.hide();
                Log.d(BravadorConstants.TAG, "response  " + "---------------" + response);
                try
                {
                    JSONObject resObj = new JSONObject(response);
                    // Status FAL shows the server's reason and re-enables the button, and SUC
                    // proceeds; any other value does neither, which leaves the button disabled
                    // until onResume. A missing Status key throws JSONException and lands in the
                    // catch.
                    if (resObj.getString("Status").equals("FAL")) {
                        String  failReason=resObj.getString("InvalidationReason");
                        Log.d(BravadorConstants.TAG, "Status: "+ "failed");
                        Toasty.error(BravadorActivation.this, failReason, Toast.LENGTH_SHORT).show();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activationBtn.setEnabled(true);

                            }
                        });

                    }

                    if (resObj.getString("Status").equals("SUC")) {
                        Toasty.success(BravadorActivation.this,
                                getResources().getString(R.string.activation_api_success),
                                Toast.LENGTH_SHORT).show();

                        // Each value below is committed with its own apply call, all to the
                        // private preferences file named "ascent".
                        SharedPreferences prefs =getApplicationContext().getSharedPreferences("ascent", MODE_PRIVATE);

                        // If MobileUrl is absent, getString throws after the success toast has
                        // already shown. The catch then shows the error toast and re-enables the
                        // button without saving anything.
                        String dashURL = resObj.getString("MobileUrl");
                        Log.d(BravadorConstants.TAG, "Dashboard URL: " + dashURL);

                        prefs.edit().putString("dashboardURL", dashURL).apply();
                        prefs.edit().putString("activationCode", activationTxt.getText().toString()).apply();

                        // Written last, after the URL and the code are stored.
                        prefs.edit().putBoolean("activationDone", true).apply();

                        Intent dashboard = new Intent(BravadorActivation.this, BravadorDashboardWV.class);
                        startActivity(dashboard);
                        // finish removes this screen, so going back from the dashboard does not
                        // return here.
                        finish();
                    }
                } catch (JSONException e) {
                    Toasty.error(BravadorActivation.this,
                            getResources().getString(R.string.activation_api_exception_error),
                            Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                    activationBtn.setEnabled(true);

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "onErrorResponse: ");
                // Network failures and timeouts land here. This path restores touch, hides the
                // dialog and re-enables the button.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                pd.hide();
                activationBtn.setEnabled(true);
                Toasty.error(BravadorActivation.this,
                        getResources().getString(R.string.activation_api_exception_error),
                        Toast.LENGTH_SHORT).show();
                Log.d(BravadorConstants.TAG, "Error in Activation: " + error.toString());
            }
        }) {
//            header content for activation
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Only the Authorization header is set; Volley supplies the form-urlencoded
                // content type for bodies built from getParams.
                Map<String, String> headers = new HashMap<>();

                headers.put(BravadorConstants.bravadorActivationHeaderContentAuthKey,
                        BravadorConstants.bravadorActivationHeaderContentAuthValue);
                Log.d(BravadorConstants.TAG, "Headers: " + headers.keySet().toString());
                return headers;
            }

//            code for body for activation
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // The code and the coordinates are read when Volley builds the body, not when the
                // button was pressed. The code is sent untrimmed, even though the check before
                // sending trimmed it.
                params.put(BravadorConstants.bravadorActivationKey, activationTxt.getText().toString());
                params.put(BravadorConstants.bravadorActivationDeviceIDKey, bravadorAndroidDevID);
                params.put(BravadorConstants.bravadorActivationDeviceOSKey, bravadorAndroidVersion);
                params.put(BravadorConstants.bravadorActivationLatitudeKey, actLatitude);
                params.put(BravadorConstants.bravadorActivationLongitudeKey, actLongitude);
                Log.d(BravadorConstants.TAG, "Params: " + params.toString());
                return params;

        }
            };

//        Following code is to extend Activation timeout period
        BravadorApp.getInstance().addToRequestQueue(activation, "activation");
        // Gives a 20000 ms initial timeout, with Volley's default retry count and backoff
        // multiplier.
        activation.setRetryPolicy(new DefaultRetryPolicy(20000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

    }
//    *****Following code dismisses progressDialog once app is closed*********
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The dialog is dismissed so it does not outlive the activity window, and the reference is
        // then set to null.
        if (pd != null) {
            pd.dismiss();
            pd = null;
        }
    }
}
