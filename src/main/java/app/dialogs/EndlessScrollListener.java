/*
 * Drives paged loading for a RecyclerView. On each downward scroll, onScrolled checks whether the
 * last visible position plus a threshold of 4 passes the adapter's item count. If it does, it
 * calls the subclass's onLoadMore with the next page number and the current count.
 * previousTotalItemCount keeps the count at the last request, so another request goes out only
 * after the adapter has grown. reset clears both the page counter and that count.
 */
package app.dialogs;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    private boolean loading = true;
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    private int lastLoadingPosition = -1;
    private final RecyclerView.LayoutManager layoutManager;

    public abstract boolean onLoadMore(int page, int totalItemsCount);

    private int initialPosition() {
        return -1;
    }

    public EndlessScrollListener(LinearLayoutManager linearLayoutManager) {
        resetState();
        this.layoutManager = linearLayoutManager;
    }

    /**
     * Returns the largest entry, or 0 for an empty array, and is used for the per-span last
     * positions of a staggered grid.
     */
    private int maxValue(int[] positions) {
        int max = 0;
        for (int index = 0; index < positions.length; index++) {
            if (index == 0) {
                max = positions[index];
            } else if (positions[index] > max) {
                max = positions[index];
            }
        }
        return max;
    }

    private int getLastVisibleItemPosition() {
        RecyclerView.LayoutManager manager = this.layoutManager;
        if (manager instanceof StaggeredGridLayoutManager) {
            return maxValue(((StaggeredGridLayoutManager) manager).findLastVisibleItemPositions(null));
        }
        if (manager instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) manager).findLastVisibleItemPosition();
        }
        return 0;
    }

    private int getVisibleThreshold() {
        return 4;
    }

    private void resetState() {
        this.lastLoadingPosition = initialPosition();
    }

    private boolean isLastItemLoading(RecyclerView.Adapter adapter) {
        int itemCount = adapter.getItemCount();
        return itemCount > 0 && adapter.getItemViewType(itemCount - 1) == this.lastLoadingPosition;
    }

    private boolean isStateInitialized() {
        return this.lastLoadingPosition != -1;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
    }

    // Requests the next page once the last visible item comes within the threshold of the end.
    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // Upward scrolls and purely horizontal ones (dy of 0) never request more items.
        if (dy <= 0) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            return;
        }
        // Example: with 20 items and last visible position 17, 17 + 4 = 21 > 20, so the load check
        // runs. At position 16, 20 is not above 20, so it does not.
        if (getLastVisibleItemPosition() + getVisibleThreshold() > adapter.getItemCount()) {
            if (isStateInitialized()) {
                if (!isLastItemLoading(adapter)) {
                    int itemCount = adapter.getItemCount();
                    if (itemCount < this.previousTotalItemCount) {
                        this.currentPage = 0;
                    } else if (itemCount == this.previousTotalItemCount) {
                        this.currentPage = this.currentPage == 0 ? 0 : this.currentPage - 1;
                    }
                    this.loading = false;
                }
            } else if (adapter.getItemCount() > this.previousTotalItemCount) {
                this.loading = false;
            }
            if (!this.loading) {
                // The count is recorded before onLoadMore runs, so further scrolls at the same
                // count fail the growth check above.
                this.previousTotalItemCount = adapter.getItemCount();
                onLoadMore(++this.currentPage, this.previousTotalItemCount);
                this.loading = true;
            }
        }
    }

    /**
     * Zeroes the page and the recorded count, so the next qualifying scroll with at least one item
     * requests page 1 again.
     */
    public void reset() {
        this.currentPage = 0;
        this.previousTotalItemCount = 0;
        this.loading = true;
    }
}
