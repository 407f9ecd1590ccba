/*
 * Lets the user add, edit and delete weekly reminders through a chain of dialogs. For an add or an
 * edit, a time picker opens first. Its OK button builds a new Reminder with the chosen hour,
 * minute and message, then opens a weekday multi-choice list. The Set button there turns checked
 * rows into one ReminderItem per day and stores the reminder through UserAppSettingsManager.
 * Editing first loads the stored reminder at the tapped index into oldReminder to prefill both
 * dialogs, and removes it when the new one is saved.
 */
package com.talsadex.patient.UI.Activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.talsadex.custommessenger.customeview.SectionHeaderListView.SectionHeaderListView;
import com.talsadex.patient.Manager.ReminderManager;
import com.talsadex.patient.Manager.UserAppSettingsManager;
import com.talsadex.patient.Model.Reminder;
import com.talsadex.patient.Model.ReminderItem;
import com.talsadex.patient.R;
import com.talsadex.patient.UI.Adapters.RemindersListAdapter;
import com.talsadex.patient.Utility.Fonts;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RemindersActivity extends IHH_BaseActivity
{
    private static final String screenTitle = "Reminders View";
    private final static String DEBUG_TAG = RemindersActivity.class.getSimpleName();
    /**
     * Reloaded from the days_of_the_week string array each time the weekday dialog opens; row
     * position 0 corresponds to stored day 1.
     */
    public static String[] daysOfTheWeek;
    /**
     * Days chosen in the last confirmed weekday dialog, held as 1-based values (list row + 1);
     * rebuilt by reminderDaysSelected just before addReminderItems reads it.
     */
    public ArrayList<Integer> reminderDaysSelected;
    public Date reminderTimeSelected;
    private SectionHeaderListView remindersListview;
    private RemindersListAdapter remindersListAdapter;
    /**
     * Reminder being edited; assigned only when the time picker opens in edit mode and kept
     * afterwards, so its value only matters while isInEditMode is true.
     */
    private Reminder oldReminder;
    /**
     * Reminder under construction, replaced by a new object each time the time picker's OK is
     * pressed; addReminderItems writes its day items into this field.
     */
    private Reminder reminder;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Fetch the layout
        setContentView(R.layout.activity_reminders);

        // Set back button
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        // Set up the reminders list
        remindersListview = (SectionHeaderListView) findViewById(R.id.list_reminders);
        // Edit and delete taps in a row call back into reminderListener, and the index it passes
        // is used directly against UserAppSettingsManager's reminders list.
        remindersListAdapter = new RemindersListAdapter(this, reminderListener);
        remindersListview.setAdapter(remindersListAdapter);
        remindersListview.setHeaderFreeze(false);

        // Set up the "add a reminder" button
        Button addReminderButton = (Button) findViewById(R.id.add_a_reminder_button);
        addReminderButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // In add mode the index is never read, so any value works here.
                showTimePicker(0, false);
            }
        });

        // Set the typeface
        Fonts.setFont(this, addReminderButton, 1);

        screenName = screenTitle;
    }

    private RemindersListAdapter.ReminderListener reminderListener = new RemindersListAdapter.ReminderListener()
    {
        @Override
        public void editReminderAtIndex(int adapterIndex)
        {
            showTimePicker(adapterIndex, true);
        }

        @Override
        public void deleteReminderAtIndex(final int adapterIndex)
        {
            AlertDialog.Builder deleteReminderAlertDialog = new AlertDialog.Builder(RemindersActivity.this);
            deleteReminderAlertDialog.setTitle(RemindersActivity.this.getString(R.string.reminders_delete_confirmation_title));
            // Not cancelable, so the dialog closes only through its Yes or No button.
            deleteReminderAlertDialog.setMessage(RemindersActivity.this.getString(R.string.reminders_delete_confirmation_message))
                    .setCancelable(false).setPositiveButton(RemindersActivity.this.getString(R.string.reminders_delete_confirmation_yes), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    // The index is looked up in the stored list only now, when the user confirms.
                    deleteReminder(adapterIndex);
                }
            }).setNegativeButton(RemindersActivity.this.getString(R.string.reminders_delete_confirmation_no), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                }
            });

            AlertDialog deleteReminderAlert = deleteReminderAlertDialog.create();
            deleteReminderAlert.show();
        }
    };

    private void showTimePicker(int adapterIndex, final boolean isInEditMode)
    {
        // The picker follows the device's 12- or 24-hour clock setting.
        boolean is24HourSystemFormat = DateFormat.is24HourFormat(this);

        final TimePicker timePicker = new TimePicker(this);
        timePicker.setIs24HourView(is24HourSystemFormat);

        AlertDialog alert = new AlertDialog.Builder(this).setPositiveButton(android.R.string.ok,  new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                Log.d("Picker", timePicker.getCurrentHour() + ":" + timePicker.getCurrentMinute());
                // Each OK creates a fresh Reminder, so days from an earlier flow are never carried
                // into this one; its items are added later by the weekday dialog.
                reminder = new Reminder();

                reminder.setTimeHour(timePicker.getCurrentHour());
                reminder.setTimeMinute(timePicker.getCurrentMinute());
                reminder.setMessage(getResources().getString(R.string.reminders_notification_message));

                // oldReminder is read here at click time, after the edit-mode prefill below has
                // already assigned it.
                showWeekDaysPicker(oldReminder, reminder, isInEditMode);
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                Log.d("Picker", "Cancelled!");
            }
        }).setView(timePicker).create();

        // If the user clicked on the edit button, prefill the calendar times
        if (isInEditMode)
        {
            oldReminder = UserAppSettingsManager.getSharedInstance().getReminders().get(adapterIndex);
            timePicker.setCurrentHour(oldReminder.getTimeHour());
            timePicker.setCurrentMinute(oldReminder.getTimeMinute());
        }

        // Show the alert
        alert.show();
    }

    /**
     * Second step of the flow: shows the weekday list in a custom dialog where Set saves the
     * reminder and Cancel drops it without storing anything.
     */
    private void showWeekDaysPicker(final Reminder oldReminder, final Reminder reminder, final boolean isInEditMode)
    {
        // Set the dialog layout
        LayoutInflater li = LayoutInflater.from(this);
        View daysPicker = li.inflate(R.layout.dialog_set_reminder_day, null);
        TextView setDaysTitle = (TextView) daysPicker.findViewById(R.id.setDaysTitle);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(daysPicker);
        final AlertDialog alert = builder.create();

        final ListView listView = (ListView) daysPicker.findViewById(R.id.listReminderDays);
        daysOfTheWeek = this.getResources().getStringArray(R.array.days_of_the_week);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_list_item_multiple_choice, daysOfTheWeek);
        // Multiple choice keeps a checked state per row, which Set reads back through
        // getCheckedItemPositions.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(arrayAdapter);

        Button cancelBTN = (Button) daysPicker.findViewById(R.id.fragment_forgot_password_button_cancel);
        cancelBTN.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                alert.dismiss();
            }
        });

        final Button setBTN = (Button) daysPicker.findViewById(R.id.set_reminders_button_set);
        setBTN.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Nothing is saved while no day is checked; the dialog stays open and a toast asks
                // for a day.
                if (isAnyDaySelected(listView.getCheckedItemPositions()))
                {
                    reminderDaysSelected(listView.getCheckedItemPositions());
                    addReminderItems();
                    // An edit is a remove followed by an add, so the stored reminder is replaced
                    // by the new object rather than changed in place.
                    if (isInEditMode) {
                        UserAppSettingsManager.getSharedInstance().removeReminder(oldReminder);
                    }
                    UserAppSettingsManager.getSharedInstance().addReminder(reminder);
                    remindersListAdapter.notifyDataSetChanged();
                    alert.dismiss();
                }
                else
                {
                    Toast.makeText(RemindersActivity.this, "Please select atleast one day", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Set the typeface
        Fonts.setFont(this, cancelBTN, 0);
        Fonts.setFont(this, setBTN, 0);
        Fonts.setFont(this, setDaysTitle, 1);

        // If the user clicked on the edit button, prefill the already set days
        if (isInEditMode)
        {
            // Example: a stored day of 1 checks row 0, the first name in days_of_the_week.
            for (ReminderItem reminderItem : oldReminder.getReminderItems())
            {
                // The reminder option days start from 1, and the array is indexed from zero.
                // So subtract 1 from the stored values to make it work
                listView.setItemChecked(reminderItem.getDayOfWeek() - 1, true);
            }
        }

        alert.show();
    }

    /**
     * Converts checked rows 0–6 into 1-based days; with rows 0 and 4 checked the list becomes [1,
     * 5]. Rows past 6 are not looked at.
     */
    private void reminderDaysSelected(SparseBooleanArray sa)
    {
        reminderDaysSelected = new ArrayList<>();

        for (int i = 0; i < 7; i++)
        {
            if (sa.get(i))
            {
                // We need values beginning from 1, hence the increment here
                reminderDaysSelected.add(i + 1);
            }
        }
    }

    /**
     * Returns true as soon as any of rows 0–6 is checked; an empty SparseBooleanArray gives false
     * for every get, so no checks give false.
     */
    private boolean isAnyDaySelected(SparseBooleanArray sa)
    {
        boolean daySelected = false;

        for (int i = 0; i < 7; i++)
        {
            if (sa.get(i))
            {
                daySelected = true;
                break;
            }
        }

        return daySelected;
    }

    /**
     * Builds one ReminderItem per selected day, each with an id from
     * ReminderManager.generateRandomInteger, and replaces the reminder's item list; days [1, 5]
     * give two items.
     */
    private void addReminderItems()
    {
        List<ReminderItem> reminderItems = new ArrayList<>();
        for (int dayOfWeek : reminderDaysSelected)
        {
            ReminderItem reminderItem = new ReminderItem();
            reminderItem.setDayOfWeek(dayOfWeek);
            reminderItem.setReminderId(ReminderManager.getSharedInstance().generateRandomInteger());
            reminderItems.add(reminderItem);
        }

        reminder.setReminderItems(reminderItems);
    }

    private void deleteReminder(int adapterIndex)
    {
        // The reminder is resolved by index at call time and that object is removed.
        Reminder reminderToDelete = UserAppSettingsManager.getSharedInstance().getReminders().get(adapterIndex);
        UserAppSettingsManager.getSharedInstance().removeReminder(reminderToDelete);
        remindersListAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The action bar's up arrow closes the screen; every item is still passed on to the base
        // class.
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
