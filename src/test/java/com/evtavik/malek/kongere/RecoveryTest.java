/*
 * Tests the password recovery dialog opened from Login's textView. A registered phone gets its
 * password by SMS from the test server, and the dialog closes. An empty field only toasts and
 * leaves the button text unchanged. An unregistered number shows a message while the dialog stays
 * open.
 */
package com.evtavik.malek.kongere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RecoveryTest extends AppTest {
    /**
     * Returns the latest dialog ShadowDialog recorded, which is the one the click just opened.
     */
    private Dialog openRecovery() {
        start(Login.class, null).findViewById(R.id.textView).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aKnownPhoneGetsItsPasswordBySmsAndTheDialogCloses() throws Exception {
        createAccount(PHONE, null);
        final Dialog recovery = openRecovery();
        ((TextView) recovery.findViewById(R.id.editText)).setText(PHONE);
        recovery.findViewById(R.id.button6).performClick();
        waitFor(() -> !recovery.isShowing());
        assertEquals("رمز عبور به شماره شما پیامک شد", ShadowToast.getTextOfLatestToast());
        // server.lastSms returns the text the test server recorded for PHONE, showing that the
        // account's own password was sent.
        assertEquals("رمز عبور شما: " + PASSWORD, server.lastSms(PHONE));
    }

    @Test
    public void anUnknownPhoneShowsTheMessageAndAnEmptyFieldOnlyToasts() throws Exception {
        Dialog recovery = openRecovery();
        recovery.findViewById(R.id.button6).performClick();
        assertEquals("لطفا شماره خود را وارد کنید", ShadowToast.getTextOfLatestToast());
        // The unchanged button text shows that no request was started for the empty field.
        assertEquals("دریافت رمز", ((TextView) recovery.findViewById(R.id.button6)).getText().toString());

        ((TextView) recovery.findViewById(R.id.editText)).setText("09120000000");
        recovery.findViewById(R.id.button6).performClick();
        waitFor(() -> "این شماره ثبت نشده است".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(recovery.isShowing());
    }
}
