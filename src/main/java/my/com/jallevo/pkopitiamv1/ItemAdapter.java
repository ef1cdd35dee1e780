package my.com.jallevo.pkopitiamv1;

import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;
import java.util.Map;

/**
 * The rows of a DragListView. Each item pairs a unique id with a code; a row shows the code in
 * "text" and its label from column_name in "text_name". Dragging a row by its grab handle
 * reorders the very list given here, which the screen then saves in that order.
 */
public class ItemAdapter extends DragItemAdapter<Pair<Long, String>, ItemAdapter.ViewHolder> {

    private int mLayoutId;
    private int mGrabHandleId;
    private boolean mDragOnLongPress;
    Map<String, String> column_name;

    public ItemAdapter(ArrayList<Pair<Long, String>> list, int layoutId, int grabHandleId, boolean dragOnLongPress, Map<String, String> column_name) {
        mLayoutId = layoutId;
        mGrabHandleId = grabHandleId;
        mDragOnLongPress = dragOnLongPress;
        this.column_name = column_name;
        setItemList(list);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        String code = mItemList.get(position).second;
        holder.text.setText(code);
        // grid_item has no label view
        if (holder.text_name != null) {
            holder.text_name.setText(column_name.get(code));
        }
    }

    @Override
    public long getUniqueItemId(int position) {
        return mItemList.get(position).first;
    }

    class ViewHolder extends DragItemAdapter.ViewHolder {
        TextView text;
        TextView text_name;

        ViewHolder(View itemView) {
            super(itemView, mGrabHandleId, mDragOnLongPress);
            text = (TextView) itemView.findViewById(R.id.text);
            text_name = (TextView) itemView.findViewById(R.id.text_name);
        }
    }
}
