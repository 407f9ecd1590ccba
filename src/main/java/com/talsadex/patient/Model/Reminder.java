/*
 * A weekly exercise reminder, stored in the user's settings: the time of day, the message shown, the
 * exercise set it belongs to (null for one the user made), and one item per day of the week.
 */
package com.talsadex.patient.Model;

import java.util.ArrayList;
import java.util.List;

public class Reminder {
    private String setId;
    private Integer timeHour;
    private Integer timeMinute;
    private String message;
    private List<ReminderItem> reminderItems;

    public String getSetId() {
        return setId;
    }

    public void setSetId(String setId) {
        this.setId = setId;
    }

    public Integer getTimeHour() {
        return timeHour;
    }

    public void setTimeHour(Integer timeHour) {
        this.timeHour = timeHour;
    }

    public Integer getTimeMinute() {
        return timeMinute;
    }

    public void setTimeMinute(Integer timeMinute) {
        this.timeMinute = timeMinute;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<ReminderItem> getReminderItems() {
        if (reminderItems == null) {
            reminderItems = new ArrayList<>();
        }
        return reminderItems;
    }

    public void setReminderItems(List<ReminderItem> reminderItems) {
        this.reminderItems = reminderItems;
    }
}
