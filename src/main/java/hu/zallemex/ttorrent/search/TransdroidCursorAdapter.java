/*
 * Shows search-result rows in a list: newView inflates a row layout and caches its text views in a
 * ViewHolder tag, and bindView fills them from the cursor's current row through
 * TransdroidCursorWrapper.
 */
package hu.zallemex.ttorrent.search;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

public class TransdroidCursorAdapter extends CursorAdapter {

    public TransdroidCursorAdapter(Context context, Cursor c) {
        super(context, c);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The tag is only set in newView, so every view reaching here was created by this adapter.
        final ViewHolder holder = (ViewHolder)view.getTag();
        final TransdroidCursorWrapper wrapper = new TransdroidCursorWrapper(cursor);

        holder.name.setText(wrapper.getName());
        // Sizes are parsed from text and then reformatted, so "700 MB" shows as "Size: 700.0 MB".
        holder.size.setText("Size: " + FormatUtil.formatBytes(wrapper.getSize()));
        holder.peers.setText("Seeders: " + wrapper.getSeeders() + "   Leechers: " + wrapper.getLeechers());
        holder.date.setText("Added: " + wrapper.getAdded());
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        View view = LayoutInflater.from(context).inflate(R.layout.search_list_item, viewGroup, false);
        ViewHolder viewHolder = new ViewHolder(view);
        view.setTag(viewHolder);
        bindView(view, context, cursor);
        return view;
    }

    /**
     * Caches the four lookups once per row view, so rebinding a recycled view skips findViewById.
     */
    static class ViewHolder {
        TextView name;
        TextView size;
        TextView peers;
        TextView date;

        public ViewHolder(View view){
            name = view.findViewById(R.id.search_list_item_name);
            size = view.findViewById(R.id.search_list_item_size);
            peers = view.findViewById(R.id.search_list_item_peers);
            date = view.findViewById(R.id.search_list_item_date);
        }

    }
}
