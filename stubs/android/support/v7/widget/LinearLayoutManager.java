// Small stand-in for the support library class LinearLayoutManager, written for this app,
// handing on to the framework ListView under the stand-in RecyclerView.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        recyclerView.setSelection(position);
    }

    public int findFirstCompletelyVisibleItemPosition() {
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            // Top edge only; the library also checks bottom.
            if (child.getTop() >= recyclerView.getPaddingTop()) {
                return recyclerView.getFirstVisiblePosition() + i;
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
