/*
 * Shows the installed version on a splash layout, then after a two-second delay routes the user
 * onward. If the stored activationDone flag is false the user goes to the activation screen.
 * Otherwise, when online, the stored activation code is posted to the update endpoint. A reply
 * with Status SUC saves the returned MobileUrl as dashboardURL and opens the web-view dashboard.
 * Other outcomes show an error toast or do nothing and leave the splash on screen. The "ascent"
 * preferences file is the shared state: activationCode is read here, and dashboardURL and
 * activationDone are written here.
 */
package com.bravador.ascent.Controllers;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bravador.ascent.Constants.BravadorApp;
import com.bravador.ascent.Constants.BravadorConstants;
import com.bravador.ascent.R;

import es.dmoral.toasty.Toasty;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BravadorSplashScreen extends AppCompatActivity {

    public TextView versionNo;
    /**
     * Handle to the "ascent" preferences file, read in getParams for the activation code and
     * written when the update succeeds.
     */
    public SharedPreferences sharedPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bravador_splash_screen);

        versionNo = findViewById(R.id.splashVersion);
        sharedPref = getApplicationContext().getSharedPreferences("ascent",MODE_PRIVATE);
        try {
            // Flag 0 requests no extra package details, since only versionName is shown; falling
            // back to "NA" keeps a lookup failure from aborting onCreate.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            versionNo.setText("Version: " + version);
        } catch (PackageManager.NameNotFoundException e) {
            versionNo.setText("Version: NA");
        }

        // Read once and captured as final so the delayed Runnable sees the value from creation
        // time; it defaults to false, so a fresh install goes to activation.
        final Boolean activationDone = getApplicationContext().getSharedPreferences("ascent",MODE_PRIVATE).getBoolean("activationDone", false);
        Log.d(BravadorConstants.TAG,"Activation Status: " +activationDone.toString());
        // The Handler binds to the main thread's looper, so run() executes on the UI thread 2000
        // ms later, where starting activities and showing toasts is allowed.
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run(){

                if(activationDone == true) {

                    // When offline, the splash stays on screen with an error toast and nothing
                    // here tries again.
                    if(BravadorDashboardWV.isOnline(BravadorSplashScreen.this)) {
                        updateURL();
                    }
                    else{
                        Toasty.error(BravadorSplashScreen.this, getResources().getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
                    }

                }
                else
                    {
                    // finish() drops the splash from the back stack, so Back from activation does
                    // not return here.
                    Intent intent = new Intent(BravadorSplashScreen.this, BravadorActivation.class);
                    startActivity(intent);
                    finish();
                }
            }
        }, 2000);

    }


    /**
     * Volley delivers both listeners on the main thread, so they can show toasts and start the
     * dashboard directly.
     */
    public void updateURL(){

        StringRequest postRequest = new StringRequest(Request.Method.POST, BravadorConstants.bravadorUpdateURL,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        Log.d("Nonstop", "response  ---------------" + response);
                        String serverURL;
                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            // getString throws JSONException when Status is absent, which lands in
                            // the catch below; a Status other than failed or SUC matches neither
                            // check and leaves the user on the splash.
                            if(jsonObject.getString("Status").equals("failed")){
                                Log.d(BravadorConstants.TAG,"Status: "+"failed");
                                Toasty.error(BravadorSplashScreen.this, getResources().getString(R.string.activation_api_failed),Toast.LENGTH_SHORT).show();
                            }

                            if(jsonObject.getString("Status").equals("SUC")){
                                serverURL = jsonObject.getString("MobileUrl");
                                Log.d(BravadorConstants.TAG,"Updated Dashboard URL: "+serverURL);
                                sharedPref.edit().putString("dashboardURL",serverURL).apply();
                                // This path only runs when activationDone is already true, so
                                // writing it again keeps the flag set.
                                sharedPref.edit().putBoolean("activationDone",true).apply();
                                Intent intent = new Intent(BravadorSplashScreen.this,BravadorDashboardWV.class);
                                startActivity(intent);
                                finish();
                            }

                            } catch (JSONException e) {
                            Toasty.error(BravadorSplashScreen.this,getResources().getString(R.string.activation_error_msg), Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Reached on timeouts, HTTP error codes and connection failures, after the
                        // retry policy is used up.
                        Toasty.error(BravadorSplashScreen.this,"Error in Activation" ,Toast.LENGTH_SHORT).show();
                        Log.d(BravadorConstants.TAG,"Error in Activation: "+error.toString());

                    }
                }

        ) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();

                // When no code was stored, the literal "NA" is sent as the activation value.
                String activationCode = sharedPref.getString("activationCode","NA");
                // Logs only whether a code is present, never the code itself.
                Log.d(BravadorConstants.TAG,"Activation Code set: "+ !"NA".equals(activationCode));


                params.put(BravadorConstants.bravadorActivationKey,activationCode );

                // Logs only the parameter names, not their values.
                Log.d(BravadorConstants.TAG,"Params: "+params.keySet().toString());
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<>();
                headers.put(BravadorConstants.bravadorActivationHeaderContentAuthKey,BravadorConstants.bravadorActivationHeaderContentAuthValue);

                // Only the header name is logged, not the auth value.
                Log.d(BravadorConstants.TAG,"Headers: "+headers.keySet().toString());
                return headers;
            }
        };

        BravadorApp.getInstance().addToRequestQueue(postRequest,"activation");
        // Each attempt gets a 20000 ms timeout. With Volley's default of one retry and a backoff
        // multiplier of 1, the retry's timeout grows to 20000 + 20000 × 1 = 40000 ms.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

    }
}
