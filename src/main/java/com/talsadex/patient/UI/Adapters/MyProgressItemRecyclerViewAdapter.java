/*
 * Shows one section's progress items as grid cells, each with a label and, for image items, a
 * thumbnail loaded over the network. MyProgressSectionRecyclerViewAdapter creates one of these
 * adapters per section, and onBindViewHolder picks each cell's look from the item's media type. A
 * tap on a cell's image passes the whole item to the ItemClickDelegate.
 */
package com.talsadex.patient.UI.Adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsadex.patient.Manager.UserSessionManager;
import com.talsadex.patient.Model.MyProgressItem;
import com.talsadex.patient.R;
import com.talsadex.patient.Utility.NetworkImageLoader.ImageLoader;

import java.util.ArrayList;

public class MyProgressItemRecyclerViewAdapter extends RecyclerView.Adapter<MyProgressItemRecyclerViewAdapter.ItemViewHolder>{
    /**
     * Called without a null check in the image click listener, so it must not be null.
     */
    private ItemClickDelegate itemClickDelegate;
    private Context context;
    private ArrayList<MyProgressItem> myProgressItems;

    public MyProgressItemRecyclerViewAdapter(Context context, ArrayList<MyProgressItem> myProgressItems, ItemClickDelegate itemClickDelegate){
        this.context = context;
        this.myProgressItems = myProgressItems;
        this.itemClickDelegate = itemClickDelegate;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_progress_item_custom_row_layout, parent, false);
        return new ItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // Final so the click listener below can capture the item bound at this position.
        final MyProgressItem myProgressItem = myProgressItems.get(position);
        holder.itemLabel.setText(myProgressItem.getItemLabel());
        // The image is loaded only for image items with a URL; any other item clears the image a
        // recycled cell may hold, and shows the video icon only for a video.
        if (myProgressItem.getMediaType() != null && myProgressItem.getMediaType().equals(MyProgressItem.MediaType.IMAGE) && myProgressItem.getMediaURL() != null) {
            holder.itemIconVideo.setVisibility(View.GONE);
            // A loader carrying the session's authorization headers is built on each bind; the
            // media URL is passed as is, with 0 as the placeholder argument.
            ImageLoader thumnailImageLoader = new ImageLoader(context, UserSessionManager.getSharedUserSessionManager().getAuthorizationHeaders());
            thumnailImageLoader.loadImage(myProgressItem.getMediaURL(), 0, holder.itemImage, context);
        } else if (myProgressItem.getMediaType() != null && myProgressItem.getMediaType().equals(MyProgressItem.MediaType.VIDEO) && myProgressItem.getMediaURL() != null) {
            // Video items show the video icon but no thumbnail is loaded.
            holder.itemIconVideo.setVisibility(View.VISIBLE);
            holder.itemImage.setImageDrawable(null);
        } else {
            holder.itemIconVideo.setVisibility(View.GONE);
            holder.itemImage.setImageDrawable(null);
        }
        // Set again on each bind, replacing the listener a recycled cell held, so a tap reports
        // the item the cell now shows.
        holder.itemImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClickDelegate.onItemClicked(myProgressItem);
            }
        });
    }

    @Override
    public int getItemCount() {
        return myProgressItems.size();
    }

    class ItemViewHolder extends RecyclerView.ViewHolder{
        private TextView itemLabel;
        private ImageView itemImage;
        private ImageView itemIconVideo;

        public ItemViewHolder(View itemView) {
            super(itemView);
            itemLabel = (TextView) itemView.findViewById(R.id.item_label);
            itemImage = (ImageView) itemView.findViewById(R.id.item_image);
            itemIconVideo = (ImageView) itemView.findViewById(R.id.item_icon_video);
        }
    }

    /**
     * Also handed through MyProgressSectionRecyclerViewAdapter to each section's inner adapter.
     */
    public interface ItemClickDelegate {
        public void onItemClicked(MyProgressItem item);
    }
}
