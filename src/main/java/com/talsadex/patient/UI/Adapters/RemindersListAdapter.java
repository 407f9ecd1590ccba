/*
 * Feeds a section-header list with the stored reminders, fetching them from
 * UserAppSettingsManager's shared instance on every count and row lookup, so nothing is cached
 * here and each redraw reflects the manager's current list. getRowView fills a reused
 * list_item_reminder view: the time label comes from the reminder's hour and minute in the
 * device's time format, and the days label comes from getDaysText. It then binds the edit and
 * delete buttons to the listener with the row position.
 */
package com.talsadex.patient.UI.Adapters;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talsadex.custommessenger.customeview.SectionHeaderListView.SectionHeaderBaseAdapter;
import com.talsadex.patient.Manager.UserAppSettingsManager;
import com.talsadex.patient.Model.Reminder;
import com.talsadex.patient.Model.ReminderItem;
import com.talsadex.patient.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * The reminders list: one section whose rows are the stored reminders, read live from
 * UserAppSettingsManager in their stored order, so a row index is the reminder's index there. A row
 * shows the time and the week days, with edit and delete buttons reported by index.
 */
public class RemindersListAdapter extends SectionHeaderBaseAdapter {

    /**
     * Implemented by the host; both callbacks receive the row position, which is also the
     * reminder's index in the manager's list.
     */
    public interface ReminderListener {
        void editReminderAtIndex(int index);

        void deleteReminderAtIndex(int index);
    }

    private Context context;
    private ReminderListener reminderListener;

    public RemindersListAdapter(Context context, ReminderListener reminderListener) {
        this.context = context;
        this.reminderListener = reminderListener;
    }

    private List<Reminder> getReminders() {
        return UserAppSettingsManager.getSharedInstance().getReminders();
    }

    @Override
    public int numberOfSections() {
        // All reminders sit under one header, so the section argument is ignored everywhere below.
        return 1;
    }

    @Override
    public int numberOfRowsInSection(int section) {
        return getReminders().size();
    }

    @Override
    public int getHeightForHeaderView() {
        return 0;
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        // A new header is inflated on each call; convertView is not reused.
        return SettingsRowHolder.headerView(context, parent, context.getString(R.string.settings_text_reminder_times));
    }

    @Override
    public int getRowViewType(int section, int row) {
        return 0;
    }

    @Override
    public int getRowViewTypeCount() {
        // Every row uses list_item_reminder, so one view type lets any recycled row be reused.
        return 1;
    }

    @Override
    public Object getRowItem(int section, int row) {
        return getReminders().get(row);
    }

    @Override
    public View getRowView(int section, final int row, View convertView, ViewGroup parent) {
        // A recycled view still holds the previous reminder's texts and listeners; every one of
        // them is overwritten below.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_reminder, parent, false);
        }
        Reminder reminder = getReminders().get(row);

        // Starts from the current instant and replaces only the hour and minute; the time format
        // never shows the date part. A missing hour or minute counts as 0, so a reminder with
        // neither shows midnight.
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, reminder.getTimeHour() != null ? reminder.getTimeHour() : 0);
        time.set(Calendar.MINUTE, reminder.getTimeMinute() != null ? reminder.getTimeMinute() : 0);
        ((TextView) convertView.findViewById(R.id.reminder_row_time)).setText(DateFormat.getTimeFormat(context).format(time.getTime()));
        ((TextView) convertView.findViewById(R.id.reminder_row_days)).setText(getDaysText(reminder));

        // The listeners are replaced on every bind, so a recycled view reports the row it now
        // shows rather than the one it was built for.
        convertView.findViewById(R.id.reminder_row_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reminderListener.editReminderAtIndex(row);
            }
        });
        convertView.findViewById(R.id.reminder_row_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reminderListener.deleteReminderAtIndex(row);
            }
        });
        return convertView;
    }

    /**
     * The reminder's days (1 = the first entry of days_of_the_week) in week order, e.g.
     * "Monday, Wednesday".
     */
    private String getDaysText(Reminder reminder) {
        String[] dayNames = context.getResources().getStringArray(R.array.days_of_the_week);
        ArrayList<Integer> days = new ArrayList<Integer>();
        if (reminder.getReminderItems() != null) {
            for (ReminderItem item : reminder.getReminderItems()) {
                // Days outside 1 to dayNames.length are dropped, so the lookup below cannot go
                // past the array, and a repeated day is kept once. For example, items for days 3,
                // 1, 3 and 9 with seven names give [3, 1].
                if (item.getDayOfWeek() >= 1 && item.getDayOfWeek() <= dayNames.length && !days.contains(item.getDayOfWeek())) {
                    days.add(item.getDayOfWeek());
                }
            }
        }
        // Sorting the numbers puts the names in the array's order: [3, 1] becomes [1, 3], naming
        // the first and third entries.
        Collections.sort(days);
        ArrayList<String> names = new ArrayList<String>();
        for (int day : days) {
            names.add(dayNames[day - 1]);
        }
        // With no items, or no day in range, this is an empty string.
        return TextUtils.join(", ", names);
    }
}
