/*
 * One row of a settings list. type: 0 = switch, 1 = countdown, 2 = metronome style, 3 = sign out,
 * 4 = opens a detail screen, 5 = group footer, 6 = show overview. identifier tells the setting,
 * value is its current value.
 */
package com.talsadex.patient.Model;

public class SettingsDetail {
    private int type;
    private String name;
    private int value;
    private int identifier;
    private String description;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getIdentifier() {
        return identifier;
    }

    public void setIdentifier(int identifier) {
        this.identifier = identifier;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
