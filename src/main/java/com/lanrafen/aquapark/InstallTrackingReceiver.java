/*
 * Hands each received broadcast first to Tenjin's and then to Adjust's referrer receiver, with the
 * same context and intent.
 */
package com.lanrafen.aquapark;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.tenjin.android.TenjinReferrerReceiver;

public class InstallTrackingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A new instance of each receiver is created for every broadcast.
        new TenjinReferrerReceiver().onReceive(context, intent);
        new AdjustReferrerReceiver().onReceive(context, intent);
    }
}
