/*
 * Shows progress sections as a list, each a label over its own three-column grid of items. Each
 * bind builds a new MyProgressItemRecyclerViewAdapter and GridLayoutManager for the section's
 * items and passes down the one ItemClickDelegate, so item taps from every section reach the same
 * callback.
 */
package com.talsadex.patient.UI.Adapters;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talsadex.patient.Model.MyProgressSection;
import com.talsadex.patient.R;

import java.util.List;

public class MyProgressSectionRecyclerViewAdapter extends RecyclerView.Adapter<MyProgressSectionRecyclerViewAdapter.SectionViewHolder>{
    private MyProgressItemRecyclerViewAdapter.ItemClickDelegate itemClickDelegate;
    private Context context;
    /**
     * Kept by reference and read directly, so it must not be null.
     */
    private List<MyProgressSection> myProgressSections;

    public MyProgressSectionRecyclerViewAdapter(Context context, final List<MyProgressSection> myProgressSections, MyProgressItemRecyclerViewAdapter.ItemClickDelegate itemClickDelegate) {
        this.context = context;
        this.myProgressSections = myProgressSections;
        this.itemClickDelegate = itemClickDelegate;
    }

    @Override
    public SectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_progress_section_custom_row_layout, parent, false);
        return new SectionViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(SectionViewHolder holder, int position) {
        MyProgressSection myProgressSection = myProgressSections.get(position);
        holder.sectionLabel.setText(myProgressSection.getSectionLabel());
        // Turns off the inner grid's own nested scrolling, so scrolling is handled by the outer
        // list.
        holder.itemRecyclerView.setNestedScrollingEnabled(false);
        // The layout manager and adapter are rebuilt on every bind, so a recycled row never shows
        // the previous section's items; with 3 columns, 7 items fill rows of 3, 3 and 1.
        GridLayoutManager layoutManager = new GridLayoutManager(context, 3);
        holder.itemRecyclerView.setLayoutManager(layoutManager);
        MyProgressItemRecyclerViewAdapter adapter = new MyProgressItemRecyclerViewAdapter(context, myProgressSection.getItemArrayList(), itemClickDelegate);
        holder.itemRecyclerView.setAdapter(adapter);
    }

    @Override
    public int getItemCount() {
        return myProgressSections.size();
    }

    class SectionViewHolder extends RecyclerView.ViewHolder{
        private TextView sectionLabel;
        private RecyclerView itemRecyclerView;

        public SectionViewHolder(View itemView) {
            super(itemView);
            sectionLabel = (TextView) itemView.findViewById(R.id.section_label);
            itemRecyclerView = (RecyclerView) itemView.findViewById(R.id.item_recycler_view);
        }
    }
}
