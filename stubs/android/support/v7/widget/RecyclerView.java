// Stand-in for the support library's recycler view: a FrameLayout holding a ListView whose rows the adapter creates and binds.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.HashMap;

public class RecyclerView extends FrameLayout {

    private final ListView list;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        list = new ListView(context);
        list.setDivider(null);
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The manager is ignored and rows are always one vertical ListView, unlike the library, which
     * lays rows out through it.
     */
    public void setLayoutManager(LayoutManager layoutManager) {
    }

    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setAdapter(Adapter adapter) {
        list.setAdapter(adapter.bridge);
    }

    /** Scrolls to the row at position, or to the last row when position is past it. */
    public void scrollToPosition(int position) {
        list.setSelection(Math.max(0, Math.min(position, list.getCount() - 1)));
    }

    public abstract static class Adapter<VH extends ViewHolder> {

        /** The adapter's view types, numbered in the order they are first seen. */
        private final HashMap<Integer, Integer> types = new HashMap<>();

        /** What the ListView sees. A row view keeps its holder in its tag. */
        final BaseAdapter bridge = new BaseAdapter() {
            @Override
            public int getCount() {
                return getItemCount();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public int getViewTypeCount() {
                // Fixed at 16 kinds of row, while the library sets no such count.
                return 16;
            }

            @Override
            public int getItemViewType(int position) {
                int type = Adapter.this.getItemViewType(position);
                if (!types.containsKey(type)) {
                    types.put(type, types.size());
                }
                return types.get(type);
            }

            @Override
            @SuppressWarnings("unchecked")
            public View getView(int position, View convertView, ViewGroup parent) {
                VH holder = (convertView == null) ? onCreateViewHolder(parent, Adapter.this.getItemViewType(position)) : (VH) convertView.getTag();
                holder.itemView.setTag(holder);
                onBindViewHolder(holder, position);
                return holder.itemView;
            }
        };

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public final void notifyDataSetChanged() {
            bridge.notifyDataSetChanged();
        }

        /**
         * This and notifyItemChanged rebind every row, unlike the library, which updates only the
         * inserted or changed one.
         */
        public final void notifyItemInserted(int position) {
            bridge.notifyDataSetChanged();
        }

        public final void notifyItemChanged(int position) {
            bridge.notifyDataSetChanged();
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
