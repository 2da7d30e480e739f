/*
 * Drives the LoginNorm sign-in screen against the test server set up in AppTest. The first test
 * logs in with the remember switch on, then opens a fresh screen that signs in without any typing.
 * The second test has a rejected password followed by a retry on the same screen. The third covers
 * input refused before any request, and the Owened shortcut. Each test fills fields with type,
 * clicks btna, waits for the screen to finish or for a toast, and then reads the intent that
 * nextScreen reports.
 */
package com.evtavik.malek.kongere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class LoginNormTest extends AppTest {
    @Test
    public void rememberedCredentialsLogInByThemselvesNextTime() throws Exception {
        // The account is created with member code M1001, which is why the main screen is expected
        // to receive the member type extra.
        createAccount(PHONE, "M1001");
        LoginNorm first = start(LoginNorm.class, null);
        type(first, R.id.textName, PHONE);
        type(first, R.id.textPass, PASSWORD);
        ((Switch) first.findViewById(R.id.switch1)).setChecked(true);
        first.findViewById(R.id.btna).performClick();
        waitFor(first::isFinishing);
        Intent main = nextScreen();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("عضو", main.getStringExtra("type"));
        assertEquals(JSDL.Token, main.getStringExtra("token"));
        assertEquals(PHONE, CM.number);

        // Clearing the token lets the later non-empty check show that the second screen obtained a
        // token of its own rather than keeping the first.
        JSDL.Token = "";
        LoginNorm next = start(LoginNorm.class, null);
        // The automatic login is posted with a delay, so the main looper is advanced half a second
        // before the test waits for the screen to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(next::isFinishing);
        assertEquals(MainActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertFalse(JSDL.Token.isEmpty());
    }

    @Test
    public void aWrongPasswordShowsTheMessageAndTheButtonTriesAgain() throws Exception {
        // No member code this time, so after the retry the normal account type is expected instead
        // of the member one.
        createAccount(PHONE, null);
        LoginNorm screen = start(LoginNorm.class, null);
        type(screen, R.id.textName, PHONE);
        type(screen, R.id.textPass, "wrong");
        screen.findViewById(R.id.btna).performClick();
        waitFor(() -> "نام کاربری یا رمز عبور درست نیست".equals(ShadowToast.getTextOfLatestToast()));
        // A failed login must leave the screen open so the same button can be pressed again.
        assertFalse(screen.isFinishing());

        type(screen, R.id.textPass, PASSWORD);
        screen.findViewById(R.id.btna).performClick();
        waitFor(screen::isFinishing);
        assertEquals("عادی", CM.type);
        // not remembered, the number shown is still the one entered
        assertEquals(PHONE, CM.number);
    }

    @Test
    public void badInputOnlyToastsAndOwnedFilesOpenWithoutNetworkOrFromTheButton() {
        LoginNorm screen = start(LoginNorm.class, null);
        // A ten-digit number, an eleven-digit number starting with 08, and an empty password are
        // each refused with the badldata toast before any request, so no screen opens.
        type(screen, R.id.textName, "0912123456");
        type(screen, R.id.textPass, PASSWORD);
        screen.findViewById(R.id.btna).performClick();
        assertEquals(app.getString(R.string.badldata), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        type(screen, R.id.textName, "08121234567");
        screen.findViewById(R.id.btna).performClick();
        assertEquals(app.getString(R.string.badldata), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        type(screen, R.id.textName, PHONE);
        type(screen, R.id.textPass, "");
        screen.findViewById(R.id.btna).performClick();
        assertEquals(app.getString(R.string.badldata), ShadowToast.getTextOfLatestToast());
        assertNull(nextScreen());

        // button7 goes straight to the Owened screen.
        screen.findViewById(R.id.button7).performClick();
        assertEquals(Owened.class.getName(), nextScreen().getComponent().getClassName());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the login button also opens Owened instead of sending a request.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        screen.findViewById(R.id.btna).performClick();
        assertEquals(Owened.class.getName(), nextScreen().getComponent().getClassName());
    }
}
