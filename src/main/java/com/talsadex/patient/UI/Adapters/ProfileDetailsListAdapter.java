/*
 * Maps list positions onto a fixed layout of rows around a phone block of varying length: four
 * rows before the phones, one row per phone, then three button rows. getItemViewType decides a
 * row's kind from its position alone, and getView sends each kind to its own builder, which reuses
 * a recycled row of the same kind. After setPersonObject the caller must refresh the list so that
 * the row count and rows follow the new phone list. Every click is passed to the delegate; the
 * adapter only reads the person.
 */
package com.talsadex.patient.UI.Adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsadex.patient.Manager.ProfileManager;
import com.talsadex.patient.Manager.UserSessionManager;
import com.talsadex.patient.Model.IHHAPI_Person;
import com.talsadex.patient.Model.IHHAPI_Phone;
import com.talsadex.patient.R;
import com.talsadex.patient.Utility.Common;
import com.talsadex.patient.Utility.NetworkImageLoader.ImageLoader;

import java.util.List;

/**
 * The profile screen's rows: the picture (the cropped one waiting to be saved, else the person's;
 * a tap asks for a new one), first and last name, the user name, each phone with a delete button,
 * then Add phone, Change password and Save. Every action goes to the delegate.
 */
public class ProfileDetailsListAdapter extends BaseAdapter {

    /**
     * The adapter holds one delegate and calls it from click listeners, which run on the UI
     * thread.
     */
    public interface ProfileDetailsListAdapterDelegate {
        void addPhone();

        void saveProfile();

        void resetPassword();

        void updateProfileImage();

        /**
         * Receives the phone's object id rather than its row position.
         */
        void phoneNumberDeleted(String phoneId);
    }

    /**
     * View type ids must stay within 0 to getViewTypeCount() - 1, because the list indexes its
     * recycled views by them.
     */
    private static final int TYPE_IMAGE = 0;
    private static final int TYPE_FIELD = 1;
    private static final int TYPE_PHONE = 2;
    private static final int TYPE_BUTTON = 3;

    // Rows before the phones: picture, first name, last name, user name.
    private static final int ROWS_BEFORE_PHONES = 4;
    // Rows after the phones: add phone, change password, save.
    private static final int ROWS_AFTER_PHONES = 3;

    private Context context;
    private IHHAPI_Person person;
    private ProfileDetailsListAdapterDelegate delegate;

    public ProfileDetailsListAdapter(Context context, IHHAPI_Person person, ProfileDetailsListAdapterDelegate delegate) {
        this.context = context;
        this.person = person;
        this.delegate = delegate;
    }

    public void setPersonObject(IHHAPI_Person person) {
        this.person = person;
    }

    private List<IHHAPI_Phone> getPhones() {
        // A null person or phone list counts as no phones, so the list still shows its seven fixed
        // rows (4 + 0 + 3).
        return person != null && person.getPhones() != null ? person.getPhones() : java.util.Collections.<IHHAPI_Phone>emptyList();
    }

    @Override
    public int getCount() {
        // For example, two phones give 4 + 2 + 3 = 9 rows: positions 0 to 3 are the header rows, 4
        // and 5 the phones, and 6 to 8 the buttons.
        return ROWS_BEFORE_PHONES + getPhones().size() + ROWS_AFTER_PHONES;
    }

