/*
 * Runs the main connection screen. It shows the VPN tunnel's state, traffic rate, ping, elapsed
 * time and the public address in its views, and one button connects, stops or opens the server
 * picker. onCreate binds the views and registers this activity and its inner listeners with the
 * VPN helper, the application manager, the connectivity manager and the support service, and
 * onDestroy removes each of them. It then takes the server from the intent extras or from the last
 * saved server ID. Tunnel levels reach updateState, which passes them to updateGuiState on the UI
 * thread. A connect goes through connectToVPN, then onActivityResult, then startVPN or
 * switchVPNServer.
 */
package com.meldelin.activities;

import android.animation.Animator;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meldelin.R;
import com.meldelin.api.APICommunicator;
import com.meldelin.application.ApplicationManager;
import com.meldelin.application.PermissionManager;
import com.meldelin.application.SettingsManager;
import com.meldelin.fragments.TutorialFragment;
import com.meldelin.helper.DialogHelper;
import com.meldelin.helper.DrawerHelper;
import com.meldelin.helper.GUIUtils;
import com.meldelin.helper.ImageUtils;
import com.meldelin.helper.InternetConnection;
import com.meldelin.helper.LocaleHelper;
import com.meldelin.helper.ResourceHelper;
import com.meldelin.helper.TimeDateHelper;
import com.meldelin.helper.VPNHelper;
import com.meldelin.interfaces.OnDataRetrieved;
import com.meldelin.listeners.OnConnectivityCallback;
import com.meldelin.listeners.PingResponseListener;
import com.meldelin.listeners.UserLocationUpdateListener;
import com.meldelin.models.ServerCollection;
import com.meldelin.models.ServerType;
import com.meldelin.models.UserLocation;
import com.meldelin.models.VPNServer;
import com.meldelin.service.SupportService;
import com.crashlytics.android.Crashlytics;
import com.mikepenz.crossfader.util.UIUtils;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Listens to three sources: user location updates, VPN state changes and VPN byte counts. getTag
 * and getId hand TAG and ID to the TaggedActivity base.
 */
public class ConnectActivity extends TaggedActivity implements UserLocationUpdateListener, VpnStatus.StateListener, VpnStatus.ByteCountListener {


    /**
     * Returned by getId as this screen's identifier.
     */
    public static final int ID = 0;
    /**
     * Used as the log tag on every Crashlytics line here and returned by getTag.
     */
    public static final String TAG = ConnectActivity.class.getSimpleName();
    private SettingsManager defaultSettings;
    private TextView lblDownSpeed;
    private TextView lblUpSpeed;
    private VPNHelper vpnHelper;
    /**
     * Set from the SELECTED_SERVER extra, from the saved-server callback, or from the helper's
     * active server when updateState sees LEVEL_CONNECTED. While it is null, updateGuiState leaves
     * LEVEL_NOTCONNECTED untouched and onDisconnected does not disable the button.
     */
    private VPNServer selectedVPNServer;
    private TextView lblDurationTimer;
    private TextView lblServerCity;
    private TextView lblServerCountry;

    private ImageView imgAnimation;
    private ImageView imgCountryFlag;
    private TextView lblPickServerMessage;
    private TextView lblPing;
    private ApplicationManager applicationManager;

    private ImageView imgLocationFlag;
    private TextView lblLocationAddress;
    /**
     * Bound to the main looper in onCreate. onDestroy uses it to remove pending durationUpdater
     * callbacks.
     */
    private Handler handler;
    /**
     * True from the start of the connected logo sequence until its final animator ends. It keeps a
     * second LEVEL_CONNECTED update from restarting the sequence halfway through.
     */
    private boolean animationBusy = false;
    private DrawerHelper drawerHelper;

    private Button btnConnect;

    private RelativeLayout speedContentLayout;

    /**
     * Set once the connect animation of the logo has finished
     */
    private AtomicBoolean animated = new AtomicBoolean(false);

    /**
     * When true, the next LEVEL_CONNECTED plays the full animated sequence. When false, the logo
     * is moved at once. Every other handled level sets it, and so does a click while connected.
     * LEVEL_NOTCONNECTED sets it only when a server is selected. It is cleared when the sequence
     * finishes.
     */
    private boolean showAnimation;

