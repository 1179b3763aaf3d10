// Stand-in for the Tenjin attribution SDK's install-referrer receiver (outside code not served
// here): reads the broadcast's referrer and keeps it in the "tenjin" preferences under "referrer".
package com.tenjin.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class TenjinReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer == null) {
            return;
        }
        Log.i("Tenjin", "referrer " + referrer);
        context.getSharedPreferences("tenjin", Context.MODE_PRIVATE).edit().putString("referrer", referrer).apply();
    }
}
