/*
 * Holds the static strings for the activation flow: the log tag, the endpoint addresses, the
 * Authorization header name and value, and the form field names for the activation request body.
 * The fields are static but not final, so any code can reassign them at runtime.
 */
package com.bravador.ascent.Constants;

public class BravadorConstants {

    public static String TAG = "SummitApp";

       public static String bravadorActivationURL = "https://mobileEnabler.summit-hr.example/api/validation/ActivateClient";
       public static String bravadorDashboardURL = "https://mobileEnabler.summit-hr.example/summitmobile/";
       public static String bravadorUpdateURL = "https://mobileenabler.summit-hr.example/api/validation/GetMobileUrl";

    public static String bravadorActivationHeaderContentTypeKey = "Content-Type";
    public static String bravadorActivationHeaderContentTypeValue = "application/x-www-form-urlencoded";

    public static String bravadorActivationHeaderContentAuthKey = "Authorization";
    public static String bravadorActivationHeaderContentAuthValue = "Bearer YOUR_API_TOKEN";

    /**
     * These five names are the keys of the activation POST body, paired in turn with the typed
     * code, the device ID, the OS label and the two coordinates.
     */
    public static String bravadorActivationKey = "ActivationCode";
    public static String bravadorActivationDeviceIDKey = "DeviceID";
    public static String bravadorActivationDeviceOSKey = "DeviceOS";
    public static String bravadorActivationLatitudeKey = "Latitude";
    public static String bravadorActivationLongitudeKey = "Longitude";


    public static String bravadorActivationEmpNoKey = "Empno";
    public static String bravadorActivationEmailKey = "Email";
    public static String bravadorActivationDoBKey = "DateOfBirth";

}
