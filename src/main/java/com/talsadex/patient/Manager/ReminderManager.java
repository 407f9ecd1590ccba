package com.talsadex.patient.Manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.talsadex.patient.Model.Reminder;
import com.talsadex.patient.Model.ReminderItem;
import com.talsadex.patient.R;
import com.talsadex.patient.Utility.Constants;
import com.talsadex.patient.Utility.IHHPatientApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * Schedules the reminders kept in UserAppSettingsManager as weekly alarms, one for each
 * ReminderItem (its day of week at the reminder's time). ReminderAlarmReceiver posts the
 * notification when an alarm fires.
 */
public class ReminderManager {

    private static ReminderManager sharedInstance;
    private Context managerContext;
    private final Random random = new Random();

    private ReminderManager() {
    }

    public static ReminderManager getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new ReminderManager();
            sharedInstance.managerContext = IHHPatientApplication.getAppContext();
        }
        return sharedInstance;
    }

    public static void resetManager() {
        sharedInstance = null;
    }

    /**
     * Sets a weekly alarm for each day of the reminder, first at its next occurrence.
     */
    public void activateReminder(Context context, Reminder reminder) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (ReminderItem reminderItem : reminder.getReminderItems()) {
            Calendar next = Calendar.getInstance();
            next.set(Calendar.DAY_OF_WEEK, reminderItem.getDayOfWeek());
            next.set(Calendar.HOUR_OF_DAY, reminder.getTimeHour());
            next.set(Calendar.MINUTE, reminder.getTimeMinute());
            next.set(Calendar.SECOND, 0);
            next.set(Calendar.MILLISECOND, 0);
            if (next.getTimeInMillis() <= System.currentTimeMillis()) {
                next.add(Calendar.WEEK_OF_YEAR, 1);
            }
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7,
                    getAlarmIntent(context, reminder, reminderItem));
        }
    }

    public void deActivateReminder(Context context, Reminder reminder) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (ReminderItem reminderItem : reminder.getReminderItems()) {
            PendingIntent alarmIntent = getAlarmIntent(context, reminder, reminderItem);
            alarmManager.cancel(alarmIntent);
            alarmIntent.cancel();
        }
    }

    /**
     * Cancels the alarms of every stored reminder; the reminders themselves stay stored.
     */
    public void cancelAllAlarms(Context context) {
        for (Reminder reminder : UserAppSettingsManager.getSharedInstance().getReminders()) {
            deActivateReminder(context, reminder);
        }
    }

    /**
     * Sets the alarms of every stored reminder again.
     */
    public void rescheduleAlarms(Context context) {
        for (Reminder reminder : UserAppSettingsManager.getSharedInstance().getReminders()) {
            activateReminder(context, reminder);
        }
    }

    /**
     * A positive id for a new ReminderItem, also its alarm's request code.
     */
    public int generateRandomInteger() {
        return random.nextInt(Integer.MAX_VALUE - 1) + 1;
    }

    /**
     * Stores a reminder for an exercise set at the time of start: every day for a daily
     * frequency, else frequency days a week spread over the week from start's day on.
     */
    public void createRemindersForFrequency(int frequency, String period, Date start, String setName, String exerciseSetId) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(start);
        int daysPerWeek = Constants.EXERCISE_FREQUENCY_PERIOD_DAY.equals(period) ? 7 : Math.min(frequency, 7);

        List<ReminderItem> reminderItems = new ArrayList<>();
        for (int i = 0; i < daysPerWeek; i++) {
            ReminderItem reminderItem = new ReminderItem();
            reminderItem.setDayOfWeek((calendar.get(Calendar.DAY_OF_WEEK) - 1 + Math.round(i * 7f / daysPerWeek)) % 7 + 1);
            reminderItem.setReminderId(generateRandomInteger());
            reminderItems.add(reminderItem);
        }

        Reminder reminder = new Reminder();
        reminder.setTimeHour(calendar.get(Calendar.HOUR_OF_DAY));
        reminder.setTimeMinute(calendar.get(Calendar.MINUTE));
        reminder.setMessage(managerContext.getString(R.string.reminders_notification_message_for_set, setName));
        reminder.setSetId(exerciseSetId);
        reminder.setReminderItems(reminderItems);
        UserAppSettingsManager.getSharedInstance().addReminder(reminder);
    }

    private PendingIntent getAlarmIntent(Context context, Reminder reminder, ReminderItem reminderItem) {
        Intent intent = new Intent(context, ReminderAlarmReceiver.class);
        intent.putExtra(Constants.REMINDER_ITEM_ID, reminderItem.getReminderId());
        intent.putExtra(Constants.REMINDER_MESSAGE, reminder.getMessage());
        return PendingIntent.getBroadcast(context, reminderItem.getReminderId(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
