package com.talsadex.custommessenger.customeview.SectionHeaderListView;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

/**
 * Adapter for a SectionHeaderListView. Subclasses describe sections and rows; this class flattens
 * them into one list: each section's header item followed by its rows.
 * Header items are never recycled (their views come fresh from getSectionHeaderView, which may
 * change its layout with the data). Row view types are handed to the list clamped to
 * 0..getRowViewTypeCount(), so a subclass may number its types from 0 or from 1.
 */
public abstract class SectionHeaderBaseAdapter extends BaseAdapter {

	public abstract int numberOfSections();

	public abstract int numberOfRowsInSection(int section);

	/**
	 * Height of a section header in dp; 0 or less keeps the header view's own height.
	 */
	public abstract int getHeightForHeaderView();

	public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

	public abstract View getRowView(int section, int row, View convertView, ViewGroup parent);

	public abstract int getRowViewType(int section, int row);

	public abstract int getRowViewTypeCount();

	public abstract Object getRowItem(int section, int row);

	@Override
	public int getCount() {
		int count = 0;
		int sections = numberOfSections();
		for (int section = 0; section < sections; section++) {
			count += 1 + numberOfRowsInSection(section);
		}
		return count;
	}

	/**
	 * Returns {section, row} for a list position; row is -1 for a section header.
	 */
	public int[] getSectionAndRow(int position) {
		int sections = numberOfSections();
		int first = 0;
		for (int section = 0; section < sections; section++) {
			int rows = numberOfRowsInSection(section);
			if (position < first + 1 + rows) {
				return new int[]{section, position - first - 1};
			}
			first += 1 + rows;
		}
		return new int[]{-1, -1};
	}

	public boolean isSectionHeader(int position) {
		return getSectionAndRow(position)[1] < 0;
	}

	@Override
	public Object getItem(int position) {
		int[] sectionAndRow = getSectionAndRow(position);
		return sectionAndRow[1] < 0 ? null : getRowItem(sectionAndRow[0], sectionAndRow[1]);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return getRowViewTypeCount() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		int[] sectionAndRow = getSectionAndRow(position);
		if (sectionAndRow[1] < 0) {
			return AdapterView.ITEM_VIEW_TYPE_IGNORE;
		}
		int type = getRowViewType(sectionAndRow[0], sectionAndRow[1]);
		return Math.max(0, Math.min(type, getRowViewTypeCount()));
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return !isSectionHeader(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int[] sectionAndRow = getSectionAndRow(position);
		if (sectionAndRow[1] >= 0) {
			return getRowView(sectionAndRow[0], sectionAndRow[1], convertView, parent);
		}
		View header = getSectionHeaderView(sectionAndRow[0], convertView, parent);
		int height = getHeaderHeightPixels(parent);
		if (header != null && height > 0) {
			header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
		}
		return header;
	}

	/**
	 * getHeightForHeaderView in pixels, or 0 when the header keeps its own height.
	 */
	int getHeaderHeightPixels(View view) {
		int heightDp = getHeightForHeaderView();
		return heightDp > 0 ? (int) (heightDp * view.getResources().getDisplayMetrics().density + 0.5f) : 0;
	}
}
