package com.talsadex.custommessenger.customeview.SectionHeaderListView;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * A list with section headers: a ListView (public, for list settings such as stack-from-bottom)
 * fed by a SectionHeaderBaseAdapter. With the header frozen, the header of the section at the top
 * stays pinned over the list while its rows scroll under it, and the next header pushes it away.
 */
public class SectionHeaderListView extends FrameLayout implements AbsListView.OnScrollListener {

	public ListView mListView;

	private SectionHeaderBaseAdapter adapter;
	private boolean headerFreeze;
	private FrameLayout pinnedHeaderContainer;
	private int pinnedSection = -1;

	public SectionHeaderListView(Context context) {
		super(context);
		init(context);
	}

	public SectionHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SectionHeaderListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		mListView = new ListView(context);
		// Rows and headers draw their own separators.
		mListView.setDivider(null);
		mListView.setDividerHeight(0);
		addView(mListView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		pinnedHeaderContainer = new FrameLayout(context);
		pinnedHeaderContainer.setVisibility(View.GONE);
		addView(pinnedHeaderContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mListView.setOnScrollListener(this);
	}

	// A data change may alter the pinned section's header, so it is built again.
	private final DataSetObserver dataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			pinnedSection = -1;
			post(new Runnable() {
				@Override
				public void run() {
					updatePinnedHeader();
				}
			});
		}
	};

	public void setAdapter(SectionHeaderBaseAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(dataSetObserver);
		}
		this.adapter = adapter;
		mListView.setAdapter(adapter);
		if (adapter != null) {
			adapter.registerDataSetObserver(dataSetObserver);
		}
		pinnedSection = -1;
		updatePinnedHeader();
	}

	public void setHeaderFreeze(boolean headerFreeze) {
		this.headerFreeze = headerFreeze;
		pinnedSection = -1;
		updatePinnedHeader();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		updatePinnedHeader();
	}

	private void updatePinnedHeader() {
		int first = mListView.getFirstVisiblePosition();
		if (!headerFreeze || adapter == null || first >= adapter.getCount() || mListView.getChildCount() == 0) {
			pinnedHeaderContainer.setVisibility(View.GONE);
			return;
		}
		int section = adapter.getSectionAndRow(first)[0];
		if (section < 0) {
			pinnedHeaderContainer.setVisibility(View.GONE);
			return;
		}
		if (section != pinnedSection) {
			pinnedSection = section;
			pinnedHeaderContainer.removeAllViews();
			View header = adapter.getSectionHeaderView(section, null, pinnedHeaderContainer);
			int height = adapter.getHeaderHeightPixels(this);
			pinnedHeaderContainer.addView(header, new LayoutParams(LayoutParams.MATCH_PARENT,
					height > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		pinnedHeaderContainer.setVisibility(View.VISIBLE);

		// The next section's header pushes the pinned one up as it reaches it.
		float offset = 0;
		int pinnedHeight = pinnedHeaderContainer.getHeight();
		for (int i = 1; i < mListView.getChildCount(); i++) {
			if (adapter.isSectionHeader(first + i)) {
				int top = mListView.getChildAt(i).getTop();
				if (pinnedHeight > 0 && top < pinnedHeight) {
					offset = top - pinnedHeight;
				}
				break;
			}
		}
		pinnedHeaderContainer.setTranslationY(offset);
	}
}
