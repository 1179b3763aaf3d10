// Stand-in for the Adjust attribution SDK's install-referrer receiver (outside code not served
// here): reads the broadcast's referrer and keeps it in the "adjust" preferences under "referrer".
package com.adjust.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AdjustReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer == null) {
            return;
        }
        Log.i("Adjust", "referrer " + referrer);
        context.getSharedPreferences("adjust", Context.MODE_PRIVATE).edit().putString("referrer", referrer).apply();
    }
}
