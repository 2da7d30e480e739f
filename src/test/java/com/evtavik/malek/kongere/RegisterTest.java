/*
 * Covers Register as reached from Login: a plain registration and a member registration with its
 * code, each confirmed by an SMS code, plus local and server refusal of bad input. open starts
 * Login, clicks one of its buttons and starts Register with the produced intent. It keeps login
 * and request for confirm. send fills the form and returns the confirmation dialog. confirm types
 * the code from smsCode, checks the saved username and password, and feeds Register's result back
 * to Login so that LoginNorm opens.
 */
package com.evtavik.malek.kongere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class RegisterTest extends AppTest {
    /**
     * Set by open and read by confirm, which delivers Register's result to this screen.
     */
    private Login login;
    private Intent request;

    /**
     * The button picks the mode: registerbtn for a plain account, button for a member who must
     * also type a code.
     */
    private Register open(int button) {
        login = start(Login.class, null);
        login.findViewById(button).performClick();
        request = nextScreen();
        return start(Register.class, request);
    }

    private Dialog send(Register register, String phone) throws Exception {
        type(register, R.id.textName, "مریم احمدی");
        type(register, R.id.textUserNum, phone);
        type(register, R.id.textPass, PASSWORD);
        register.findViewById(R.id.registerokbtn).performClick();
        // The confirmation dialog appears only after the server answers, so the test waits for it
        // before reading it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return ShadowDialog.getLatestDialog();
    }

    private void confirm(Register register, Dialog dialog) throws Exception {
        ((TextView) dialog.findViewById(R.id.editText)).setText(smsCode(PHONE));
        dialog.findViewById(R.id.button6).performClick();
        waitFor(() -> register.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        assertEquals(PHONE, CM.getStg(app, "username"));
        assertEquals(PASSWORD, CM.getStg(app, "password"));
        // Feeding RESULT_OK for the same request back to Login is what makes it open LoginNorm.
        shadowOf(login).receiveResult(request, Activity.RESULT_OK, new Intent());
        assertEquals(LoginNorm.class.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void registeringAndConfirmingTheSmsCodeOpensLoginNorm() throws Exception {
        Register register = open(R.id.registerbtn);
        Dialog dialog = send(register, PHONE);
        assertEquals("کد تایید به شماره " + PHONE + " پیامک شد", ((TextView) dialog.findViewById(R.id.registerserverres)).getText().toString());
        confirm(register, dialog);
    }

    @Test
    public void aMemberRegistersWithItsCodeAndAfterThreeMinutesAsksForANewCode() throws Exception {
        Register register = open(R.id.button);
        type(register, R.id.textUserCode, "M1003");
        Dialog dialog = send(register, PHONE);
        // After three minutes the dialog button becomes a resend; clicking it asks for a new code
        // and restores the confirm label, and confirm reads smsCode only after that resend.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertEquals("ارسال مجدد", ((TextView) dialog.findViewById(R.id.button6)).getText().toString());
        dialog.findViewById(R.id.button6).performClick();
        waitFor(() -> "کد جدید پیامک شد".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("ثبت کد", ((TextView) dialog.findViewById(R.id.button6)).getText().toString());
        confirm(register, dialog);
    }

    @Test
    public void badInputOnlyToastsAndAnUnknownMemberCodeIsRefused() throws Exception {
        Register register = open(R.id.button);
        type(register, R.id.textUserNum, PHONE);
        type(register, R.id.textPass, PASSWORD);
        // The name is still empty here, so the form is refused locally with badldata.
        type(register, R.id.textUserCode, "M1");
        register.findViewById(R.id.registerokbtn).performClick();
        assertEquals(app.getString(R.string.badldata), ShadowToast.getTextOfLatestToast());

        type(register, R.id.textName, "مریم احمدی");
        // A number without the leading zero, and next one starting with 08, are each refused
        // locally even with a name filled in.
        type(register, R.id.textUserNum, "9121234567");
        type(register, R.id.textPass, PASSWORD);
        type(register, R.id.textUserCode, "M1");
        register.findViewById(R.id.registerokbtn).performClick();
        assertEquals(app.getString(R.string.badldata), ShadowToast.getTextOfLatestToast());

        type(register, R.id.textUserNum, "08121234567");
        register.findViewById(R.id.registerokbtn).performClick();
        assertEquals(app.getString(R.string.badldata), ShadowToast.getTextOfLatestToast());

        type(register, R.id.textUserNum, PHONE);
        register.findViewById(R.id.registerokbtn).performClick();
        // With a valid number the form passes the local checks, so M1 is refused by the server and
        // no confirmation dialog stays on screen.
        waitFor(() -> "کد عضویت معتبر نیست".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }
}
