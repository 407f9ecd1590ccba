/*
 * A section of the progress gallery: the pictures and videos of one progress message, under its
 * label and date.
 */
package com.talsadex.patient.Model;

import java.util.ArrayList;
import java.util.Date;

public class MyProgressSection {
    private String sectionLabel;
    private Date sectionDate;
    private ArrayList<MyProgressItem> itemArrayList;

    public MyProgressSection(String sectionLabel, Date sectionDate, ArrayList<MyProgressItem> itemArrayList) {
        this.sectionLabel = sectionLabel;
        this.sectionDate = sectionDate;
        this.itemArrayList = itemArrayList != null ? itemArrayList : new ArrayList<MyProgressItem>();
    }

    public String getSectionLabel() {
        return sectionLabel;
    }

    public Date getSectionDate() {
        return sectionDate;
    }

    public ArrayList<MyProgressItem> getItemArrayList() {
        return itemArrayList;
    }
}
