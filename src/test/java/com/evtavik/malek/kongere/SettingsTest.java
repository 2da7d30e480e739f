/*
 * Checks that SettingsActivity changes where requests go. ServerIP is first set to an address
 * nothing answers on. It is then edited through the first preference's dialog to the test server's
 * address, written with https, and the second row's switch is turned on. A password recovery
 * started from Login must then succeed, although the stored address says https and serverIp gives
 * plain http.
 */
package com.evtavik.malek.kongere;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.SwitchPreference;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTest {
    @Test
    @SuppressWarnings("deprecation")
    public void aChangedServerAddressAndTheHttpSwitchTakeTheNextRequestThere() throws Exception {
        createAccount(PHONE, null);
        // Loopback port 9 is stored first so that the success below cannot come from the old
        // address.
        CM.setstringstg(app, "ServerIP", "http://127.0.0.1:9/dzkmapi/");
        SettingsActivity settings = start(SettingsActivity.class, null);
        ListView list = settings.findViewById(android.R.id.list);
        shadowOf(list).populateItems();

        // Row 0 is the ServerIP preference; clicking it opens its edit dialog, whose positive
        // button stores the edited text.
        list.performItemClick(list.getChildAt(0), 0, 0);
        EditTextPreference address = (EditTextPreference) settings.findPreference("ServerIP");
        address.getEditText().setText(serverIp().replace("http://", "https://"));
        ((AlertDialog) address.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Row 1 is example_switch2, which must be checked after this single click.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(true, ((SwitchPreference) settings.findPreference("example_switch2")).isChecked());

        Login login = start(Login.class, null);
        login.findViewById(R.id.textView).performClick();
        Dialog recovery = ShadowDialog.getLatestDialog();
        ((android.widget.TextView) recovery.findViewById(R.id.editText)).setText(PHONE);
        recovery.findViewById(R.id.button6).performClick();
        waitFor(() -> !recovery.isShowing());
        assertEquals("رمز عبور به شماره شما پیامک شد", ShadowToast.getTextOfLatestToast());
    }
}
