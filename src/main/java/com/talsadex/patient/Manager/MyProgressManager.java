/*
 * Turns a list of messages into dated progress sections for display. getSectionItems groups
 * messages by the day of their timestamp, turns each into a labelled item with an optional media
 * link, then sorts the sections and the items inside each one. The date label serves both as the
 * grouping key and as the source of each section's sortable date, so formatting and parsing must
 * use the same pattern and locale. The shared instance holds no state between calls.
 */
package com.talsadex.patient.Manager;

import com.talsadex.patient.Model.IHHAPI_Message;
import com.talsadex.patient.Model.MyProgressItem;
import com.talsadex.patient.Model.MyProgressSection;
import com.talsadex.patient.Utility.Common;
import com.talsadex.patient.Utility.Constants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MyProgressManager {

    private static final String SECTION_DATE_FORMAT = "MMMM dd, yyyy";
    private static MyProgressManager myProgressManager;

    /**
     * Created lazily on the first call; every later call returns that same instance.
     */
    public static MyProgressManager getSharedInstance() {
        if (myProgressManager == null) {
            myProgressManager = new MyProgressManager();
        }
        return myProgressManager;
    }

    public List<MyProgressSection> getSectionItems(List<IHHAPI_Message> messages) {
        List<MyProgressSection> sectionItems;
        HashMap<String, MyProgressSection> sectionGroupedItems = new HashMap<>();
        MyProgressSection progressSection;
        ArrayList<MyProgressItem> sectionItemList;
        String sectionLabel;

        // Messages whose timestamps fall on the same calendar day give the same label, so 09:00
        // and 17:00 on one day land in a single section. A null list throws here; an empty list
        // returns an empty list.
        for (IHHAPI_Message message : messages) {
            sectionLabel = getSectionDateString(message.getTimestamp());
            if (sectionGroupedItems.containsKey(sectionLabel)) {
                progressSection = sectionGroupedItems.get(sectionLabel);
                progressSection.getItemArrayList().add(getProgressItem(message));
            } else {
                sectionItemList = new ArrayList<>();
                sectionItemList.add(getProgressItem(message));
                progressSection = getProgressSection(sectionLabel, sectionItemList);
                sectionGroupedItems.put(sectionLabel, progressSection);
            }
        }

        // The HashMap gives no useful order, so the sections must be sorted after grouping.
        sectionItems = new ArrayList<>(sectionGroupedItems.values());
        if (!sectionItems.isEmpty()) {
            Collections.sort(sectionItems, new SectionComparator());
            for (MyProgressSection section : sectionItems) {
                if (!section.getItemArrayList().isEmpty()) {
                    // Collections.sort is stable, so items with equal sort index keep the order
                    // their messages came in.
                    Collections.sort(section.getItemArrayList(), new SectionItemsComparator());
                }
            }
        }
        return sectionItems;
    }

    private MyProgressSection getProgressSection(String sectionLabel, ArrayList<MyProgressItem> sectionItemList) {
        return new MyProgressSection(getSectionLabel(sectionLabel), getSectionDate(sectionLabel), sectionItemList);
    }

    private MyProgressItem getProgressItem(IHHAPI_Message message) {
        String itemLabel = message.getText();
        int sortIndex = 0;

        // The checks run in order, so text containing both "*NEW*" and "*NO*" becomes NEW
        // ALIGNERS. The text must not be null, since toUpperCase is called on it.
        if (itemLabel.toUpperCase().contains("*NEW*")) {
            itemLabel = "NEW ALIGNERS";
            sortIndex = 1;
        } else if (itemLabel.toUpperCase().contains("*NO*")){
            itemLabel = "NO ALIGNERS";
            sortIndex = 2;
        } else if (itemLabel.toUpperCase().contains("*CURRENT*")){
            itemLabel = "CURRENT ALIGNERS";
            sortIndex = 3;
        } else {
            // Any other text keeps its wording in upper case and keeps sort index 0, which sorts
            // it after all three aligner labels.
            itemLabel = itemLabel.toUpperCase();
        }

        return new MyProgressItem(itemLabel, getMediaURL(message), getMediaType(message), sortIndex);
    }

    private String getMediaURL(IHHAPI_Message message) {
        String mediaURL = null;
        // Images take priority over video, and only the first entry of either array is used; with
        // neither, the URL stays null.
        if (message.getImages() != null && message.getImages().length > 0) {
            mediaURL = Common.getRedirectQueryParamUrl(Constants.getBaseUrl() + Constants.getMessageThumbnailImageUrl(UserSessionManager.getSharedUserSessionManager().getPersonId(), message.getEpisodeId(), message.getObjectId(), message.getImages()[0]));
        } else if (message.getVideo() != null && message.getVideo().length > 0) {
            mediaURL = Common.getRedirectQueryParamUrl(Constants.getBaseUrl() + Constants.getMessageVideoUrl(UserSessionManager.getSharedUserSessionManager().getPersonId(), message.getEpisodeId(), message.getObjectId(), message.getVideo()[0]));
        }
        return mediaURL;
    }

    private MyProgressItem.MediaType getMediaType(IHHAPI_Message message) {
        MyProgressItem.MediaType mediaType = null;
        // Uses the same image-before-video order as getMediaURL, so the type always matches the
        // chosen URL.
        if (message.getImages() != null && message.getImages().length > 0) {
            mediaType = MyProgressItem.MediaType.IMAGE;
        } else if (message.getVideo() != null && message.getVideo().length > 0) {
            mediaType = MyProgressItem.MediaType.VIDEO;
        }
        return mediaType;
    }

    private String getSectionDateString(Date messageDate) {
        SimpleDateFormat sdf = new SimpleDateFormat(SECTION_DATE_FORMAT, Locale.getDefault());
        return sdf.format(messageDate);
    }

    private Date getSectionDate(String sectionLabel) {
        // Parses the label back with the same pattern and locale, which yields midnight of that
        // day. For example, two messages from one day both give that day at 00:00. If parsing
        // fails, null is returned.
        SimpleDateFormat sdf = new SimpleDateFormat(SECTION_DATE_FORMAT, Locale.getDefault());
        Date sectionDate = null;
        try {
            sectionDate = sdf.parse(sectionLabel);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return sectionDate;
    }

    private String getSectionLabel(String sectionLabel) {
        return sectionLabel;
    }

    // Newest section date first.
    private class SectionComparator implements Comparator<MyProgressSection> {
        @Override
        public int compare(MyProgressSection section1, MyProgressSection section2) {
            return section2.getSectionDate().compareTo(section1.getSectionDate());
        }
    }

    // Highest sort index first.
    private class SectionItemsComparator implements Comparator<MyProgressItem> {
        @Override
        public int compare(MyProgressItem item1, MyProgressItem item2) {
            return item2.getSortIndex().compareTo(item1.getSortIndex());
        }
    }

}