    @Override
    public Object getItem(int position) {
        // Only phone rows have an item. Any other row gives an out-of-range index and returns
        // null: position 2 gives -2, and with two phones position 6 gives 2.
        int phoneIndex = position - ROWS_BEFORE_PHONES;
        return phoneIndex >= 0 && phoneIndex < getPhones().size() ? getPhones().get(phoneIndex) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the four TYPE_ constants; the list keeps a separate pool of recycled views
        // for each type.
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) return TYPE_IMAGE;
        if (position < ROWS_BEFORE_PHONES) return TYPE_FIELD;
        // With two phones, positions 4 and 5 are phones and 6 onward are buttons.
        if (position < ROWS_BEFORE_PHONES + getPhones().size()) return TYPE_PHONE;
        return TYPE_BUTTON;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        switch (getItemViewType(position)) {
            case TYPE_IMAGE:
                return getImageRow(convertView, parent);
            case TYPE_FIELD:
                return getFieldRow(position, convertView, parent);
            case TYPE_PHONE:
                return getPhoneRow((IHHAPI_Phone) getItem(position), convertView, parent);
            default:
                // Turns the position into a button index from 0 to 2. With two phones, position 6
                // becomes index 0 (add phone) and position 8 becomes index 2 (save).
                return getButtonRow(position - ROWS_BEFORE_PHONES - getPhones().size(), convertView, parent);
        }
    }

    private View inflate(int layout, View convertView, ViewGroup parent) {
        // A recycled view is only offered for the same view type, so it already has this layout.
        return convertView != null ? convertView : LayoutInflater.from(context).inflate(layout, parent, false);
    }

    private View getImageRow(View convertView, ViewGroup parent) {
        View row = inflate(R.layout.list_item_profile_image, convertView, parent);
        ImageView imageView = (ImageView) row.findViewById(R.id.profile_details_image);
        // A picked but unsaved image from ProfileManager is shown in preference to the server
        // thumbnail.
        Bitmap pendingImage = ProfileManager.getSharedInstance().getUpdatedProfileImage();
        if (pendingImage != null) {
            imageView.setImageBitmap(pendingImage);
        } else if (person != null && person.getThumbnailUrl() != null && !person.getThumbnailUrl().isEmpty()) {
            // The thumbnail URL is treated as scheme-relative, so https: is put in front. The
            // loader sends the session's authorization headers and shows the placeholder until the
            // image arrives.
            ImageLoader imageLoader = new ImageLoader(context, UserSessionManager.getSharedUserSessionManager().getAuthorizationHeaders());
            imageLoader.loadImage(Common.getRedirectQueryParamUrl("https:" + person.getThumbnailUrl()), R.drawable.ic_user_placeholder, imageView, context);
        } else {
            imageView.setImageResource(R.drawable.ic_user_placeholder);
        }
        // A new listener is set on every bind and replaces the old one on a recycled row.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.updateProfileImage();
            }
        });
        return row;
    }

    private View getFieldRow(int position, View convertView, ViewGroup parent) {
        View row = inflate(R.layout.list_item_profile_field, convertView, parent);
        TextView labelTextView = (TextView) row.findViewById(R.id.profile_details_label);
        TextView valueTextView = (TextView) row.findViewById(R.id.profile_details_value);
        String value = null;
        // Positions 1 and 2 are the names; position 3 falls through to the last branch and shows
        // the user name.
        if (position == 1) {
            labelTextView.setText(R.string.profile_label_first_name);
            value = person != null ? person.getFirstName() : null;
        } else if (position == 2) {
            labelTextView.setText(R.string.profile_label_last_name);
            value = person != null ? person.getLastName() : null;
        } else {
            labelTextView.setText(R.string.profile_label_username);
            value = person != null ? person.getUsername() : null;
        }
        // A null value clears the text, which matters when a recycled row last showed another
        // field.
        valueTextView.setText(value);
        return row;
    }

    private View getPhoneRow(final IHHAPI_Phone phone, View convertView, ViewGroup parent) {
        View row = inflate(R.layout.list_item_profile_phone, convertView, parent);
        ((TextView) row.findViewById(R.id.profile_details_phone_number)).setText(phone.getNumber());
        ((TextView) row.findViewById(R.id.profile_details_phone_type)).setText(phone.getType());
        row.findViewById(R.id.profile_details_phone_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The phone is captured when the row is bound; a recycled row gets a new listener
                // holding its new phone.
                delegate.phoneNumberDeleted(phone.getObjectId());
            }
        });
        return row;
    }

    private View getButtonRow(final int index, View convertView, ViewGroup parent) {
        View row = inflate(R.layout.list_item_profile_button, convertView, parent);
        Button button = (Button) row.findViewById(R.id.profile_details_button);
        // Index 0 is add phone, 1 is change password, and any other index is save; the click
        // listener below uses the same mapping.
        button.setText(index == 0 ? R.string.profile_button_add_phone : index == 1 ? R.string.profile_button_change_password : R.string.profile_button_save);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (index == 0) delegate.addPhone();
                else if (index == 1) delegate.resetPassword();
                else delegate.saveProfile();
            }
        });
        return row;
    }
}
