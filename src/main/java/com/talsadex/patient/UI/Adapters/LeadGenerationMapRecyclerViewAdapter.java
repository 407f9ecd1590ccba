/*
 * Shows clinic locations as a list of cards, one per location, for a lead-generation map screen.
 * RecyclerView creates cards through onCreateViewHolder, whose ClinicLocationViewHolder looks up
 * the card's views once, and onBindViewHolder fills them from the location at that position. Taps
 * go to the ItemClickListener given to the constructor: a tap on a card reports its index, and the
 * show-more button reports only that it was pressed. The list given to the constructor is kept by
 * reference, so changes the caller makes to it appear once the caller notifies the adapter.
 */
package com.talsadex.patient.UI.Adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsadex.patient.Manager.UserSessionManager;
import com.talsadex.patient.Model.IHHAPI_ClinicLocation;
import com.talsadex.patient.R;
import com.talsadex.patient.Utility.Common;
import com.talsadex.patient.Utility.NetworkImageLoader.ImageLoader;

import java.util.ArrayList;

public class LeadGenerationMapRecyclerViewAdapter extends RecyclerView.Adapter<LeadGenerationMapRecyclerViewAdapter.ClinicLocationViewHolder> {
    private ItemClickListener itemClickListener;
    private Context context;
    /**
     * Read directly by getItemCount and onBindViewHolder, so it must not be null.
     */
    private ArrayList<IHHAPI_ClinicLocation> clinicLocations;

    public LeadGenerationMapRecyclerViewAdapter(Context context, ArrayList<IHHAPI_ClinicLocation> myProgressItems, ItemClickListener itemClickListener){
        this.context = context;
        this.clinicLocations = myProgressItems;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public ClinicLocationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the view itself; passing
        // the parent still lets the layout's parameters apply.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_lead_generation_map, parent, false);
        return new ClinicLocationViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ClinicLocationViewHolder holder, final int position) {
        IHHAPI_ClinicLocation clinicLocation = clinicLocations.get(position);
        // The title string takes a one-based number and the name, so the location at position 0 is
        // labelled 1.
        holder.textViewName.setText(context.getResources().getString(R.string.lead_generartion_location_title, position + 1, clinicLocation.getName()));
        holder.textViewAddress.setText(clinicLocation.getAddress1() + " " + clinicLocation.getAddress2());
        holder.textViewZip.setText(clinicLocation.getCity() + ", " + clinicLocation.getState() + " " + clinicLocation.getZip());
        // Both branches set visibility, so a recycled card never keeps the distance of the
        // location it showed before; GONE takes the row out of the layout.
        if (clinicLocation.getDistanceFromCenterLocation() > 0) {
            holder.textViewDistance.setVisibility(View.VISIBLE);
            holder.textViewDistance.setText(context.getResources().getString(R.string.lead_generartion_location_distance, clinicLocation.getDistanceFromUserLocation()));
        } else {
            holder.textViewDistance.setVisibility(View.GONE);
        }
        // Without a thumbnail URL the image becomes INVISIBLE rather than GONE, so it keeps its
        // space in the card.
        if (clinicLocation.getThumbnailUrl() != null && !clinicLocation.getThumbnailUrl().isEmpty()) {
            holder.imageViewThumbnail.setVisibility(View.VISIBLE);
            // A new loader carrying the session's authorization headers is built on each bind; the
            // URL first goes through Common.getRedirectQueryParamUrl, and 0 is passed as the
            // placeholder argument.
            ImageLoader thumnailImageLoader = new ImageLoader(context, UserSessionManager.getSharedUserSessionManager().getAuthorizationHeaders());
            thumnailImageLoader.loadImage(Common.getRedirectQueryParamUrl(clinicLocation.getThumbnailUrl()), 0, holder.imageViewThumbnail, context);
        } else {
            holder.imageViewThumbnail.setVisibility(View.INVISIBLE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    // Reports the position captured at bind time; the listener is optional, and
                    // clicks do nothing when it is null.
                    itemClickListener.itemClicked(position);
                }
            }
        });

        // The button shows only for locations flagged as having more pages, and tapping it reports
        // no index.
        holder.buttonShowMore.setVisibility(clinicLocation.isMorePagesAvaiable() ? View.VISIBLE : View.GONE);
        holder.buttonShowMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemClickListener != null) {
                    itemClickListener.showMoreClicked();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return clinicLocations.size();
    }

    class ClinicLocationViewHolder extends RecyclerView.ViewHolder{
        public TextView textViewName;
        public TextView textViewAddress;
        public TextView textViewZip;
        public TextView textViewDistance;
        public ImageView imageViewThumbnail;
        public Button buttonShowMore;
        public ClinicLocationViewHolder(View itemView) {
            super(itemView);
            textViewName = (TextView) itemView.findViewById(R.id.lead_generation_text_clinic_name);
            textViewAddress = (TextView) itemView.findViewById(R.id.lead_generation_text_clinic_address);
            textViewZip = (TextView) itemView.findViewById(R.id.lead_generation_text_clinic_zip);
            textViewDistance = (TextView) itemView.findViewById(R.id.lead_generation_text_clinic_distance);
            imageViewThumbnail = (ImageView) itemView.findViewById(R.id.lead_generation_thumbnail);
            buttonShowMore = (Button) itemView.findViewById(R.id.lead_generation_button_show_more);
        }
    }

    /**
     * Implemented by the code that creates the adapter to receive card and show-more taps.
     */
    public interface ItemClickListener {
        public void itemClicked(int index);

        public void showMoreClicked();
    }
}
