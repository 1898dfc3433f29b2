package com.quamera.vcc.utils;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * Endless scroll listener for {@link RecyclerView}
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {
	// The minimum amount of items to have below your current scroll position
	// before loading more.
	private int visibleThreshold = 2;
	// The current offset index of data you have loaded
	private int currentPage = 0;
	// The total number of items in the dataset after the last load
	private int previousTotalItemCount = 0;
	// True if we are still waiting for the last set of data to load.
	private boolean loading = true;
	// Sets the starting page index
	private int startingPageIndex = 0;

	RecyclerView.LayoutManager mLayoutManager;

	/**
	 * The threshold scales with the span count. For example, 3 spans give a threshold of 6 items.
	 */
	public EndlessRecyclerViewScrollListener(GridLayoutManager layoutManager) { 
		this.mLayoutManager = layoutManager;
		visibleThreshold = 2 * layoutManager.getSpanCount(); 
	} 

	public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager) { 
		this.mLayoutManager = layoutManager; 
	}

	public EndlessRecyclerViewScrollListener(StaggeredGridLayoutManager layoutManager) {
		this.mLayoutManager = layoutManager;
		visibleThreshold = 2 * layoutManager.getSpanCount();
	} 


	/**
	 * Returns the largest position across the spans. An empty array gives 0.
	 */
	public int getLastVisibleItem(int[] lastVisibleItemPositions) {
		int maxSize = 0;
		for (int i = 0; i < lastVisibleItemPositions.length; i++) {
			if (i == 0) {
				maxSize = lastVisibleItemPositions[i];
			} 
			else if (lastVisibleItemPositions[i] > maxSize) {
				maxSize = lastVisibleItemPositions[i];  
			}
		}
		return maxSize;
	}

	@Override
	public void onScrolled(RecyclerView view, int dx, int dy) {
		int lastVisibleItemPosition = 0;
		int totalItemCount = mLayoutManager.getItemCount();

		// GridLayoutManager extends LinearLayoutManager, so grids are handled by the
		// LinearLayoutManager branch.
		if (mLayoutManager instanceof StaggeredGridLayoutManager) { 
			int[] lastVisibleItemPositions = ((StaggeredGridLayoutManager) mLayoutManager).findLastVisibleItemPositions(null);
			lastVisibleItemPosition = getLastVisibleItem(lastVisibleItemPositions); 
		} 
		else if (mLayoutManager instanceof LinearLayoutManager) { 
			lastVisibleItemPosition = ((LinearLayoutManager) mLayoutManager).findLastVisibleItemPosition(); 
		} 
		else if (mLayoutManager instanceof GridLayoutManager) { 
			lastVisibleItemPosition = ((GridLayoutManager) mLayoutManager).findLastVisibleItemPosition(); 
		}

		// A shrinking count means the data was reset, so paging restarts. An empty list re-arms
		// loading, so the next growth counts as the first load completing.
		if (totalItemCount < previousTotalItemCount) {
			this.currentPage = this.startingPageIndex;
			this.previousTotalItemCount = totalItemCount;
			if (totalItemCount == 0) { this.loading = true; }
		}

		// loading starts true and clears only when the item count grows. Nothing triggers until
		// items first appear.
		if (loading && (totalItemCount > previousTotalItemCount)) {
			loading = false;
			previousTotalItemCount = totalItemCount;
		}

		// Example: total 20 and threshold 2 triggers once the last visible position is 19 (19 + 2
		// > 20). currentPage is incremented first, so with start index 0 the first call receives
		// page 1.
		if (!loading && (lastVisibleItemPosition
				+ visibleThreshold) > totalItemCount) {
			currentPage++;
			onLoadMore(currentPage, totalItemCount);
			loading = true;
		}
	}

	/**
	 * Invoked at most once per count increase. Another call waits until the item count grows.
	 */
	public abstract void onLoadMore(int page, int totalItemsCount);
}
