package com.evtavik.malek.kongere;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Tells Owened's player about phone calls: a ringing, answered or outgoing call sends
 * INTERNET_LOST_AppCall (pause), the phone going idle again sends INTERNET_LOST_AppCall2 (resume).
 */
public class CallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (TelephonyManager.EXTRA_STATE_IDLE.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
            context.sendBroadcast(new Intent("INTERNET_LOST_AppCall2"));
        } else {
            context.sendBroadcast(new Intent("INTERNET_LOST_AppCall"));
        }
    }
}
