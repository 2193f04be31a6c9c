/*
 * Static helpers that check form fields and connectivity. isValid trims a field's text, clears its
 * error and matches the whole trimmed text against a regex; the email, phone and number checks are
 * thin wrappers over it. A failed check marks the field with an error message, and a required
 * mismatch also paints the field red.
 */
package com.bravador.ascent.Constants;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.regex.Pattern;

public class InputValidation {

    private static final String REQUIRED_MSG = "Required";

    private static final String EMAIL_REGEX = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
            + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    private static final String EMAIL_MSG = "Invalid email";
    /**
     * Because the match covers the whole string, this needs exactly ten digits: "12345" fails, and
     * so does an eleven-digit number.
     */
    private static final String PHONE_REGEX = "\\d{10}";
    private static final String NUMBER_REGEX = "\\d+";
    private static final String PHONE_MSG = "Enter 10 digit Phone Number";
    private static final String NUMBER_MSG = "Required";

    public static boolean isEmailAddress(EditText editText, boolean required) {
        return isValid(editText,EMAIL_REGEX,EMAIL_MSG,required);
    }

    public static boolean isPhoneNumber(EditText editText, boolean required) {
        return isValid(editText,PHONE_REGEX,PHONE_MSG,required);
    }

    public static boolean isNumber(EditText editText, boolean required) {
        return isValid(editText,NUMBER_REGEX,NUMBER_MSG,required);
    }

    public static boolean isValid(EditText editText, String regex,
                                  String errMsg, boolean required) {

        String text = editText.getText().toString().trim();
//        Clear any error message
        editText.setError(null);

        // A required but empty field returns false here without setting any error message or
        // colour, so the caller has to show its own message.
        if (required && !hasText(editText))return false;

//        If required text does not match regex, display error message and highlight the field
        if (required && !Pattern.matches(regex,text)){
            editText.setError(errMsg);
            editText.setBackgroundColor(Color.RED);
            return false;
        };

//        If optional text does not match regex, display error unless it is empty
        if (!Pattern.matches(regex,text)){
            // An optional empty field is accepted. An optional non-empty mismatch gets the message
            // but, unlike the required case, no red background.
            if(text.contentEquals("")){
                return true;
            }
            editText.setError(errMsg);
            return false;
        };
        return true;
    }

    public static boolean hasText(EditText editText) {
        String text = editText.getText().toString().trim();

        if (text.length() == 0){
            return false;
        }
        return true;
    }

    public static boolean TxtviewhasText(TextView t) {
        String text = t.getText().toString().trim();
        t.setError(null);
        if (text.length() == 0){
            t.setError(REQUIRED_MSG);
            return false;
        }
        return true;
    }

    public static boolean isNetworkAvailable(Context cntct) {
        ConnectivityManager cm =
                (ConnectivityManager)cntct.getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when no network is active, so the null test has to
        // come before isConnected.
        return  cm.getActiveNetworkInfo() != null &&
                cm.getActiveNetworkInfo().isConnected();
    }
}
