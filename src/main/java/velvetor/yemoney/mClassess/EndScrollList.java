package velvetor.yemoney.mClassess;

import android.widget.AbsListView;
import android.widget.Adapter;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Calls onLoadMore once each time the last row comes into view. It is not called again for the
 * same rows: the row count it fired at is kept per adapter, so a fresh listener installed on the
 * same adapter (as the lists do after every page) waits until more rows have been added.
 */
public abstract class EndScrollList implements AbsListView.OnScrollListener {
    private static final Map<Adapter, Integer> firedAt = new WeakHashMap<Adapter, Integer>();
    private int currentPage = 0;

    public abstract void onLoadMore(int page, int totalItemsCount);

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        Adapter adapter = view.getAdapter();
        if (adapter == null || visibleItemCount <= 0 || totalItemCount <= 0
                || firstVisibleItem + visibleItemCount < totalItemCount) {
            return;
        }
        Integer last = firedAt.get(adapter);
        if (last != null && last >= totalItemCount) {
            // rows were removed: wait for rows to be added past the count left
            firedAt.put(adapter, totalItemCount);
            return;
        }
        firedAt.put(adapter, totalItemCount);
        currentPage++;
        onLoadMore(currentPage, totalItemCount);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
