package com.dorverix.safevault;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The way back while the launcher icon is hidden: dialling the stored passcode cancels the call and
 * opens Navigation_Activity_Hidden. Any other number is left alone.
 */
public class OutgoingCallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String password = context.getSharedPreferences("PASSWORD", Context.MODE_PRIVATE).getString("password", "");
        if (password.equals(intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER))) {
            setResultData(null);
            context.startActivity(new Intent(context, Navigation_Activity_Hidden.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
