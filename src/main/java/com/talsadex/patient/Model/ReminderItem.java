/*
 * One day of a reminder: the day of the week (1 = Sunday, as in Calendar) and the id of its alarm.
 */
package com.talsadex.patient.Model;

public class ReminderItem {
    private int reminderId;
    private int dayOfWeek;

    public int getReminderId() {
        return reminderId;
    }

    public void setReminderId(int reminderId) {
        this.reminderId = reminderId;
    }

    public int getDayOfWeek() {
        return dayOfWeek;
    }

    public void setDayOfWeek(int dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }
}
