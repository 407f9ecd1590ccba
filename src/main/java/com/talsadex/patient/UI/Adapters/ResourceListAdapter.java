/*
 * Supplies a ListView with one row per resource, from a list the caller owns and can swap with
 * setResources. getView fills a reused list_item_resource view. It picks the row's kind from the
 * resource's material and adds the attached date in the device's date format. It then sets the
 * name's weight, the unread dot and the download spinner from the resource's state.
 */
package com.talsadex.patient.UI.Adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talsadex.patient.Model.IHHAPI_Resource;
import com.talsadex.patient.Model.IHHAPI_ResourceMaterial;
import com.talsadex.patient.R;
import com.talsadex.patient.Utility.Constants;

import java.util.List;

/**
 * The episode's resources, one row each in the given order (a row position is the index into the
 * list): name, kind (link, PDF or video) and date attached, bold with a dot while unread, with a
 * spinner while its media downloads.
 */
public class ResourceListAdapter extends BaseAdapter {

    private Context context;
    private List<IHHAPI_Resource> resources;

    public ResourceListAdapter(Context context, List<IHHAPI_Resource> resources) {
        this.context = context;
        this.resources = resources;
    }

    /**
     * The list is only referenced, not copied; the ListView redraws after the caller calls
     * notifyDataSetChanged.
     */
    public void setResources(List<IHHAPI_Resource> resources) {
        this.resources = resources;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list can be shown before any resources are set.
        return resources == null ? 0 : resources.size();
    }

    @Override
    public Object getItem(int position) {
        return resources.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change when the list is reordered or replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_resource, parent, false);
        }
        IHHAPI_Resource resource = resources.get(position);
        IHHAPI_ResourceMaterial material = resource.getResourceMaterial();

        TextView nameTextView = (TextView) convertView.findViewById(R.id.resource_item_name);
        TextView detailTextView = (TextView) convertView.findViewById(R.id.resource_item_detail);

        String kind;
        // The checks run in order: a material with both a non-empty URL and a PDF type shows as a
        // link, and a missing material or any other media type falls through to video.
        if (material != null && material.getUrl() != null && !material.getUrl().isEmpty()) {
            kind = context.getString(R.string.resource_kind_link);
        } else if (material != null && "application/pdf".equals(material.getMediaType())) {
            kind = context.getString(R.string.resource_kind_pdf);
        } else {
            kind = context.getString(R.string.resource_kind_video);
        }
        String detail = kind;
        if (resource.getAttachedDate() != null) {
            // The detail reads as the kind, " - ", then the short date; with no attached date only
            // the kind shows.
            detail += " - " + DateFormat.getDateFormat(context).format(resource.getAttachedDate());
        }

        nameTextView.setText(material != null ? material.getName() : "");
        nameTextView.setTypeface(null, resource.isRead() ? Typeface.NORMAL : Typeface.BOLD);
        detailTextView.setText(detail);
        // INVISIBLE keeps the space the dot takes, while the spinner below uses GONE and frees its
        // space.
        convertView.findViewById(R.id.resource_item_unread).setVisibility(resource.isRead() ? View.INVISIBLE : View.VISIBLE);
        // The spinner shows only while the material's status equals MEDIA_STATUS_DOWNLOADING; a
        // missing material hides it.
        convertView.findViewById(R.id.resource_item_downloading).setVisibility(
                material != null && material.getMediaStatus() == Constants.MEDIA_STATUS_DOWNLOADING ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
