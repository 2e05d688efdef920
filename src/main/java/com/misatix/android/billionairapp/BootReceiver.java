/*
 * Reacts to a broadcast by reading an optional ID, alarm type and sound from the intent's data
 * URI, then starts background work only when a first account JID is stored. Below Android N it
 * starts NotificationService directly and passes the parsed values as extras. From N on it
 * schedules PeriodicService as a persisted periodic job instead, and the parsed values go unused.
 */
package com.misatix.android.billionairapp;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

public class BootReceiver extends BroadcastReceiver {
    public final void onReceive(Context context, Intent intent)
    {

        Uri data = intent.getData();
        long ID = -1;
        int Alarmtype = 0;
        String sound = null;
        try {
            // Skips the first six characters of the URI and splits the rest on commas; e.g. a
            // remainder of "42,3,bell" gives ID 42, type 3 and sound "bell". A null URI or a
            // non-numeric field stops parsing at that point.
            String params = data.toString().substring(6);
            String[] paramsArray = params.split(",");
            ID = Integer.parseInt(paramsArray[0]);
            if (paramsArray.length > 1) {
                Alarmtype = Integer.parseInt(paramsArray[1]);
                if (paramsArray.length > 2) {
                    sound = paramsArray[2];
                }
            }
        }
        catch(Exception ex)
        {
            // missing or malformed data: keep the values parsed so far
        }

        DataAdapter DA = new DataAdapter();

        // An empty stored JID means no account is set up, so nothing is started. The first JID is
        // stored under the key App.XMPPGlobals.setMyXmppJids writes it to.
        boolean hasJID = !XMPPTransfer.getSharedPreferencesString_Cached("" + 1).equals("");

        if (hasJID)
        {
            XMPPTransfer.writeToLogFile("BootReceiver onReceive(): found myjid -> start NotificationService\n");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            {
                Intent serviceIntent = new Intent(context, NotificationService.class);
                // Extras are added only when they differ from the defaults, and a sound is passed
                // only together with a non-zero alarm type.
                if (ID != -1)
                    serviceIntent.putExtra("EXTRA_ID", ID);
                if (Alarmtype != 0) {
                    serviceIntent.putExtra("EXTRA_ALARM_TYPE", Alarmtype);
                    if (sound != null) {
                        serviceIntent.putExtra("EXTRA_ALARM_SOUND", sound);
                    }
                }
                context.startService(serviceIntent);
            }
            else
            {
                //ab N: periodisch aufgerufener JobService statt startService()
                ComponentName compName = new ComponentName(context, PeriodicService.class);
                // The job id is fixed at 4, so scheduling again on a later broadcast replaces the
                // pending job instead of adding another.
                JobInfo.Builder builder = new JobInfo.Builder(4, compName);
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                builder.setPersisted(true);
                builder.setPeriodic(15*60*1000, 2*60*1000);		//alle 15 Minuten, mit 2 Minuten Flex
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    builder.setRequiresBatteryNotLow(true);
                JobInfo jobInfo = builder.build();
                JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                jobScheduler.schedule(jobInfo);
            }
        }
    }
}
