package com.meldelin.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldelin.R;
import com.meldelin.helper.LocaleHelper;
import com.meldelin.models.VPNServer;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

/**
 * This class takes a list of servers and displays them on a ListView.
 */
public class VPNServerListAdapter extends BaseAdapter {

    private static final String TAG = "VPNServerListAdapter";

    private Context context;
    /**
     * fullServerList always holds the full constructor list and is what the filter searches.
     * serverList is what is displayed and gets replaced by filter results.
     */
    private List<VPNServer> fullServerList;
    private List<VPNServer> serverList;
    private ServerFilter filter;

    private LayoutInflater inflater;

    public VPNServerListAdapter(Context context, List<VPNServer> vpnServers) {
        this.context = context;
        // Both lists are copies, so later changes to the caller's list do not show here.
        this.serverList = new ArrayList<>(vpnServers);
        this.fullServerList = new ArrayList<>(vpnServers);

        /**
         * Since the app is going to just show a simple view we are going to instantiate it with the inflater.
         */
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        filter = new ServerFilter(this);
    }

    @Override
    public int getCount() {
        return serverList.size();
    }

    @Override
    public VPNServer getItem(int position) {
        return serverList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position in the current, possibly filtered, list, so the same server can
        // have different ids across filters.
        return position;
    }

    /**
     * This method is fired when the listview invokes getView() on View Change.
     * @param position index of list item
     * @param convertView layout
     * @param parent ViewGroup
     * @return modified view
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        /**
         * If the view is null (meaning its the first time it gets called) we inflate a layout for it
         * and keep its child view references in a viewHolder.
         */
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.server_list_item, parent, false);
            viewHolder = new ViewHolder();

            /**
             * We fetch the layout view item references
             */
            viewHolder.lblName = (TextView) convertView.findViewById(R.id.lblName);
            viewHolder.lblCountry = (TextView) convertView.findViewById(R.id.lblCountry);
            viewHolder.imgFlag = (ImageView) convertView.findViewById(R.id.imageFlag);

            /**
             * Now we store holder in convertView
             */
            convertView.setTag(viewHolder);
        } else {
            /**
             * Otherwise we fetch the holder from the convertView.
             */
            viewHolder = (ViewHolder) convertView.getTag();
        }

        /**
         * Fetch Model
         */
        VPNServer server = getItem(position);

        /**
         * Fetch data from model into layout reference
         */
        String city = server.getCity();
        String country = server.getCountry();
        String countryCode = LocaleHelper.getCountryCode(country);

        if(countryCode != null && !countryCode.isEmpty()){
            // Flags are drawables named by the lower-cased country code, so "DE" looks up drawable
            // "de". getIdentifier returns 0 when no such drawable exists.
            int res_id = context.getResources().getIdentifier(countryCode.toLowerCase(), "drawable", context.getPackageName());
            viewHolder.imgFlag.setImageResource(res_id);
        } else {
            Crashlytics.log(Log.ERROR, TAG, "getView: Could not get country code for country " + country + "\nUsing fallback image.");
            // Without a country code, the server's own bitmap is used instead of a bundled flag.
            viewHolder.imgFlag.setImageBitmap(server.getCountryImage());
        }

        /**
         * Fill references with data from model
         */
        viewHolder.lblName.setText(city);
        viewHolder.lblCountry.setText(country);

        return convertView;
    }

    public void updateServerList(List<VPNServer> vpnServers){
        // Stores the given list itself, not a copy. The caller must call notifyDataSetChanged, as
        // the filter does.
        this.serverList = vpnServers;
    }

    public List<VPNServer> getFullServerList(){
        // Returns the unfiltered copy, so filtering never narrows from previous results.
        return fullServerList;
    }

    public ServerFilter getFilter() {
        return filter;
    }

    static class ViewHolder {
        TextView lblName, lblCountry;
        ImageView imgFlag;
    }
}
