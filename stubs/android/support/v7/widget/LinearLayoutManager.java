// Stand-in for LinearLayoutManager of the support library's recyclerview-v7 (served only as an
// Android archive that needs a newer support library than the build's support-v4): holds the
// orientation and order in which the RecyclerView stand-in lays out its items.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private int orientation = VERTICAL;
    private boolean reverseLayout;

    public LinearLayoutManager(Context context) {
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    int getOrientation() {
        return orientation;
    }

    /**
     * With reverse layout the first item is laid out at the far end.
     */
    public void setReverseLayout(boolean reverseLayout) {
        this.reverseLayout = reverseLayout;
    }

    boolean getReverseLayout() {
        return reverseLayout;
    }
}
