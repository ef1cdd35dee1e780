package my.com.jallevo.pkopitiamv1;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Spinner adapter over a code-to-label map, in the map's order. Each item is a Map.Entry: the
 * key is the code written to the database, the value the label shown.
 */
public class LinkedHashMapAdapter<K, V> extends ArrayAdapter<Map.Entry<K, V>> {

    public LinkedHashMapAdapter(Context context, int resource, LinkedHashMap<K, V> data) {
        super(context, resource, new ArrayList<>(data.entrySet()));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return show_label(position, super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return show_label(position, super.getDropDownView(position, convertView, parent));
    }

    private View show_label(int position, View view) {
        ((TextView) view).setText(String.valueOf(getItem(position).getValue()));
        return view;
    }
}
