/*
 * Starts two background services once the device finishes booting, then opens an initialization
 * screen in a new task. A static flag on InitializationActivity chooses the TV screen or the
 * handheld screen. Any other broadcast is ignored.
 */
package com.pririvex.anysign.anysignjs.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pririvex.anysign.anysignjs.services.AnysignLogsService;
import com.pririvex.anysign.anysignjs.services.AnysignStatusControlService;
import com.pririvex.anysign.anysignjs.view.HandDevicesInitializationActivity;
import com.pririvex.anysign.anysignjs.view.InitializationActivity;
import com.pririvex.anysign.anysignjs.view.TVInitializationActivity;

public class ApplicationBootReceiver extends BroadcastReceiver {
    public ApplicationBootReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the boot-completed action does anything; every other intent delivered here returns
        // without effect.
        if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Log.d("ANYSIGN", "BOOT_COMPLETED");
            context.startService(new Intent(context, AnysignLogsService.class));
            context.startService(new Intent(context, AnysignStatusControlService.class));

            Intent mStartActivity;

            // The choice rests on whatever value this static field holds in the current process
            // when the broadcast arrives.
            if(InitializationActivity.initActivityTV){
                mStartActivity = new Intent(context, TVInitializationActivity.class);
            }else{
                mStartActivity = new Intent(context, HandDevicesInitializationActivity.class);
            }

            // A receiver's context has no activity task, so the platform requires
            // FLAG_ACTIVITY_NEW_TASK to start an activity from it and throws without it.
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Marks the launch with a "main" extra set to true, for the started activity to read.
            mStartActivity.putExtra("main", true);
            context.startActivity(mStartActivity);
        }
    }
}
