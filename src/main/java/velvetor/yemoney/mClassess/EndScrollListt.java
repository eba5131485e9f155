package velvetor.yemoney.mClassess;

import android.widget.AbsListView;

/**
 * The chat list's end-of-rows listener: the chat is kept scrolled to its newest (last) row, so it
 * asks for newer messages only when the user scrolls to that row, not when rows are added or
 * laid out there (a message being sent is added there and would otherwise be fetched again).
 */
public abstract class EndScrollListt extends EndScrollList {
    private boolean scrolling = false;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (scrolling) {
            super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        scrolling = scrollState != SCROLL_STATE_IDLE;
    }
}
