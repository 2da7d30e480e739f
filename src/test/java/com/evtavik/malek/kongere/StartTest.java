/*
 * Runs Login under Robolectric and checks what its first screen shows and starts: its two button
 * labels, the floating button opening SettingsActivity, two back presses needed to finish, and a
 * stored username of "u" starting nothing while PHONE leads on to LoginNorm.
 */
package com.evtavik.malek.kongere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void loginShowsItsButtonsOpensSettingsAndExitsOnSecondBack() {
        Login login = start(Login.class, null);
        assertEquals("ورود", ((Button) login.findViewById(R.id.button2)).getText().toString());
        assertEquals("ثبت نام", ((Button) login.findViewById(R.id.registerbtn)).getText().toString());
        // Nothing is started at launch, so the next check sees only what the floating button
        // starts.
        assertNull(shadowOf(login).getNextStartedActivity());

        login.findViewById(R.id.floatingActionButton).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        // The first press must leave Login open, and only the second finishes it.
        login.onBackPressed();
        assertFalse(login.isFinishing());
        login.onBackPressed();
        assertTrue(login.isFinishing());
    }

    @Test
    public void aStoredUserGoesStraightOnToLoginNorm() {
        CM.setstringstg(app, "username", "u");
        assertNull(shadowOf(start(Login.class, null)).getNextStartedActivity());
        CM.setstringstg(app, "username", PHONE);
        assertEquals(LoginNorm.class.getName(), shadowOf(start(Login.class, null)).getNextStartedActivity().getComponent().getClassName());
    }
}
