/*
 * A page of an episode's messages from the API, with the resume token that asks for the next page.
 */
package com.talsadex.patient.Model;

import java.util.ArrayList;

public class MessageResponse {
    private ArrayList<IHHAPI_Message> items;
    private String resume;

    public ArrayList<IHHAPI_Message> getItems() {
        if (items == null) {
            items = new ArrayList<>();
        }
        return items;
    }

    public String getResume() {
        return resume;
    }
}