    /**
     * Receives ping results from SupportService and moves every view change onto the UI thread
     * with runOnUiThread. An rtt of 42 shows as "42ms".
     */
    private PingResponseListener pingResponseListener = new PingResponseListener() {
        @Override
        public void onReply(String host, final long rtt) {

            Crashlytics.log(Log.DEBUG, TAG, "onReply: Updating GUI with current ping of " + rtt + "ms to " + host);


            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An rtt of -1 marks no reply. The label is hidden, but its text is still set
                    // below to "-1ms", and the next positive reply makes it visible again with the
                    // new value.
                    if (rtt == -1) {
                        lblPing.setVisibility(View.GONE);
                    } else if (lblPing.getVisibility() == View.GONE) {
                        lblPing.setVisibility(View.VISIBLE);
                    }


                    lblPing.setText(String.valueOf(rtt).concat("ms"));

                    // durationUpdater does not reschedule itself, so each ping reply also advances
                    // the elapsed-time label.
                    durationUpdater.run();
                }
            });
        }
    };
    /**
     * Shows the time since the helper's recorded start. If the start was 60000 ms ago,
     * millisToTime receives 60000. It runs once per call and is driven by ping replies, by
     * onCreate and by the connected branch of updateState.
     */
    private Runnable durationUpdater = new Runnable() {
        @Override
        public void run() {
            long startTime = vpnHelper.getStartTime();
            long diff = System.currentTimeMillis() - startTime;
            lblDurationTimer.setText(TimeDateHelper.millisToTime(diff));
        }
    };

    /**
     * Ties network changes to the button. When the network returns, the last VPN level is replayed
     * through updateState so the button and logo are repainted.
     */
    private OnConnectivityCallback connectivityCallback = new OnConnectivityCallback() {
        @Override
        public void onConnected(InternetConnection connection) {
            Crashlytics.log(Log.DEBUG, TAG, "onConnected: Internet online, rebroadcasting last VPN state");
            // updateState reads only the level, so the empty strings and the -1 resource id are
            // placeholders.
            updateState("", "", -1, vpnHelper.getLastConnectionStatus());
        }

        @Override
        public void onConnecting() {

        }

        @Override
        public void onDisconnected() {
            Crashlytics.log(Log.DEBUG, TAG, "onDisconnected: Internet disconnected");

            // The button is disabled only while the VPN is down or has no network. With a tunnel
            // up or in progress, it stays usable so the user can still disconnect, and with no
            // server selected it stays the pick-a-server button, which needs no network.
            if (selectedVPNServer != null && (vpnHelper.getLastConnectionStatus() == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED ||
                    vpnHelper.getLastConnectionStatus() == VpnStatus.ConnectionStatus.LEVEL_NONETWORK)) {
                Crashlytics.log(Log.DEBUG, TAG, "onDisconnected: Disabling connect button");
                GUIUtils.setButtonState(ConnectActivity.this, btnConnect, false, R.drawable.button_disabled);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Crashlytics.log(Log.DEBUG, TAG, "onCreate: Creating " + TAG);

        setContentView(R.layout.activity_connect);
        drawerHelper = ApplicationManager.getInstance().getDrawerHelper();

        Crashlytics.log(Log.DEBUG, TAG, "onCreate: Creating main looper");
        //Handler bound to the main thread looper.
        handler = new Handler(getMainLooper());
        applicationManager = ApplicationManager.getInstance();
        applicationManager.initPostLoginProcesses();

        vpnHelper = VPNHelper.getInstance();


        btnConnect = (Button) findViewById(R.id.btnConnect);

        lblDurationTimer = (TextView) findViewById(R.id.lblDuration);

        imgLocationFlag = (ImageView) findViewById(R.id.imgFlag);
        lblLocationAddress = (TextView) findViewById(R.id.lblIP);
        lblServerCountry = (TextView) findViewById(R.id.lblCountry);
        lblServerCity = (TextView) findViewById(R.id.lblCity);
        lblPing = (TextView) findViewById(R.id.lblServerPing);
        lblPickServerMessage = (TextView) findViewById(R.id.lblPickServerMessage);
        imgAnimation = (ImageView) findViewById(R.id.logo_animation);
        imgCountryFlag = (ImageView) findViewById(R.id.imgCountryFlag);

        lblUpSpeed = (TextView) findViewById(R.id.up_speed_value);
        lblDownSpeed = (TextView) findViewById(R.id.down_speed_value);
        speedContentLayout = (RelativeLayout) findViewById(R.id.layout_connection_speed);

        // If the tunnel is already up when the screen is created, the logo is put straight into
        // its connected pose. It moves 75dp left and 5dp down and shrinks to 0.7, over 1 ms.
        // showAnimation is still false here, so the updateGuiState call below takes the branch
        // without animation.
        if (vpnHelper.getLastConnectionStatus() == VpnStatus.ConnectionStatus.LEVEL_CONNECTED) {

            imgAnimation.animate()
                    .translationXBy(UIUtils.convertDpToPixel(-75, getApplicationContext()))
                    .translationYBy(UIUtils.convertDpToPixel(5, getApplicationContext()))
                    .scaleX(0.7f)
                    .scaleY(0.7f)
                    .setDuration(1)
                    .start();
        }

        // The button starts disabled. It is enabled further down only once a server is known and
        // the device is online.
        GUIUtils.setButtonState(this, btnConnect, false, R.drawable.button_disabled);


        defaultSettings = applicationManager.getDefaultSettings();


        // The placeholder flag stays until a location update supplies a country.
        imgLocationFlag.setImageDrawable(ImageUtils.getDrawable(this, R.drawable.flag_placeholder));

        // The action depends on the helper's last recorded level, not on the button's text.
        // showPickServerButton can later replace this listener.
        btnConnect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                VpnStatus.ConnectionStatus state = vpnHelper.getLastConnectionStatus();

                switch (state) {
                    case LEVEL_CONNECTED:

                        // Both flags are reset so that the next LEVEL_CONNECTED plays the full
                        // connect sequence again.
                        animated.set(false);


                        showAnimation = true;



                        // No break follows: after queuing the reverse of the connected layout,
                        // control falls into the stop branch below, so a click while connected
                        // always stops the VPN. The animator starts on its own at the next frame
                        // even without start(). The offsets +75dp/-5dp and the scale back to 1
                        // undo the -75dp/+5dp shift and 0.7 shrink applied when the connection
                        // came up.
                        imgAnimation.animate()
                                .translationXBy(UIUtils.convertDpToPixel(75, getApplicationContext()))
                                .translationYBy(UIUtils.convertDpToPixel(-5, getApplicationContext()))
                                .scaleX(1f)
                                .scaleY(1f)
                                .setDuration(100);

                    // In any state of progress, pause, waiting or failure, a click stops the VPN.
                    case LEVEL_AUTH_FAILED:
                    case LEVEL_CONNECTING_NO_SERVER_REPLY_YET:
                    case LEVEL_CONNECTING_SERVER_REPLIED:
                    case LEVEL_WAITING_FOR_USER_INPUT:
                    case LEVEL_START:
                    case LEVEL_VPNPAUSED:

                        Crashlytics.log(Log.DEBUG, TAG, "onClick: Stopping VPN from [State = " + state.name() + "]");
                        vpnHelper.stopVPN();
                        break;

                    // With no usable state or no network, the click only shows a toast.
                    case UNKNOWN_LEVEL:
                    case LEVEL_NONETWORK:
                        Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
                        Toast.makeText(ApplicationManager.getInstance(), "No action", Toast.LENGTH_SHORT).show();
                        Crashlytics.log(Log.ERROR, TAG, "UNKNOWN_LEVEL as VPN STATE");
                        break;

                    // Only the not-connected state starts the connect path.
                    case LEVEL_NOTCONNECTED:

                        Crashlytics.log(Log.DEBUG, TAG, "onClick: Connect Button clicked");

                        Crashlytics.log(Log.INFO, TAG, "onClick: Connecting to VPN");

                        connectToVPN();
                        break;

                }
            }
        });


        // Each of these five registrations is undone in onDestroy.
        registerLocationCallback();
        registerVPNStateListener();
        registerVPNByteCountListener();
        registerPingResponseListener();
        registerConnectivityListener();


        // This first repaint runs before a server is chosen below. selectedVPNServer is still
        // null, so a LEVEL_NOTCONNECTED status changes nothing yet.
        updateGuiState(vpnHelper.getLastConnectionStatus());

        // Queues one run of durationUpdater on the current looper, after onCreate returns.
        new Handler().post(durationUpdater);

        // The helper's active server fills the labels first. It does not set selectedVPNServer,
        // and a server from the intent below overwrites these labels.
        VPNServer vpnServer = vpnHelper.getActiveServer();

        if (vpnServer != null) {
            Crashlytics.log(Log.DEBUG, TAG, "onCreate: Active VPN Server is stored in VPN Helper");
            lblServerCity.setText(vpnServer.getCity());
            lblServerCountry.setText(vpnServer.getCountry());
            imgCountryFlag.setImageBitmap(vpnServer.getCountryImage());
            imgCountryFlag.setVisibility(View.VISIBLE);
            lblPickServerMessage.setVisibility(View.GONE);
        }

        // Reuses the last stored location so the address and flag appear without waiting for a
        // fresh update.
        UserLocation location = applicationManager.getLastLocation();

        if (location != null) {
            Crashlytics.log(Log.DEBUG, TAG, "onCreate: Loading last location from stored location in ApplicationManager");
            onLocationUpdate(true, location);
        }

        // When the intent names a server, it is looked up by type and then by ID. Otherwise the
        // last saved server is loaded through a callback.
        if (getIntent().hasExtra("SELECTED_SERVER")) {

            Crashlytics.log(Log.DEBUG, TAG, "onCreate: Getting selected server ID from intent");

            String serverID = getIntent().getStringExtra("SELECTED_SERVER");

            // The extra key is present but holds null, so the user is sent to pick a server.
            if (serverID == null) {
                Crashlytics.log(Log.DEBUG, TAG, "No serverID is present with Intent String Extra SELECTED_SERVER");
                showPickServerButton();
                return;
            } else {

                // The SELECTED_SERVER_TYPE extra chooses which collection is searched for the ID.
                ServerType type = ServerType.parse(getIntent().getStringExtra("SELECTED_SERVER_TYPE"));


                ServerCollection collection = applicationManager.getServerCollection(type);

                if (collection == null) {
                    Crashlytics.log(Log.DEBUG, TAG, "onCreate: Server doesn't exist");
                    Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
                    Toast.makeText(ApplicationManager.getInstance(), getString(R.string.toast_select_server_to_connect), Toast.LENGTH_SHORT).show();
                    showPickServerButton();
                } else {


                    VPNServer server = collection.findById(serverID);

                    if (server == null) {
                        Crashlytics.log(Log.DEBUG, TAG, "onCreate: Server doesn't exist");
                        Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
                        Toast.makeText(ApplicationManager.getInstance(), getString(R.string.toast_select_server_to_connect), Toast.LENGTH_SHORT).show();
                        showPickServerButton();
                    } else {

                        Crashlytics.log(Log.DEBUG, TAG, "onCreate: Selected server #" + server.getServerId() + " [Type = " + type.name() + "]");
                        this.selectedVPNServer = server;
                        lblServerCity.setText(selectedVPNServer.getCity());
                        lblServerCountry.setText(selectedVPNServer.getCountry());
                        imgCountryFlag.setImageBitmap(server.getCountryImage());
                        imgCountryFlag.setVisibility(View.VISIBLE);


                        lblPickServerMessage.setVisibility(View.GONE);


                        // The button is enabled only while online. The SWITCH_SERVER extra acts by
                        // its presence alone: its value is never read, and it connects at once.
                        if (applicationManager.getConnectionManager().isOnline()) {
                            GUIUtils.setButtonState(ConnectActivity.this, btnConnect, true, R.drawable.connect_button);


                            if (getIntent().hasExtra("SWITCH_SERVER")) {

                                connectToVPN();
                            }
                        }
                    }
                }
            }
        } else {

            Crashlytics.log(Log.DEBUG, TAG, "onCreate: Loading last connected server via serverRetrievalCallback");
            registerServerRetrievalCallback();
        }

        // The tutorial runs only when the intent's action is ACTION_SYSTEM_TUTORIAL.
        if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_SYSTEM_TUTORIAL)) {
            Crashlytics.log(Log.DEBUG, TAG, "onCreate: Tutorial Active");
            startTutorial();
        }
    }

    /**
     * Called when user lacks server specifications in the active main client, or if there is no
     * active server selected. Generates a onClick listener for the connect button to launch the
     * Server list activity for the user to select a server.
     */
    private void showPickServerButton() {
        // The listener set here replaces the one from onCreate for the rest of this activity's
        // life. Later state updates change the button's text and look but not what a click does.
        GUIUtils.setButtonState(ConnectActivity.this, btnConnect, true, R.drawable.connect_button);
        imgAnimation.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_logo_disconnected));
        speedContentLayout.setVisibility(View.GONE);
        btnConnect.setText(R.string.pick_a_server);

        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Crashlytics.log(Log.DEBUG, TAG, "Launching ServerList activity from btnConnect due to Pick A Server request");
                startActivity(new Intent(ConnectActivity.this, ServerSelectorActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
            }
        });
    }

    /**
     * Subscribes connectivityCallback to network changes. onDestroy unsubscribes it.
     */
    private void registerConnectivityListener() {
        Crashlytics.log(Log.DEBUG, TAG, "registerConnectivityListener: Registering Listener");
        applicationManager.getConnectionManager().registerConnectivityCallback(connectivityCallback);
    }

    /**
     * Subscribes pingResponseListener to ping results. onDestroy unsubscribes it.
     */
    private void registerPingResponseListener() {
        Crashlytics.log(Log.DEBUG, TAG, "registerPingResponseListener: Registering Listener");
        SupportService.registerPingResponseListener(pingResponseListener);
    }

    private void startTutorial() {

        // Once the preference marks the tutorial as complete, it never shows again.
        if (defaultSettings.getPrefTutorialComplete().get())
            return;

        Crashlytics.log(Log.DEBUG, TAG, "startTutorial: Starting Server Select Tutorial");

        final TutorialFragment tut13 = new TutorialFragment();


        // The tutorial fragment replaces the content of R.id.root. Its next button ends the
        // tutorial.
        tut13.setParentActivity(this)
                .setLayout(R.layout.fragment_tutorial_13)
                .setId("tut13")
                .setRootToReplacement(R.id.root)
                .replaceFragment(true)
                .setOnNextClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Crashlytics.log(Log.DEBUG, TAG, "onClick: Tutorial complete");

                        // The fragment is removed first, then the completion flag is stored so the
                        // tutorial is not shown again.
                        getSupportFragmentManager().beginTransaction().remove(tut13).commit();


                        Crashlytics.log(Log.DEBUG, TAG, "Setting tutorial complete in local preferences");
                        defaultSettings.getPrefTutorialComplete().set(true);
                        Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
                        Toast.makeText(ApplicationManager.getInstance(), getString(R.string.tutorial_complete), Toast.LENGTH_SHORT).show();
                    }
                })
                .nextFragment();
    }

    private void registerServerRetrievalCallback() {
        // Looks up the server for the last saved ID. A server that is found becomes
        // selectedVPNServer. Auto-connect needs all three: the device online, the connect-on-start
        // preference set, and the AUTO_CONNECT extra present.
        defaultSettings.retrieveServer(defaultSettings.getLastServerID().get(), new OnDataRetrieved<VPNServer>() {
            @Override
            public void onAvailable(VPNServer vpnServer) {

                Crashlytics.log(Log.DEBUG, TAG, "onAvailable: VPNServer response received");

                if (vpnServer != null) {

                    Crashlytics.log(Log.DEBUG, TAG, "onAvailable: Setting GUI with server details");

                    selectedVPNServer = vpnServer;

                    imgCountryFlag.setImageBitmap(vpnServer.getCountryImage());
                    lblServerCity.setText(vpnServer.getCity());
                    lblServerCountry.setText(vpnServer.getCountry());
                    imgCountryFlag.setVisibility(View.VISIBLE);
                    lblPickServerMessage.setVisibility(View.GONE);

                    if (!applicationManager.getConnectionManager().isOnline()) {
                        GUIUtils.setButtonState(ConnectActivity.this, btnConnect, false, R.drawable.button_disabled);
                    } else {

                        GUIUtils.setButtonState(ConnectActivity.this, btnConnect, true, R.drawable.connect_button);

                        if (defaultSettings.getPrefConnectOnStart().get()) {
                            if (getIntent().hasExtra(ApplicationManager.AUTO_CONNECT)) {
                                connectToVPN();
                            }
                        }

                    }
                } else {
                    Crashlytics.log(Log.ERROR, TAG, "onAvailable: VPN Server is null, we cannot connect");
                    Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
                    Toast.makeText(ApplicationManager.getInstance(), getString(R.string.toast_select_server_to_connect), Toast.LENGTH_SHORT).show();

                    // showPickServerButton then enables the button again, so it ends enabled, with
                    // the pick-a-server label and action.
                    GUIUtils.setButtonState(ConnectActivity.this, btnConnect, false, R.drawable.button_disabled);
                    showPickServerButton();
                }
            }
        });
    }

    /**
     * Registers the listener to track the current internal state of the VPN for client feedback
     */
    private void registerVPNStateListener() {
        vpnHelper.registerStateListener(this);
    }

    /**
     * Routes traffic counts to updateByteCount. onDestroy unregisters it.
     */
    private void registerVPNByteCountListener() {
        vpnHelper.registerByteCountListener(this);
    }

    /**
     * Registers this activity for user location updates from the application manager
     */
    private void registerLocationCallback() {
        applicationManager.registerUserLocationUpdaterCallback(this);
    }

    /**
     * Maps one VPN level to the button's text, enabled state and background, the logo drawable,
     * the timer's visibility and the speed panel. It touches views, so it runs on the UI thread:
     * updateState posts it there, and onCreate and onResume call it on that thread.
     */
    private void updateGuiState(final VpnStatus.ConnectionStatus level) {

        switch (level) {
            case LEVEL_AUTH_FAILED:

                DialogHelper.buildNotifyDialog(ConnectActivity.this, getString(R.string.dialog_auth_failed_title), getString(R.string.dialog_auth_failed_desc)).show();


                btnConnect.setText(R.string.connect_button);
                // A colour resource serves as the background here, where the other states use
                // drawables.
                GUIUtils.setButtonState(ConnectActivity.this, btnConnect, false, R.color.md_red_A200);
                imgAnimation.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_logo_auth_failed));
                lblDurationTimer.setVisibility(View.INVISIBLE);

                speedContentLayout.setVisibility(View.GONE);

                showAnimation = true;

                break;
            case LEVEL_CONNECTED:
                btnConnect.setText(R.string.disconnect_button);
                GUIUtils.setButtonState(ConnectActivity.this, btnConnect, true, R.drawable.disconnect_button);

                lblDurationTimer.setVisibility(View.VISIBLE);

                // The full sequence runs in three steps. The logo plays logo_scala_1_3 twice. Then
                // the speed panel grows from zero while the logo moves 75dp left and 5dp down and
                // shrinks to 0.7, each over 500 ms. When the logo's animator ends, the flags are
                // released.
                if (showAnimation) {


                    if (!animationBusy) {

                        animationBusy = true;
                        imgAnimation.clearAnimation();


                        imgAnimation.setImageDrawable(ContextCompat.getDrawable(ConnectActivity.this, R.drawable.ic_logo_connected));


                        Animation animationScale = AnimationUtils.loadAnimation(this, R.anim.logo_scala_1_3);
                        // A repeat count of 1 plays the scale animation two times before
                        // onAnimationEnd fires.
                        animationScale.setRepeatCount(1);
                        animationScale.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {

                                imgAnimation.clearAnimation();

                                // Scales the panel from 0 to full size on both axes. The pivot is
                                // the parent's top-left corner, so the panel grows out of that
                                // corner.
                                ScaleAnimation scaleAnimation = new ScaleAnimation(
                                        0.0f, 1f,
                                        0.0f, 1f,
                                        ScaleAnimation.RELATIVE_TO_PARENT, 0.0f,
                                        ScaleAnimation.RELATIVE_TO_PARENT, 0.0f);

                                scaleAnimation.setDuration(500);


                                speedContentLayout.setVisibility(View.VISIBLE);

                                imgAnimation.animate()
                                        .translationXBy(UIUtils.convertDpToPixel(-75, getApplicationContext()))
                                        .translationYBy(UIUtils.convertDpToPixel(5, getApplicationContext()))
                                        .scaleX(0.7f)
                                        .scaleY(0.7f)
                                        .setDuration(500)
                                        .setListener(new Animator.AnimatorListener() {
                                            @Override
                                            public void onAnimationStart(Animator animation) {

                                            }

                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                // Clearing these three flags makes a later connect
                                                // replay the sequence only after a click or another
                                                // state sets showAnimation.
                                                animationBusy = false;
                                                showAnimation = false;
                                                animated.set(true);
                                            }

                                            @Override
                                            public void onAnimationCancel(Animator animation) {

                                            }

                                            @Override
                                            public void onAnimationRepeat(Animator animation) {

                                            }
                                        })
                                        .start();

                                speedContentLayout.startAnimation(scaleAnimation);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });


                        imgAnimation.startAnimation(animationScale);
                    }


                } else {

                    // Without animation, the logo's layout bounds move by raw pixels (150 left, 5
                    // down), not by dp, and the speed panel appears at once.
                    imgAnimation.setLeft(imgAnimation.getLeft() - 150);
                    imgAnimation.setTop(imgAnimation.getTop() + 5);
                    speedContentLayout.setVisibility(View.VISIBLE);
                }
                break;
            // In these connecting states, the logo spins with logo_rotate and the button stays
            // enabled so a click can stop the attempt.
            case LEVEL_CONNECTING_NO_SERVER_REPLY_YET:
            case LEVEL_CONNECTING_SERVER_REPLIED:
            case LEVEL_START:
                btnConnect.setText(R.string.connecting_button);
                GUIUtils.setButtonState(ConnectActivity.this, btnConnect, true, R.drawable.connecting_button);
                imgAnimation.clearAnimation();
                imgAnimation.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_logo_disconnected));

                Animation animationRotateCenter = AnimationUtils.loadAnimation(this, R.anim.logo_rotate);

                imgAnimation.startAnimation(animationRotateCenter);
                speedContentLayout.setVisibility(View.GONE);

                showAnimation = true;

                break;
            // With no network the button is disabled and the logo returns to its disconnected
            // look.
            case LEVEL_NONETWORK:
                btnConnect.setText(R.string.connect_button);
                GUIUtils.setButtonState(ConnectActivity.this, btnConnect, false, R.drawable.button_disabled);

                imgAnimation.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_logo_disconnected));
                lblDurationTimer.setVisibility(View.INVISIBLE);

                speedContentLayout.setVisibility(View.GONE);

                showAnimation = true;
                break;
            // Without a selected server, nothing changes, so the pick-a-server look from
            // showPickServerButton stays.
            case LEVEL_NOTCONNECTED:

                if (selectedVPNServer != null) {
                    btnConnect.setText(R.string.connect_button);
                    if (selectedVPNServer != null) {
                        // The connect button is enabled only while the device is online. Otherwise
                        // it is drawn disabled.
                        if (applicationManager.getConnectionManager().isOnline()) {
                            GUIUtils.setButtonState(ConnectActivity.this, btnConnect, true, R.drawable.connect_button);
                        } else {
                            GUIUtils.setButtonState(ConnectActivity.this, btnConnect, false, R.drawable.button_disabled);
                        }

                    }
                    lblDurationTimer.setVisibility(View.INVISIBLE);

                    imgAnimation.clearAnimation();
                    imgAnimation.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_logo_disconnected));

                    speedContentLayout.setVisibility(View.GONE);

                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imgAnimation.getLayoutParams();
                    // This re-centres the logo in its parent.
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    imgAnimation.setLayoutParams(layoutParams);

                    showAnimation = true;
                }
                break;
            // A paused tunnel keeps the button enabled, and the click handler stops the VPN from
            // this state.
            case LEVEL_VPNPAUSED:

                btnConnect.setText(R.string.paused_button);
                GUIUtils.setButtonState(ConnectActivity.this, btnConnect, true, R.drawable.connect_button);

                imgAnimation.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_logo_paused));

                showAnimation = true;

                break;
            // The tunnel is waiting for input, so a toast tells the user and the logo switches to
            // its waiting drawable.
            case LEVEL_WAITING_FOR_USER_INPUT:
                Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
                Toast.makeText(ApplicationManager.getInstance(), getString(R.string.toast_awaiting_user_input), Toast.LENGTH_SHORT).show();

                GUIUtils.setButtonState(ConnectActivity.this, btnConnect, true, R.drawable.connecting_button);
                imgAnimation.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_logo_wait_user_input));

                speedContentLayout.setVisibility(View.GONE);

                showAnimation = true;

                break;
            // An unknown level disables the button with a red background and shows a long toast.
            case UNKNOWN_LEVEL:

                Crashlytics.log(Log.ERROR, TAG, "UNKNOWN_LEVEL as VPN STATE");
                Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
                Toast.makeText(ApplicationManager.getInstance(), getString(R.string.toast_unknown_error), Toast.LENGTH_LONG).show();
                GUIUtils.setButtonState(ConnectActivity.this, btnConnect, false, R.color.md_red_A200);
                lblDurationTimer.setVisibility(View.INVISIBLE);

                imgAnimation.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_logo_disconnected));

                speedContentLayout.setVisibility(View.GONE);

                showAnimation = true;
                break;
        }

    }

    @Override
    protected void onDestroy() {
        Crashlytics.log(Log.DEBUG, TAG, "onDestroy: Removing DurationTimer callback");

        // Removes pending timer runs first. Then each of the five listeners registered in onCreate
        // is removed, so the shared managers stop calling into this activity.
        handler.removeCallbacks(durationUpdater);

        vpnHelper.unregisterStateListener(this);
        vpnHelper.unregisterByteCountListener(this);

        applicationManager.unregisterUserLocationUpdaterCallback(this);

        applicationManager.getConnectionManager().unregisterConnectivityCallback(connectivityCallback);

        SupportService.unregisterPingResponseListener(pingResponseListener);

        super.onDestroy();

    }

    /**
     * Checks three gates in order before connecting. Offline shows a toast. A premium server on a
     * non-premium subscription shows a dialog. Missing VPN permission opens the system consent
     * screen. If all three pass, the flow continues in onActivityResult.
     */
    private void connectToVPN() {

        if (!ApplicationManager.getInstance().getConnectionManager().isOnline()) {
            Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
            Toast.makeText(ApplicationManager.getInstance(), getString(R.string.offline_notification), Toast.LENGTH_SHORT).show();
            return;
        }

        // Example: if isPremium is true and isPremiumSubscription is false, the dialog is shown
        // and nothing connects.
        if (selectedVPNServer.isPremium() && !defaultSettings.getSubscriptionData().isPremiumSubscription()) {
            Crashlytics.log(Log.DEBUG, TAG, "connectToVPN: Premium server selected but user is on free subscription");

            DialogHelper.buildNotifyDialog(ConnectActivity.this, getString(R.string.premium_server), getString(R.string.premium_server_selected)).show();

            return;
        }

        if (!PermissionManager.hasVPNPermission(this)) {
            Crashlytics.log(Log.DEBUG, TAG, "connectToVPN: Permission not yet granted for VPN connection, requesting...");
            // VpnService.prepare returns the system consent intent. Its outcome arrives in
            // onActivityResult under request code GRANT_VPN_PERMISSION.
            startActivityForResult(VpnService.prepare(this), ApplicationManager.GRANT_VPN_PERMISSION);
            // The permission dialog delivers its result through onActivityResult
            return;
        }

        // Calls onActivityResult directly with RESULT_OK and null data, so the start-or-switch
        // logic is shared with the consent path.
        onActivityResult(ApplicationManager.GRANT_VPN_PERMISSION, RESULT_OK, null);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

        // GRANT_VPN_PERMISSION is the only request code this activity handles. Both the consent
        // dialog and the direct call from connectToVPN use it.
        if (requestCode != ApplicationManager.GRANT_VPN_PERMISSION) {
            Crashlytics.log(Log.DEBUG, TAG, "onActivityResult: Received result from unknown origin with requestCode " + requestCode);
            return;
        }

        if (resultCode != RESULT_OK) {
            Crashlytics.log(Log.DEBUG, TAG, "onActivityResult: Permission not granted to connect to VPN");

            DialogHelper.buildNotifyDialog(ConnectActivity.this, getString(R.string.dialog_vpn_denied), getString(R.string.dialog_vpn_denied_desc)).show();
            return;
        }

        // With no active server, a fresh tunnel starts. Otherwise the helper switches the running
        // tunnel to the selected server.
        if (vpnHelper.getActiveServer() == null) {
            Crashlytics.log(Log.DEBUG, TAG, "onActivityResult: Connecting to VPN server #" + selectedVPNServer.getServerId());

            // A server that fails isValid ends the attempt with only a log line and no message to
            // the user.
            if (!selectedVPNServer.isValid()) {

                Crashlytics.log(Log.DEBUG, TAG, "Selected Server is not valid. Fields are missing.");

                return;
            }

            vpnHelper.startVPN(selectedVPNServer);

            // Clearing the action removes the tutorial marker, so onBackPressed no longer marks
            // the tutorial complete.
            getIntent().setAction(null);

        } else {
            Crashlytics.log(Log.DEBUG, TAG, "onActivityResult: Switching VPN servers to #" + selectedVPNServer.getServerId());
            vpnHelper.switchVPNServer(selectedVPNServer);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {

        Crashlytics.log(Log.DEBUG, TAG, "onBackPressed: Back Pressed");

        // When the screen was opened for the tutorial and the action is still set, pressing back
        // marks the tutorial complete and shows a toast before the normal back handling.
        if (getIntent().getAction() != null)
            if (getIntent().getAction().equals(Intent.ACTION_SYSTEM_TUTORIAL)) {
                ApplicationManager.getInstance().getDefaultSettings().getPrefTutorialComplete().set(true);
                Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
                Toast.makeText(ApplicationManager.getInstance(), getString(R.string.tutorial_ended), Toast.LENGTH_SHORT).show();
            }

        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Copies every intent extra, such as SELECTED_SERVER, into the saved state, next to what
        // the base class saves.
        if (getIntent().getExtras() != null) {
            Crashlytics.log(Log.DEBUG, TAG, "onSaveInstanceState: Saving Bundle state");
            outState.putAll(getIntent().getExtras());
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // Android calls this after onStart, so the merged extras are seen by later reads of the
        // intent, not by onCreate.
        if (savedInstanceState != null) {
            Crashlytics.log(Log.DEBUG, TAG, "onRestoreInstanceState: Loading saved bundle into intent");
            getIntent().putExtras(savedInstanceState);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onLocationUpdate(boolean success, final UserLocation location) {
        // Failed updates are dropped and the previous address and flag stay.
        if (!success) return;

        Crashlytics.log(Log.DEBUG, TAG, "onLocationUpdate: Location Updated");

        // The address and country code are worked out on the calling thread. Only the view changes
        // are posted to the UI thread.
        final String address = location.getPublicIP().getHostAddress();
        final String code = LocaleHelper.getCountryCode(location.getCountryName());


        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                lblLocationAddress.setText(address);

                Crashlytics.log(Log.DEBUG, TAG, "Resolving Location Country [" + location.getCountryName() + "] to Country Code [" + code + "]");


                // The flag drawable is found by treating the country code as a resource name.
                imgLocationFlag.setImageDrawable(ResourceHelper.getDrawableByName(ConnectActivity.this, code));
            }
        });
    }

    /**
     * Takes level changes from VpnStatus and from connectivityCallback. Only the level parameter
     * is read.
     */
    @Override
    public void updateState(String state, String logmessage, int localizedResId, final VpnStatus.ConnectionStatus level) {

        Crashlytics.log(Log.DEBUG, TAG, "updateState: Updating GUI state");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                updateGuiState(level);

            }
        });


        // On LEVEL_CONNECTED the location slot shows the server's address and country in place of
        // the user's. A later onLocationUpdate writes the user's values back.
        if (level == VpnStatus.ConnectionStatus.LEVEL_CONNECTED) {

            // After a resume the field may be empty, so the helper's active server fills it.
            if (selectedVPNServer == null) {
                Crashlytics.log(Log.DEBUG, TAG, "updateState: onResuming activity, selectedVPNServer is null. Loading from vpnHelper.getActiveServer");
                selectedVPNServer = vpnHelper.getActiveServer();
            }


            // The connection is reported to the API only when this runs off the main thread.
            if (!getMainLooper().getThread().equals(Thread.currentThread()))
                APICommunicator.connectToServer(defaultSettings.getUserData().getApiToken(), selectedVPNServer.getServerId());

            final String ipAddress = selectedVPNServer.getIpAddress().getHostAddress();
            final String code = LocaleHelper.getCountryCode(selectedVPNServer.getCountry());

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    lblLocationAddress.setText(ipAddress);

                    Crashlytics.log(Log.DEBUG, TAG, "Resolving Server Country [" + selectedVPNServer.getCountry() + "] to Country Code [" + code + "]");

                    imgLocationFlag.setImageDrawable(ResourceHelper.getDrawableByName(ConnectActivity.this, code));

                    // The timer is refreshed once the connected state is shown.
                    durationUpdater.run();

                }
            });
        }

    }

    @Override
    protected void onResume() {

        Crashlytics.log(Log.DEBUG, TAG, "onResume: Updating GUI state");

        // Each time the screen returns to the foreground, it is repainted from the helper's last
        // status.
        updateGuiState(vpnHelper.getLastConnectionStatus());

        super.onResume();
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        Crashlytics.log(Log.DEBUG, TAG, "Building Drawer with DrawerHelper");

        // Built in onPostCreate, after onCreate has set the content view that the drawer attaches
        // to.
        drawerHelper.buildDrawer(this);
    }

    @Override
    protected void onStart() {
        Crashlytics.log(Log.DEBUG, "Crashlytics", "Starting " + TAG);

        super.onStart();
    }

    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * diffIn and diffOut are halved before formatting: a diffIn of 4096 is formatted as 2048. The
     * running totals in and out are not shown.
     */
    @Override
    public void updateByteCount(long in, long out, final long diffIn, final long diffOut) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lblDownSpeed.setText(OpenVPNService.humanReadableByteCount(diffIn / 2, true));
                lblUpSpeed.setText(OpenVPNService.humanReadableByteCount(diffOut / 2, true));
            }
        });

    }

    @Override
    public int getId() {
        return ID;
    }
}
