package com.meldelin.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.meldelin.R;
import com.meldelin.activities.ConnectActivity;
import com.meldelin.activities.VendingActivity;
import com.meldelin.adapters.VPNServerListAdapter;
import com.meldelin.application.ApplicationManager;
import com.meldelin.helper.DialogHelper;
import com.meldelin.helper.VPNHelper;
import com.meldelin.listeners.OnServerSelectedListener;
import com.meldelin.listeners.ServerCollectionUpdateListener;
import com.meldelin.models.ServerCollection;
import com.meldelin.models.ServerType;
import com.meldelin.models.VPNServer;
import com.crashlytics.android.Crashlytics;

import de.blinkt.openvpn.core.VpnStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * This class represents a single list of servers. Each server category gets it's own list
 * List loads on create view
 */
public class ServerTypeFragment extends Fragment {
    private static final String TAG = "ServerTypeFragment";
    private TextView lblMessage;
    /**
     * Represents the object pointing to the category of the list and list contents
     */
    private ServerCollection serverCollection;
    private ListView list;
    private VPNServerListAdapter adapter;
    private Button btnUpgrade;
    private AppCompatActivity parentActivity;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Refreshes GUI list when user has pulled down and new server list is available
     */
    ServerCollectionUpdateListener serverCollectionUpdateListener = new ServerCollectionUpdateListener() {
        @Override
        public void onCollectionUpdate(boolean success, Map<ServerType, ServerCollection> updatedCollections) {
            refreshList(success, updatedCollections);
        }
    };
    /**
     * Action to perform when user wants to connect to the selected server
     */
    private OnServerSelectedListener serverSelectedListener = new OnServerSelectedListener() {
        @Override
        public void selectedServer(final VPNServer server) {
            // Premium lists are still shown to free users, but tapping a server opens the
            // subscription screen instead of connecting.
            if (serverCollection.getCategory() == ServerType.Premium && !ApplicationManager.getInstance().getDefaultSettings().getUserData().isPremium()) {
                Crashlytics.log(Log.DEBUG, TAG, "User selected a premium server, but is a free user. Showing subscription packages.");
                startActivity(new Intent(parentActivity, VendingActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else {
                //is this the first time we are using the app w/ a connection screen?
                VPNHelper helper = ApplicationManager.getInstance().getVPNHelper();
                // Tutorial mode is read from the hosting activity's intent. The action is
                // null-checked because launcher intents can carry none. The mode is passed on by
                // giving the new intent the same action.
                boolean tutorial = parentActivity.getIntent().getAction() != null && parentActivity.getIntent().getAction().equals(Intent.ACTION_SYSTEM_TUTORIAL);

                Crashlytics.log(Log.DEBUG, TAG, "selectedServer: " + (tutorial ? "[Tutorial]" : "") +" Launching Connect Activity with Server #" + server.getServerId() + " as selected server.");
                Crashlytics.log(Log.DEBUG, TAG, "selectedServer: Building Connect Activity intent");
                Intent intent = new Intent(parentActivity, ConnectActivity.class);

                if (tutorial)
                    intent.setAction(Intent.ACTION_SYSTEM_TUTORIAL);

                //id of the server to use server in ConnectActivity
                intent.putExtra("SELECTED_SERVER", server.getServerId());
                // The category travels as the enum constant's name, so renaming a ServerType
                // constant changes the value ConnectActivity receives.
                intent.putExtra("SELECTED_SERVER_TYPE", serverCollection.getCategory().name());

                // CLEAR_TASK only takes effect together with NEW_TASK. Together they leave
                // ConnectActivity as the only activity in a fresh task.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                Crashlytics.log(Log.DEBUG, TAG, "selectedServer: Checking if active VPN connection exists");
                // Any status other than LEVEL_NOTCONNECTED counts as an active connection,
                // including states still in progress. The user is asked before that connection is
                // replaced.
                if (helper.getLastConnectionStatus() != VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED) {
                    VPNServer activeServer = helper.getActiveServer();
                    Crashlytics.log(Log.DEBUG, TAG, "selectedServer: Active server found: " + activeServer.getDisplayName(getContext()));

                    // Without an attached context no dialog is built, and the tap does nothing.
                    if (getContext() != null)
                        DialogHelper.buildChoiceDialog(getContext(), getString(R.string.switch_vpn_connection),
                                getString(R.string.vpn_connect_to_new_server, activeServer.getDisplayName(getContext()), server.getDisplayName(getContext())),
                                getString(R.string.yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // SWITCH_SERVER is set only on the confirm path. This
                                        // tells ConnectActivity that an existing connection is
                                        // being replaced rather than a first connection started.
                                        intent.putExtra("SWITCH_SERVER", true);
                                        Crashlytics.log(Log.DEBUG, TAG, "onClick: Replacing current connection via SWITCHSERVEr extra in Intent");
                                        startActivity(intent);
                                        // Both launch paths finish the list screen right after
                                        // starting ConnectActivity.
                                        parentActivity.finish();
                                    }
                                }, getString(R.string.no), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                }).show();
                } else {
                    Crashlytics.log(Log.DEBUG, TAG, "selectedServer: No active VPN connection, launching intent w/o switch");
                    startActivity(intent);
                    parentActivity.finish();
                }
            }
        }
    };

    public void setParentActivity(AppCompatActivity activity) {
        parentActivity = activity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * On create view, inflate layout, update list, and set onClick listeners...etc
     *
     * @param inflater           layout inflater
     * @param container          parent container
     * @param savedInstanceState saving instance state
     * @return list view
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Crashlytics.log(Log.DEBUG, TAG, "onCreateView: Creating Server List fragment view");

        View view = inflater.inflate(R.layout.fragment_servers, container, false);

        lblMessage = (TextView) view.findViewById(R.id.lblNoServersMessage);
        list = (ListView) view.findViewById(R.id.listViewServers);
        btnUpgrade = (Button) view.findViewById(R.id.btnUpgrade);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.server_swipe_refresh_layout);

        // The adapter starts empty. updateServersToGui replaces it with one built on each new
        // list, so that the search filter searches those servers.
        adapter = new VPNServerListAdapter(parentActivity, new ArrayList<>());
        list.setAdapter(adapter);

        btnUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(parentActivity, VendingActivity.class));
            }
        });

        // Precondition: setServerCollection must have been called before the view is created,
        // since serverCollection is used here without a null check.
        List<VPNServer> serverList = serverCollection.getVpnServers();
        sortList(serverList);
        updateServersToGui(serverList);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VPNServer server = adapter.getItem(position);
                Crashlytics.log(Log.DEBUG, TAG, "onItemSelected: Server [" + serverCollection.getCategory().name() + "] #" + server.getServerId() + " selected");
                serverSelectedListener.selectedServer(server);
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Crashlytics.log(Log.DEBUG, TAG, "canChildScrollUp: Updating server lists from ApplicationManager cache");
                // When offline, no update task starts and no update callback will follow, so the
                // spinner is stopped here. When online, refreshList stops it when the update
                // arrives.
                if (ApplicationManager.getInstance().getConnectionManager().isOnline())
                    ApplicationManager.getInstance().startServerListUpdaterTask();
                else {
                    Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
                    Toast.makeText(ApplicationManager.getInstance(), getString(R.string.offline_notification), Toast.LENGTH_SHORT).show();
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        // The listener is registered on every view creation and removed only in onDestroy.
        ApplicationManager.getInstance().registerServerCollectionUpdateListener(serverCollectionUpdateListener);
        return view;
    }

    /**
     * Fills the list or shows the empty state. A null list and an empty list are treated alike.
     * The upgrade button appears only for a non-premium user whose collection carries a message,
     * and that message replaces the generic no-servers text.
     */
    private void updateServersToGui(List<VPNServer> serverList) {
        if (serverList != null && !serverList.isEmpty()) {
            Crashlytics.log(Log.DEBUG, TAG, "onCreateView: Loading servers into ServerTypeFragment");
            list.setVisibility(View.VISIBLE);
            lblMessage.setVisibility(View.GONE);
            btnUpgrade.setVisibility(View.GONE);

            adapter = new VPNServerListAdapter(parentActivity, serverList);
            list.setAdapter(adapter);
            // A new list is filtered by the query already in the search box.
            adapter.getFilter().filter(((SearchView) parentActivity.findViewById(R.id.search_view)).getQuery());
        } else {
            list.setVisibility(View.GONE);
            lblMessage.setVisibility(View.VISIBLE);

            // An empty message always falls back to the generic text without the upgrade button.
            // This is what the placeholder collection from setServerCollection produces.
            if (ApplicationManager.getInstance().getDefaultSettings().getUserData().isPremium() || serverCollection.getMessage().isEmpty()) {
                btnUpgrade.setVisibility(View.GONE);
                lblMessage.setText(getString(R.string.no_servers_currently_available));
            } else {
                lblMessage.setText(serverCollection.getMessage());
                btnUpgrade.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * refreshes GUI list
     *
     * @param success           whether or not update was success
     * @param updatedCollection updated collection list
     */
    private void refreshList(boolean success, final Map<ServerType, ServerCollection> updatedCollection) {
        // A failed update leaves the current list untouched and only stops the spinner.
        if (!success) {
            parentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
            return;
        }

        // Views are only touched on the UI thread, whichever thread delivers the update.
        parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Crashlytics.log(Log.DEBUG, TAG, "Refreshing server lists");

                // Each fragment takes only the collection for its own category. If the map lacks
                // that category, the old collection stays and only the spinner is stopped.
                ServerCollection temp = updatedCollection.get(serverCollection.getCategory());
                if (temp == null) {
                    Crashlytics.log(Log.DEBUG, TAG, "Received ServerCollection is null");
                    swipeRefreshLayout.setRefreshing(false);
                    return;
                }

                serverCollection = temp;
                List<VPNServer> sList = serverCollection.getVpnServers();
                sortList(sList);
                updateServersToGui(sList);
                swipeRefreshLayout.setRefreshing(false);
                Crashlytics.log(Log.DEBUG, TAG, "Server lists refreshed");
                Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
                Toast.makeText(ApplicationManager.getInstance(), ApplicationManager.getInstance().getString(R.string.toast_server_list_updated),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Sorts the given list in place by VPNServer's own compareTo ordering.
     */
    private void sortList(List<VPNServer> serverList) {
        Collections.sort(serverList, new Comparator<VPNServer>() {
            @Override
            public int compare(VPNServer vpnServer, VPNServer t1) {
                return vpnServer.compareTo(t1);
            }
        });
    }

    /**
     * On resume display toast to inform user of possible update
     */
    @Override
    public void onResume() {
        super.onResume();
        Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
        Toast.makeText(ApplicationManager.getInstance(), getString(R.string.servers_pull_down_to_refresh), Toast.LENGTH_SHORT).show();
    }

    /**
     * Set server collection for this tab view to represent.
     * Valid collection should be given. Otherwise an empty collection is stored.
     *
     * @param collection the collection to store.
     */
    public void setServerCollection(ServerCollection collection) {
        // A null collection is replaced by an empty Free collection with an empty message. Later
        // reads of serverCollection then never see null, and the empty state shows the generic
        // text.
        if (collection == null) {
            Crashlytics.log(Log.ERROR, TAG, "setServerCollection: Server Collection is null");
            this.serverCollection = new ServerCollection(ServerType.Free, "");
        } else {
            this.serverCollection = collection;
        }
    }

    /**
     * Get server type stored in server collection
     *
     * @return server type. If collection is null, free is returned
     */
    public ServerType getServerType() {
        // May be called before setServerCollection, so null is handled here and reported as Free.
        if (serverCollection == null) {
            Crashlytics.log(Log.ERROR, TAG, "getServerType: collection is null");
            return ServerType.Free;
        }

        return serverCollection.getCategory();
    }

    /**
     * Return cached adapter
     *
     * @return adapter
     */
    public VPNServerListAdapter getAdapter() {
        return adapter;
    }

    /**
     * Unregister callback
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreateView so that updates stop reaching this fragment.
        ApplicationManager.getInstance().unregisterServerCollectionUpdateListener(serverCollectionUpdateListener);
    }
}
