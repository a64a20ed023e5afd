/*
 * ArrayAdapter of ServerInfo that draws each row from the caller's layout; that layout must
 * contain the views country_flag and country_name.
 */
package ru.pelvivio.clicktovpn.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ru.pelvivio.clicktovpn.App;
import ru.pelvivio.clicktovpn.R;

/**
 * The server list: each row shows the server's flag (mipmap flag_<code>) and country name (string
 * country_<code>).
 */
public class CountryListViewAdapter extends ArrayAdapter<ServerInfo> {
    private final int rowLayout;

    public CountryListViewAdapter(Context context, int rowLayout) {
        super(context, rowLayout);
        this.rowLayout = rowLayout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when the list offers one. A new row is inflated without
        // attaching it to the parent, because the list attaches rows itself.
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);
        ServerInfo server = getItem(position);
        ImageView flag = (ImageView) row.findViewById(R.id.country_flag);
        // Resources are found by name: the code "nl" gives mipmap flag_nl and string country_nl.
        flag.setImageResource(App.getMipmapId(getContext(), "flag_" + server.countryCode));
        TextView name = (TextView) row.findViewById(R.id.country_name);
        name.setText(App.getStringId(getContext(), "country_" + server.countryCode));
        return row;
    }
}
