package com.talsadex.patient.Manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talsadex.patient.R;
import com.talsadex.patient.Utility.Common;
import com.talsadex.patient.Utility.Constants;

/**
 * Receives the alarms ReminderManager sets and posts the reminder's notification, under the
 * reminder item's id.
 */
public class ReminderAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Common.sendNotification(context, intent.getStringExtra(Constants.REMINDER_MESSAGE),
                context.getString(R.string.app_name), intent.getIntExtra(Constants.REMINDER_ITEM_ID, 0));
    }
}
