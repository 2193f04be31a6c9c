/*
 * Checks the static validators in InputValidation on real EditText and TextView widgets built on
 * the Robolectric application, including the error text each one sets on the widget, and the
 * network check before and after TestSupport.goOffline. All cases are in one method that runs in
 * order, and going offline comes last because it changes the network state for every check after
 * it.
 */
package com.bravador.ascent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.bravador.ascent.Constants.InputValidation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InputValidationTest {

    private static EditText field(String text) {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.setText(text);
        return field;
    }

    @Test
    public void fieldRules() {
        EditText missing = field("  ");
        // Blank and required fails but sets no error, unlike a malformed address.
        assertFalse(InputValidation.isEmailAddress(missing, true));
        assertNull(missing.getError());
        // An empty optional field passes.
        assertTrue(InputValidation.isEmailAddress(field(""), false));

        EditText badEmail = field("someone@");
        assertFalse(InputValidation.isEmailAddress(badEmail, true));
        assertEquals("Invalid email", badEmail.getError().toString());
        EditText badOptional = field("someone@");
        // A malformed address fails and sets "Invalid email" even when the field is optional.
        assertFalse(InputValidation.isEmailAddress(badOptional, false));
        assertEquals("Invalid email", badOptional.getError().toString());
        // Spaces around a valid address are accepted.
        assertTrue(InputValidation.isEmailAddress(field(" a.b@summit-hr.co.in "), true));

        EditText shortPhone = field("98765");
        assertFalse(InputValidation.isPhoneNumber(shortPhone, true));
        // Five digits fail the 10-digit phone rule and set its message.
        assertEquals("Enter 10 digit Phone Number", shortPhone.getError().toString());
        assertTrue(InputValidation.isPhoneNumber(field("9876543210"), true));
        assertFalse(InputValidation.isNumber(field("12a"), true));
        assertTrue(InputValidation.isNumber(field("120"), true));

        TextView label = new TextView(RuntimeEnvironment.getApplication());
        assertFalse(InputValidation.TxtviewhasText(label));
        // An empty TextView gets "Required", and the error is cleared once it has text.
        assertEquals("Required", label.getError().toString());
        label.setText("x");
        assertTrue(InputValidation.TxtviewhasText(label));
        assertNull(label.getError());

        assertTrue(InputValidation.isNetworkAvailable(RuntimeEnvironment.getApplication()));
        TestSupport.goOffline();
        assertFalse(InputValidation.isNetworkAvailable(RuntimeEnvironment.getApplication()));
    }
}
