/*
 * Filters the adapter's servers by a case-insensitive substring of the city or the country.
 * performFiltering always scans the adapter's full list, so both narrowing and widening queries
 * work. publishResults then swaps the matches into the adapter's displayed list and refreshes it.
 * An empty query matches every server, because contains("") is true.
 */
package com.meldelin.adapters;

import android.util.Log;
import android.widget.Filter;

import com.meldelin.models.VPNServer;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

public class ServerFilter extends Filter {

    private static final String TAG = "ServerFilter";
    private VPNServerListAdapter adapter;

    ServerFilter(VPNServerListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    protected FilterResults performFiltering(CharSequence query) {
        Crashlytics.log(Log.DEBUG, TAG, "performFiltering: Filtering Server list with '" + query.toString() + "'");
        FilterResults filterResults = new FilterResults();
        List<VPNServer> tempList = new ArrayList<>();
        // The query and both fields are lowercased, so "par" matches the city "Paris" and "FR"
        // matches the country "France".
        String textFilter = query.toString().toLowerCase();

        // search
        for (VPNServer server : adapter.getFullServerList()) {
            if (server.getCity().toLowerCase().contains(textFilter) || server.getCountry().toLowerCase().contains(textFilter)) {
                tempList.add(server);
            }
        }

        filterResults.values = tempList;
        filterResults.count = tempList.size();
        return filterResults;
    }

    @Override
    protected void publishResults(CharSequence query, FilterResults filterResults) {
        // performFiltering always stores an ArrayList, so this check only skips null values.
        if (filterResults.values instanceof ArrayList) {
            adapter.updateServerList((List<VPNServer>) filterResults.values);
            adapter.notifyDataSetChanged();
        }
    }
}
