// Stand-in for RecyclerView of the support library's recyclerview-v7 (served only as an Android
// archive that needs a newer support library than the build's support-v4). A working minimum: a
// LinearLayout that shows one bound holder view per adapter item, in the layout manager's
// orientation and order, rebuilt when the adapter's data change; no scrolling or view reuse.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends LinearLayout {

    private Adapter adapter;
    private LayoutManager layoutManager;
    private final List<ViewHolder> holders = new ArrayList<ViewHolder>();

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The size here always follows the items shown, so there is nothing to fix.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        fill();
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            recycleAll();
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        fill();
    }

    @SuppressWarnings("unchecked")
    private void recycleAll() {
        for (ViewHolder holder : holders) {
            adapter.onViewRecycled(holder);
        }
        holders.clear();
        removeAllViews();
    }

    /**
     * Recycles the holders shown, then creates and binds one holder per item.
     */
    @SuppressWarnings("unchecked")
    private void fill() {
        recycleAll();
        if (adapter == null || layoutManager == null) {
            return;
        }
        boolean reverse = false;
        if (layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager linear = (LinearLayoutManager) layoutManager;
            setOrientation(linear.getOrientation() == LinearLayoutManager.HORIZONTAL ? HORIZONTAL : VERTICAL);
            reverse = linear.getReverseLayout();
        }
        for (int position = 0; position < adapter.getItemCount(); position++) {
            ViewHolder holder = adapter.onCreateViewHolder(this, 0);
            adapter.onBindViewHolder(holder, position);
            holders.add(holder);
            addView(holder.itemView, reverse ? 0 : getChildCount());
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {

        private RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        /**
         * Called when a holder's view leaves the list.
         */
        public void onViewRecycled(VH holder) {
        }

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.fill();
            }
        }
    }

    public abstract static class ViewHolder {

        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class LayoutManager {
    }
}
