/*
 * Lists search sites in a spinner, showing each site's name in both the closed spinner and its
 * dropdown, and maps a site key back to its list position.
 */
package hu.zallemex.ttorrent.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class SearchSiteAdapter extends ArrayAdapter<SearchSite>{

    private Context context;

    public SearchSiteAdapter(Context context) {
        // Resource 0 is passed because both view methods inflate their own layout.
        super(context, 0);
        this.context = context;
    }

    /**
     * Scans in order and returns the first site whose key equals the given one, or -1 when none
     * matches, including on an empty list or a null key.
     */
    public int getSitePosition(String key){
        for(int i=0; i<getCount(); i++){
            if(getItem(i).getKey().equals(key)){
                return i;
            }
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.support_simple_spinner_dropdown_item, parent, false);
        }

        final TextView textView = convertView.findViewById(android.R.id.text1);
        textView.setText(getItem(position).getName());
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.support_simple_spinner_dropdown_item, parent, false);
        }

        final TextView textView = convertView.findViewById(android.R.id.text1);
        textView.setText(getItem(position).getName());
        return textView;
    }
}
