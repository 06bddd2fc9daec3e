/*
 * Holds the app-wide state and runs the background updates that fetch user data, data usage,
 * location, subscription, server lists, payment methods and app-update info through the API
 * client. onCreate builds the settings and connection managers. After login, quickStart or
 * initPostLoginProcesses create the listener lists, the API client and the VPN helper, and bind
 * the support service. Each task saves what it fetches through SettingsManager and then calls this
 * object's own listener methods, which loop over copy-on-write lists of registered listeners. The
 * tasks and the register methods both need initAPI and initAsyncCallbackListeners to have run
 * first. cleanUp and exit stop the VPN, unbind the service, clear the listeners, cancel the tasks
 * and drop the API client.
 */
package com.meldelin.application;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.meldelin.R;
import com.meldelin.activities.ConnectActivity;
import com.meldelin.activities.LoginActivity;
import com.meldelin.activities.PermissionRequestActivity;
import com.meldelin.activities.WebPromoActivity;
import com.meldelin.api.APICommunicator;
import com.meldelin.helper.APIAsyncTask;
import com.meldelin.helper.ConnectionManager;
import com.meldelin.helper.DrawerHelper;
import com.meldelin.helper.LocaleHelper;
import com.meldelin.helper.TimeDateHelper;
import com.meldelin.helper.VPNHelper;
import com.meldelin.interfaces.OnAsyncTaskCallback;
import com.meldelin.interfaces.OnDataRetrieved;
import com.meldelin.interfaces.OnUpdateCheckCallback;
import com.meldelin.listeners.DataUsageUpdateListener;
import com.meldelin.listeners.ServerCollectionUpdateListener;
import com.meldelin.listeners.SubscriptionUpdateListener;
import com.meldelin.listeners.UserInformationUpdaterListener;
import com.meldelin.listeners.UserLocationUpdateListener;
import com.meldelin.models.AppUpdate;
import com.meldelin.models.PaymentMethods;
import com.meldelin.models.ServerCollection;
import com.meldelin.models.ServerType;
import com.meldelin.models.SubscriptionData;
import com.meldelin.models.SubscriptionPackage;
import com.meldelin.models.UserData;
import com.meldelin.models.UserDataUsage;
import com.meldelin.models.UserLocation;
import com.meldelin.service.SupportService;
import com.meldelin.vending.IABClient;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Application class holding the shared state of the app: settings, API access, the background
 * update tasks, their listeners and the binding to the {@link SupportService}.
 * <p/>
 * The single instance is stored in a static variable during {@link #onCreate()} and is accessed
 * through {@link #getInstance()}.
 */
public class ApplicationManager extends Application implements DataUsageUpdateListener, UserLocationUpdateListener,
		UserInformationUpdaterListener, SubscriptionUpdateListener, ServerCollectionUpdateListener {

	/**
	 * Tag used for every Crashlytics log line written by this class.
	 */
	public static final String TAG = "ApplicationManager";

	public static final String SWITCHSERVER = "SWITCH_SERVER";

	// region Tasks
	private APIAsyncTask <Void, Void, Void> taskServerUpdater;
	/**
	 * Each task field holds one APIAsyncTask. Its middle type parameter is what onProcessUpdate
	 * receives and its last is what doWork returns to onPostExecute. The matching start method
	 * replaces a finished task with a new one, because an AsyncTask can execute only once.
	 */
	private APIAsyncTask <Void, UserData, Void> taskUserInfo;
	private APIAsyncTask <Void, UserDataUsage, Void> taskDataUsage;
	private APIAsyncTask <Void, UserLocation, Void> taskLocationUpdater;
	private APIAsyncTask <Void, SubscriptionData, Void> taskSubscriptionUpdater;
	private APIAsyncTask <Void, Void, AppUpdate> taskUpdateChecker;
	private APIAsyncTask <Void, Void, PaymentMethods> taskUpdatePaymentMethods;

	/**
	 * Payment details kept only in memory through setPaymentData, getPaymentData and
	 * clearPaymentData; nothing in this class saves them.
	 */
	private PaymentData paymentData;

	// endregion

	// region Listeners/Callbacks Variables

	private List <UserInformationUpdaterListener> userInformationUpdaterListeners;
	/**
	 * Every list is built as a CopyOnWriteArrayList in initAsyncCallbackListeners. A listener can
	 * therefore register or unregister while a fan-out loop is iterating, because the loop walks a
	 * snapshot. These fields stay null until that method runs.
	 */
	private List <DataUsageUpdateListener> dataUsageUpdateListeners;
	private List <ServerCollectionUpdateListener> serverCollectionUpdateListeners;
	private List <UserLocationUpdateListener> userLocationUpdateListeners;
	private List <SubscriptionUpdateListener> subscriptionUpdateListeners;

	// endregion

	// region Singleton Variable
	/**
	 * Static ApplicationManager instance to be used by all classes within the application
	 */
	private static ApplicationManager sInstance;
	// endregion

	// region Timer Settings/Intervals
	public static int dataUpdateSeconds = 360;
	/**
	 * These seconds values appear in this class only in the onPreExecute log lines; each task here
	 * runs once per start call and does not repeat by itself.
	 */
	public static int infoUpdateSeconds = 360;
	public static int locationUpdateSeconds =5;
	public static int subscriptionUpdateSeconds =360;
	/**
	 * Passed to TimeDateHelper.delayHours when startUpdaterTimerTask schedules the automatic
	 * update check. With 24 the check fires once, a day after scheduling.
	 */
	private int timerUpdateCheckerHours = 24;
	// endregion

	// region Support Service Variables
	private SupportService mSupportService;
	public static final String SELECTED_SERVER = "SELECTED_SERVER";
	public static final String SELECTED_SERVER_TYPE = "SELECTED_SERVER_TYPE";
	// endregion

	// region Helpers/Manager Classes

	private ConnectionManager mConnectionManager;
	/**
	 * Built from the stored API token by initAPI or getSubscriptionPackages, and reset to null by
	 * destroy. Every task's doWork dereferences it, so it must exist before a task is started.
	 */
	private APICommunicator apiCommunicator;
	private SettingsManager mSettingsManager;
	private VPNHelper mVPNHelper;
	private DrawerHelper drawerHelper;
	// endregion

	// region states
	private boolean subscriptionDataChanged = false;

	// endregion

	// region First Time Authorization Code Constants
	public static final int GRANT_VPN_PERMISSION = 1;

	// endregion

	// region Fields

	private Map <ServerType, ServerCollection> serverCollections;
	/**
	 * The timer and its task are replaced together by startUpdaterTimerTask, and the timer is
	 * cancelled in destroy.
	 */
	private Timer timerUpdateChecker;
	private TimerTask timerTaskUpdateChecker;
	/**
	 * Set only when the location task receives a non-null response, so a failed fetch leaves the
	 * previous location in place.
	 */
	private UserLocation lastLocation;
	/**
	 * Single slot filled by registerAppUpdateCallback and cleared by unregisterAppUpdateCallback;
	 * the update task checks it for null before use.
	 */
	private OnUpdateCheckCallback updateCheckCallback;

	// endregion
	// region Intent Constants
	public static final String ACTION_PAUSE_VPN = "com.meldelin.pause_vpn";
	public static final String ACTION_RESUME_VPN = "com.meldelin.resume_vpn";
	public static final String ACTION_START_LAST_VPN = "com.meldelin.start_last_vpn";
	public static final String AUTO_CONNECT = "com.meldelin.auto_connect";
	/**
	 * Action set on the intent that startSupportService binds with.
	 */
	public static final String ACTION_START_SUPPORT_SERVICE = "com.meldelin.start_support_service";

	/**
	 * Static default, replaced only when the payment method task returns a non-null result.
	 */
	public static PaymentMethods paymentMethods = PaymentMethods.DEFAULT;

	// endregion

	/**
	 * Initial starting method called when the application is first launched.
	 * <p>This stores the ApplicationManager as a singular instance, sets up crash reporting and
	 * analytics, and creates the {@link SettingsManager}, {@link ConnectionManager} and {@link DrawerHelper}.
	 */
	@Override
	public void onCreate( ) {
		// The framework's onCreate runs first, before any of this object's own setup.
		super.onCreate( );

		// Only the first instance is stored, so getInstance keeps returning it.
		if( sInstance == null ) {
			sInstance = this;
		}

		// Crash reporting is set up before the first Crashlytics.log call below, so those log
		// lines go to an initialized kit.
		Fabric.with( this,
				new Crashlytics.Builder( )
						.core( new CrashlyticsCore.Builder( )
								.disabled( false )
								.build( ) )
						.build( ),
				new Answers( ) );

		Crashlytics.log( Log.DEBUG, TAG, "onCreate: Init Settings Manager" );
		// Built first because quickStart, getStartIntent and onConfigurationChanged all read
		// preferences and user data from it.
		this.mSettingsManager = new SettingsManager( sInstance );

		Crashlytics.log( Log.DEBUG, TAG, "onCreate: Init Connection Manager" );
		mConnectionManager = new ConnectionManager( sInstance );

		// The drawer helper is a shared singleton; this only keeps a reference to it.
		this.drawerHelper = DrawerHelper.getInstance( );
	}

	/**
	 * Called from quickStart and startSupportService. A later call keeps the existing client even
	 * if the stored token has changed since.
	 */
	public void initAPI( ) {
		// The client keeps the token read at creation. Logging out (getStartIntent with an empty
		// token) runs destroy, which sets the client back to null for the next token.
		if( apiCommunicator == null )
			apiCommunicator = new APICommunicator( getDefaultSettings( ).getUserData( ).getApiToken( ) );
	}

	/**
	 * If the API token is empty, the LoginActivity should be started instead. In this case, this will return false.
	 * However if the quickstart is completed successfully, then this will return true.
	 *
	 * @return true if the quick start was successful, otherwise false. Will return false if the user session has expired (API token does not exist)
	 */
	public boolean quickStart( ) {
		// Callers use the returned flag to pick between the login screen and the normal start.
		Crashlytics.log( Log.DEBUG, TAG, "quickStart: Performing application quickstart" );
		boolean success;

		// Makes sure that a valid user session is started
		if( this.mSettingsManager.getUserData( ).getApiToken( ).isEmpty( ) ) {
			Crashlytics.log( Log.DEBUG, TAG, "quickStart: Invalid login session, should start login activity" );
			success = false;
		} else {
			// The API client is created before initPostLoginProcesses, which binds the support
			// service and builds the listener lists.
			success = true;
			initAPI( );
			initPostLoginProcesses( );

			// The server cache is loaded on its own thread so this method returns without waiting.
			// Until onAvailable assigns the map, getServerCollection returns null.
			new Thread( new Runnable( ) {
				@Override
				public void run( ) {
					mSettingsManager.loadCache( new OnDataRetrieved <Map <ServerType, ServerCollection>>( ) {
						@Override
						public void onAvailable( Map <ServerType, ServerCollection> data ) {
							Crashlytics.log( Log.DEBUG, TAG, "Cache loaded and assigned in post login quickStart thread" );
							serverCollections = data;
						}
					} );
				}
			} ).start( );
		}
		// The result is true exactly when the stored token is non-empty.
		return success;
	}

	/**
	 * The log text lists the steps, but the work done here is getting the VPN helper once and
	 * starting the support service, which does the rest.
	 */
	public void initPostLoginProcesses( ) {
		Crashlytics.log( Log.DEBUG, TAG, "initPostLoginProcesses: Initializing Post Login Processes: " +
				"\n- initAsyncCallbacks" +
				"\n- createAsyncTasks" +
				"\n- instantiating tasks" +
				"\n- Instantiating VPNHelper" +
				"\n- Starting VPN Service" );

		// Initializes VPNHelper
		if( this.mVPNHelper == null )
			this.mVPNHelper = VPNHelper.getInstance( );

		// Starts the support service, which registers the callback listeners and binds the service
		startSupportService( );

	}

	/**
	 * Registers the callback listeners, initializes the API and binds the Support service
	 */
	private void startSupportService( ) {
		// Lists are built and the client created before binding, so the register methods, which
		// read the lists without a null check, work once the service connects.
		initAsyncCallbackListeners( );
		initAPI( );
		// BIND_AUTO_CREATE creates the service if it is not running. When bindService returns
		// false, the connection callbacks never arrive and mSupportService stays null.
		Intent intent = new Intent( this, SupportService.class ).setAction( ACTION_START_SUPPORT_SERVICE );

		Crashlytics.log( Log.DEBUG, TAG, "startSupportService: Binding Support Service to " + TAG );

		if( bindService( intent, mSupportServiceConnection, BIND_AUTO_CREATE ) ) {
			Crashlytics.log( Log.INFO, TAG, "startSupportService: SUPPORT SERVICE BOUND SUCCESS " );
		} else {
			Crashlytics.log( Log.INFO, TAG, "startSupportService: SUPPORT SERVICE BOUND FAILED" );
		}
	}

	/**
	 * Initializes all the asynchronous callback listeners to handle all information/configuration observables
	 * and so the relevant callbacks and set them up
	 */
	public void initAsyncCallbackListeners( ) {
		// Registers one built-in listener per update kind, which saves valid data or only logs it.
		Crashlytics.log( Log.DEBUG, TAG, "initAsyncCallbacks: Registering Async callbacks" );

		// Each list is built once. A repeat call keeps the existing list and its listeners, so the
		// built-in listener is not added twice.
		if( userInformationUpdaterListeners == null ) {
			userInformationUpdaterListeners = new CopyOnWriteArrayList <>( );
			userInformationUpdaterListeners.add( new UserInformationUpdaterListener( ) {
				@Override
				public void onInformationUpdate( boolean validData, UserData information ) {
					Crashlytics.log( Log.DEBUG, TAG, "onLocationUpdate: New UserData received[" + validData + "]" );

					// Only valid updates are saved. On failure the task passes a null object, so
					// this check keeps null out of local storage.
					if( validData )
						mSettingsManager.saveLocalStorage( information );

				}
			} );
		}

		if( dataUsageUpdateListeners == null ) {
			dataUsageUpdateListeners = new CopyOnWriteArrayList <>( );
			dataUsageUpdateListeners.add( new DataUsageUpdateListener( ) {

				@Override
				public void onDataUsageUpdate( boolean validData,
											   UserDataUsage information ) {
					Crashlytics.log( Log.DEBUG, TAG, "onDataUsageUpdate: New DataUsage update received [" + validData + "]" );

					if( validData )
						mSettingsManager.saveLocalStorage( information );

				}
			} );
		}

		if( userLocationUpdateListeners == null ) {
			userLocationUpdateListeners = new CopyOnWriteArrayList <>( );
			// The built-in location listener only logs; locations are kept in lastLocation by the
			// task, not saved to storage.
			userLocationUpdateListeners.add( new UserLocationUpdateListener( ) {
				@Override
				public void onLocationUpdate( boolean validData, UserLocation information ) {
					Crashlytics.log( Log.DEBUG, TAG, "onLocationUpdate: New UserLocation update received [" + validData + "]" );

				}
			} );
		}

		if( subscriptionUpdateListeners == null ) {
			subscriptionUpdateListeners = new CopyOnWriteArrayList <>( );
			subscriptionUpdateListeners.add( new SubscriptionUpdateListener( ) {
				@Override
				public void onSubscriptionUpdate( boolean validData,
												  SubscriptionData previousData,
												  SubscriptionData updatedData ) {
					Crashlytics.log( Log.DEBUG, TAG, "onSubscriptionUpdate: New SubscriptionData update received[" + validData + "]" );

					// On failure the subscription task passes null as updatedData, so only the
					// valid case is saved.
					if( validData )
						mSettingsManager.saveLocalStorage( updatedData );

				}
			} );
		}

		if( serverCollectionUpdateListeners == null ) {
			serverCollectionUpdateListeners = new CopyOnWriteArrayList <>( );
			// The built-in server collection listener only logs; saving happens in the server
			// task's onPostExecute.
			serverCollectionUpdateListeners.add( new ServerCollectionUpdateListener( ) {
				@Override
				public void onCollectionUpdate( boolean validData,
												Map <ServerType, ServerCollection> information ) {
					Crashlytics.log( Log.DEBUG, TAG, "onCollectionUpdate: New Server Collection received[" + validData + "]" );
				}
			} );
		}
	}

	/**
	 * Defines the actual task that will be run to update the users server lists.
	 */
	private void createServerUpdaterTask( ) {
		// Fetches the free, premium and private server lists in turn into the shared
		// serverCollections map, then saves each list or falls back to the cached copy, and
		// notifies listeners.
		this.taskServerUpdater = new APIAsyncTask <>( new OnAsyncTaskCallback <Void, Void, Void>( ) {
			@Override
			public void onPreExecute( ) {
				Crashlytics.log( Log.DEBUG, TAG, "onPreExecute: Updating All Server Lists" );

				// Cancelling here, before doWork runs, makes the first isCancelled check in doWork
				// return before any API call.
				if( !getInstance( ).getConnectionManager( ).isOnline( ) ) {
					Crashlytics.log( Log.DEBUG, TAG, "onPreExecute: Cancelling task, no internet connection" );
					taskServerUpdater.cancel( true );
				}
			}

			@Override
			public Void doWork( Void... voids ) {
				Crashlytics.log( Log.DEBUG, TAG, "doWork: Performing list server updates" );

				// CANCEL IN BETWEEN HERE
				if( taskServerUpdater.isCancelled( ) ) {
					Crashlytics.log( Log.DEBUG, TAG, "doWork: Server List task cancelled" );
					return null;
				}

				// A fresh map replaces the shared field before fetching. While the fetch runs,
				// getServerCollection reads this map, so a type not yet fetched returns null.
				serverCollections = new HashMap <>( );

				Crashlytics.log( Log.DEBUG, TAG, "doWork: Updating Free Server list" );
				// Each list request is a blocking API call. A failed request leaves null in the
				// map for that type, and onPostExecute handles that case.
				ServerCollection freeCollection = apiCommunicator.getFreeServerList( );
				serverCollections.put( ServerType.Free, freeCollection );

				// CANCEL IN BETWEEN HERE
				if( taskServerUpdater.isCancelled( ) ) {
					Crashlytics.log( Log.DEBUG, TAG, "doWork: Server List task cancelled" );
					return null;
				}

				Crashlytics.log( Log.DEBUG, TAG, "doWork: Updating Premium Server list" );
				ServerCollection premiumCollection = apiCommunicator.getPremiumServerList( );
				serverCollections.put( ServerType.Premium, premiumCollection );

				// CANCEL IN BETWEEN HERE
				if( taskServerUpdater.isCancelled( ) ) {
					Crashlytics.log( Log.DEBUG, TAG, "doWork: Server List task cancelled" );
					return null;
				}

				Crashlytics.log( Log.DEBUG, TAG, "doWork: Updating Private Server list" );
				ServerCollection privateCollection = apiCommunicator.getPrivateServerList( );
				serverCollections.put( ServerType.Private, privateCollection );

				// These null checks only log; replacing missing lists is left to onPostExecute.
				if(serverCollections.get( ServerType.Free) == null)
					Crashlytics.log( 0,TAG,"358 ServerCollections Free is null" );
				if(serverCollections.get( ServerType.Premium) == null)
					Crashlytics.log( 0,TAG,"360 ServerCollections Premium is null" );
				if(serverCollections.get( ServerType.Private) == null)
					Crashlytics.log( 0,TAG,"362 ServerCollections Private is null" );


				// The results reach onPostExecute through the serverCollections field, not through
				// this return value.
				return null;
			}

			@Override
			public void onProcessUpdate( final Void aVoid ) {

			}

			@Override
			public void onPostExecute( Void aVoid ) {
				// For each type, a fetched list is saved to the cache, and a missing one is
				// replaced in the map by the cached copy. Listeners therefore receive a full map
				// whenever a cached copy exists.
				Crashlytics.log( Log.DEBUG, TAG, "onPostExecute: Completed server list update, saving to cache in separate thread" );


				Crashlytics.log( Log.DEBUG, TAG, "onPostExecute: Server lists populated from server, saving to cache" );

				// Save each received list, or fall back to the cached list when none was received
				ServerCollection freeServers = serverCollections.get( ServerType.Free );
				// Example: if the free list came back and the premium one was null, the free list
				// is saved, and the premium entry becomes
				// mSettingsManager.getServerCollection(Premium).
				if(freeServers != null) {
					Crashlytics.log( Log.DEBUG, TAG, "onProcessUpdate: Saving Free Server Collection" );
					mSettingsManager.saveCollection( freeServers );
				}else{
					Crashlytics.log( Log.DEBUG, TAG, "onProcessUpdate: No Free Server list data received" );
					Crashlytics.log( Log.DEBUG, TAG, "run: Attempting to load cached data for Free servers" );
					ServerCollection cachedFreeServers = mSettingsManager.getServerCollection( ServerType.Free );
					if( cachedFreeServers.getVpnServers( ) != null )
						Crashlytics.log( Log.DEBUG, TAG, "run: " + cachedFreeServers.getVpnServers( ).size( ) + " Free Cached Servers found" );
					else
						Crashlytics.log( Log.DEBUG, TAG, "run: No Free Cached Servers available" );

					// The cached copy is put back into the shared map so getServerCollection and
					// the listeners see it; it is not saved again.
					serverCollections.put( ServerType.Free, cachedFreeServers );
					if(serverCollections.get( ServerType.Free) == null)
						Crashlytics.log( 0,TAG,"402 ServerCollections Free Cache is null" );

				}

				ServerCollection premiumServers = serverCollections.get( ServerType.Premium );
				if(premiumServers != null) {
					Crashlytics.log( Log.DEBUG, TAG, "onProcessUpdate: Saving Premium Server Collection" );
					mSettingsManager.saveCollection( premiumServers );
				}else{
					Crashlytics.log( Log.DEBUG, TAG, "onProcessUpdate: No Premium Server list data received" );
					Crashlytics.log( Log.DEBUG, TAG, "run: Attempting to load cached data for Premium servers" );
					ServerCollection cachedPremiumServers = mSettingsManager.getServerCollection( ServerType.Premium );
					if( cachedPremiumServers.getVpnServers( ) != null )
						Crashlytics.log( Log.DEBUG, TAG, "run: " + cachedPremiumServers.getVpnServers( ).size( ) + " Premium Cached Servers found" );
					else
						Crashlytics.log( Log.DEBUG, TAG, "run: No Premium Cached Servers available" );

					serverCollections.put( ServerType.Premium, cachedPremiumServers );
					if(serverCollections.get( ServerType.Premium) == null)
						Crashlytics.log( 0,TAG,"420 ServerCollections Premium Cache is null" );

				}

				ServerCollection privateServers = serverCollections.get( ServerType.Private );
				if(privateServers != null) {
					Crashlytics.log( Log.DEBUG, TAG, "onProcessUpdate: Saving Private Server Collection" );
					mSettingsManager.saveCollection( privateServers );
				}else{
					Crashlytics.log( Log.DEBUG, TAG, "onProcessUpdate: No Private Server List data received" );
					Crashlytics.log( Log.DEBUG, TAG, "run: Attempting to load cached data for Private servers" );
					ServerCollection cachedPrivateServers = mSettingsManager.getServerCollection( ServerType.Private );
					if( cachedPrivateServers.getVpnServers( ) != null )
						Crashlytics.log( Log.DEBUG, TAG, "run: " + cachedPrivateServers.getVpnServers( ).size( ) + " Private Cached Servers found" );
					else
						Crashlytics.log( Log.DEBUG, TAG, "run: No Private Cached Servers available" );

					serverCollections.put( ServerType.Private, cachedPrivateServers );
					if(serverCollections.get( ServerType.Private) == null)
						Crashlytics.log( 0,TAG,"439 ServerCollections Cache Private is null" );
				}

				Crashlytics.log( Log.INFO, TAG, "run: Save to cache complete" );
				Crashlytics.log( Log.DEBUG, TAG, "onPostExecute: Completed saving servers to cache" );

				// Listeners get true even when some or all lists came from the cache instead of
				// the server.
				onCollectionUpdate( true, serverCollections );
			}

			@Override
			public void onCancelled( ) {
				Crashlytics.log( Log.DEBUG, TAG, "onCancelled: " + getTaskName( ) + " cancelled" );
			}

			@Override
			public String getTaskName( ) {
				return "User Information Updater Task";
			}
		} );

	}

	/**
	 * Fetches UserData once, saves it and notifies the user information listeners.
	 */
	private void createUserInfoUpdaterTask( ) {
		taskUserInfo = new APIAsyncTask <>( new OnAsyncTaskCallback <Void, UserData, Void>( ) {
			@Override
			public void onPreExecute( ) {
				Crashlytics.log( Log.DEBUG, TAG, "onPreExecute: Updating User Information on frequency of " + infoUpdateSeconds + "s" );
				if( !getInstance( ).getConnectionManager( ).isOnline( ) ) {
					Crashlytics.log( Log.DEBUG, TAG, "onPreExecute: Cancelling task, no internet connection" );
					taskUserInfo.cancel( true );
				}
			}

			@Override
			public Void doWork( Void...voids ) {
				Crashlytics.log( Log.DEBUG, TAG, "doWork: Updating UserData" );
				Crashlytics.log( Log.DEBUG, TAG, "doWork: Starting UserData update via API call" );
				UserData data = apiCommunicator.getUserData( );
				Crashlytics.log( Log.DEBUG, TAG, "doWork: UserData received" );
				// onProcessUpdate is called directly inside doWork rather than through a progress
				// step. Saving and listener notification therefore run on the thread running
				// doWork.
				onProcessUpdate(data);
				return null;
			}

			@Override
			public void onProcessUpdate( final UserData userInformation ) {
				Crashlytics.log( Log.DEBUG, TAG, "onProcessUpdate: Update" );
				// A null response notifies with false and null, so listeners must check the flag
				// before using the object.
				if( userInformation == null ) {
					Crashlytics.log( Log.ERROR, TAG, "doWork: UserInformation is null" );
					onInformationUpdate( false, userInformation );
				} else {
					Crashlytics.log( Log.DEBUG, TAG, "doWork: saving UserInformation" );
					// Saved before notifying, so a listener that reads SettingsManager sees the
					// new data.
					mSettingsManager.saveLocalStorage( userInformation );

					Crashlytics.log( Log.DEBUG, TAG, "onProcessUpdate: Notifying of successful User Information update" );
					onInformationUpdate( true, userInformation );
				}
			}

			@Override
			public void onPostExecute( Void aVoid ) {
				Crashlytics.log( Log.DEBUG, TAG, "onPostExecute: User Information update loop completed" );
			}

			@Override
			public void onCancelled() {
				Crashlytics.log( Log.DEBUG, TAG, "onCancelled: " + getTaskName( ) + " cancelled" );
			}

			@Override
			public String getTaskName() {
				return "User Information Updater Task";
			}
		} );
	}

	/**
	 * Fetches the user's location once, keeps it in lastLocation and notifies the location
	 * listeners.
	 */
	private void createLocationUpdaterTask( ) {
		taskLocationUpdater = new APIAsyncTask <>( new OnAsyncTaskCallback <Void, UserLocation, Void>( ) {
			@Override
			public void onPreExecute( ) {
				Crashlytics.log( Log.DEBUG, TAG, "onPreExecute: Updating User Location on frequency of " + locationUpdateSeconds + "s" );
				if( !getInstance( ).getConnectionManager( ).isOnline( ) ) {
					Crashlytics.log( Log.DEBUG, TAG, "onPreExecute: Cancelling task, no internet connection" );
					taskLocationUpdater.cancel( true );
				}
			}

			@Override
			public Void doWork( Void...voids ) {
				Crashlytics.log( Log.DEBUG, TAG, "doWork: Updating User Location" );
				Crashlytics.log( Log.DEBUG, TAG, "doWork: Starting User Location update via API call" );
				UserLocation userLocation = apiCommunicator.getLocationUpdate( );
				Crashlytics.log( Log.DEBUG, TAG, "doWork: userLocation received" );
				// As in the other update tasks, the result is handled in the same thread as
				// doWork.
				onProcessUpdate(userLocation);
				return null;
			}

			@Override
			public void onProcessUpdate( final UserLocation userLocation ) {
				Crashlytics.log( Log.DEBUG, TAG, "onProcessUpdate: Update" );
				if( userLocation == null ) {
					Crashlytics.log( Log.ERROR, TAG, "doWork: UserLocation is null" );
					onLocationUpdate( false, userLocation );
				} else {
					// Kept only in memory; a failed fetch does not clear the previous value.
					lastLocation = userLocation;

					Crashlytics.log( Log.DEBUG, TAG, "onProcessUpdate: Notifying of successful update of user location information update" );
					onLocationUpdate( true, userLocation );
				}
			}

			@Override
			public void onPostExecute( Void aVoid ) {
				Crashlytics.log( Log.DEBUG, TAG, "onPostExecute: User Location update loop completed" );
			}

			@Override
			public void onCancelled() {
				Crashlytics.log( Log.DEBUG, TAG, "onCancelled: " + getTaskName( ) + " " );
			}

			@Override
			public String getTaskName() {
				return "User Location Updater Task";
			}
		} );
	}

	/**
	 * Fetches data usage once, saves it and notifies the data usage listeners.
	 */
	private void createDataUsageUpdaterTask( ) {
		taskDataUsage = new APIAsyncTask <>( new OnAsyncTaskCallback <Void, UserDataUsage, Void>( ) {
			@Override
			public void onPreExecute( ) {
				Crashlytics.log( Log.DEBUG, TAG, "onPreExecute: Updating Data Usage on frequency of " + dataUpdateSeconds + "s" );
				if( !getInstance( ).getConnectionManager( ).isOnline( ) ) {
					Crashlytics.log( Log.DEBUG, TAG, "onPreExecute: Cancelling task, no internet connection" );
					taskDataUsage.cancel( true );
				}
			}

			@Override
			public Void doWork( Void... voids ) {
				Crashlytics.log( Log.DEBUG, TAG, "doWork: Updating UserDataUsage" );
				Crashlytics.log( Log.DEBUG, TAG, "doWork: Starting UserDataUsage update via API call" );
				UserDataUsage dataUsage = apiCommunicator.getDataUsageInformation( );
				Crashlytics.log( Log.DEBUG, TAG, "doWork: dataUsage received" );
				// Handled directly in doWork, so saving and notifying run on the worker thread.
				onProcessUpdate( dataUsage );
				return null;
			}

			@Override
			public void onProcessUpdate( final UserDataUsage dataUsage ) {
				Crashlytics.log( Log.DEBUG, TAG, "onProcessUpdate: Update" );
				if( dataUsage == null ) {
					Crashlytics.log( Log.ERROR, TAG, "doWork: DataUsage is null" );
					onDataUsageUpdate( false, dataUsage );
				} else {
					Crashlytics.log( Log.DEBUG, TAG, "doWork: saving DataUsage" );
					// Saved before listeners are told, matching the user information task.
					mSettingsManager.saveLocalStorage( dataUsage );

					Crashlytics.log( Log.DEBUG, TAG, "onProcessUpdate: Notifying of successful update of data usage information" );
					onDataUsageUpdate( true, dataUsage );
				}
			}

			@Override
			public void onPostExecute( Void voids ) {
				Crashlytics.log( Log.DEBUG, TAG, "onPostExecute: Data update loop completed" );
			}

			@Override
			public void onCancelled() {
				Crashlytics.log( Log.DEBUG, TAG, "onCancelled: " + getTaskName( ) + " cancelled" );
			}

			@Override
			public String getTaskName() {
				return "User Data Usage Updater Task";
			}
		} );
	}

	/**
	 * Fetches subscription data once, compares it with the stored copy, saves it and passes both
	 * old and new data to the listeners.
	 */
	private void createSubscriptionUpdaterTask( ) {
		taskSubscriptionUpdater = new APIAsyncTask <>( new OnAsyncTaskCallback <Void, SubscriptionData, Void>( ) {
			@Override
			public void onPreExecute( ) {
				Crashlytics.log( Log.DEBUG, TAG, "onPreExecute: Updating User Subscription Information on frequency of " + subscriptionUpdateSeconds + "s" );
				if( !getInstance( ).getConnectionManager( ).isOnline( ) ) {
					Crashlytics.log( Log.DEBUG, TAG, "onPreExecute: Cancelling task, no internet connection" );
					taskSubscriptionUpdater.cancel( true );
				}
			}

			@Override
			public Void doWork( Void...voids ) {
				Crashlytics.log( Log.DEBUG, TAG, "doWork: Updating SubscriptionData" );
				Crashlytics.log( Log.DEBUG, TAG, "doWork: Starting SubscriptionData update via API call" );
				SubscriptionData data = apiCommunicator.updateUserInformation( );
				Crashlytics.log( Log.DEBUG, TAG, "doWork: SubscriptionData received" );
				onProcessUpdate( data );

				return null;
			}

			@Override
			public void onProcessUpdate( final SubscriptionData subscriptionData ) {
				Crashlytics.log( Log.DEBUG, TAG, "onProcessUpdate: Update" );
				// The stored copy is read before saving so listeners can compare previous and
				// updated data.
				SubscriptionData existing = mSettingsManager.getSubscriptionData( );
				// On a null response nothing is saved and the listeners are told with success
				// false, as the user information and data usage tasks do.
				if( subscriptionData == null ) {
					Crashlytics.log( Log.ERROR, TAG, "doWork: SubscriptionData is null" );
					onSubscriptionUpdate( false, existing, null );
				} else {
					// The equal case only logs; saving below happens whether or not the data
					// changed.
					if( existing.equals( subscriptionData ) ) {
						Crashlytics.log( Log.DEBUG, TAG, "doWork: saving SubscriptionData" );
					}

					// Example: stored and fetched data equal gives false; any difference gives
					// true. The value is decided before the new data overwrites the stored copy.
					subscriptionDataChanged = !existing.equals( subscriptionData );
					mSettingsManager.saveLocalStorage( subscriptionData );

					Crashlytics.log( Log.DEBUG, TAG, "onProcessUpdate: Notifying of successful User Information update" );
					// existing is passed as previousData even when equal to the new data.
					onSubscriptionUpdate( true, existing, subscriptionData );
				}
			}

			@Override
			public void onPostExecute( Void aVoid ) {
				Crashlytics.log( Log.DEBUG, TAG, "onPostExecute: User Subscription Information update loop completed" );
			}

			@Override
			public void onCancelled() {
				Crashlytics.log( Log.DEBUG, TAG, "onCancelled: " + getTaskName( ) + " cancelled" );
			}

			@Override
			public String getTaskName() {
				return "User Subscription Information Updater Task";
			}
		} );
	}

	/**
	 * Asks the API once whether an app update exists, saves the answer and reports it by toast
	 * and, when registered, through updateCheckCallback.
	 */
	private void createUpdaterTask( ) {
		taskUpdateChecker = new APIAsyncTask <>( new OnAsyncTaskCallback <Void, Void, AppUpdate>( ) {
			@Override
			public void onPreExecute( ) {
				Crashlytics.log( Log.DEBUG, TAG, "onPreExecute: Checking for updates via Task" );
				if( !getInstance( ).getConnectionManager( ).isOnline( ) ) {
					Crashlytics.log( Log.DEBUG, TAG, "onPreExecute: Cancelling task, no internet connection" );
					taskUpdateChecker.cancel( true );
				}
			}

			@Override
			public AppUpdate doWork( Void...voids ) {


				// This returns early when onPreExecute cancelled the task because the device was
				// offline.
				if( taskUpdateChecker.isCancelled( ) ) {
					Crashlytics.log( Log.DEBUG, TAG, "doWork: Check for updates task cancelled" );
					return null;
				}

				Crashlytics.log( Log.DEBUG, TAG, "doWork: Checking for updates" );
				AppUpdate response = apiCommunicator.checkUpdate( );

				// Only a non-null response is saved; the result is also returned for
				// onPostExecute.
				if( response != null )
					mSettingsManager.saveLocalStorage( response );

				Crashlytics.log( Log.DEBUG, TAG, "doWork: Update response" );

				return response;
			}

			@Override
			public void onProcessUpdate( Void aVoid ) {

			}

			@Override
			public void onPostExecute( final AppUpdate appUpdate ) {
				Crashlytics.log( Log.DEBUG, TAG, "onPostExecute: Complete Update Check task" );

				// region No Response
				if( appUpdate == null ) {
					Crashlytics.log( Log.ERROR, TAG, "onPostExecute: App update response is null" );
					Crashlytics.log( Log.DEBUG, TAG, "Showing toast" );
					Toast.makeText( getInstance( ), getString( R.string.toast_unable_to_check_update ), Toast.LENGTH_SHORT )
							.show( );
					if( updateCheckCallback != null )
						updateCheckCallback.updateCheckComplete( false, appUpdate );
				}
				// endregion

				// region Update Required
				else if( appUpdate.shouldUpdate( getApplicationContext( ) ) ) {
					Crashlytics.log( Log.DEBUG, TAG, "onPostExecute: Update is required" );
					Crashlytics.log( Log.DEBUG, TAG, "Showing toast" );
					Toast.makeText( getInstance( ), getString( R.string.toast_update_available ), Toast.LENGTH_SHORT )
							.show( );

					// The callback is run on its activity's UI thread. Any exception from
					// getActivity or runOnUiThread is caught and logged, so this step does not
					// crash.
					if( updateCheckCallback != null ) {
						try {
							updateCheckCallback.getActivity( ).runOnUiThread( new Runnable( ) {
								@Override
								public void run( ) {
									Crashlytics.log( Log.DEBUG, TAG, "Creating Update dialog from ApplicationManager OnUpdateCheck callback" );
									updateCheckCallback.updateCheckComplete( true, appUpdate );
								}
							} );
						} catch( Exception e ) {
							e.printStackTrace( );
							Crashlytics.log( Log.ERROR, TAG, "Exception occured whil attempting to process OnAppUpdate callback. " +
									"Most likely cause is the update was running and the user closes preferences to early.\n" +
									e.toString( ) );
						}
					}
				}
				// endregion

				// region No Update required callback
				else {
					// The registered callback is not called in this case; only the toast reports
					// it.
					Crashlytics.log( Log.INFO, TAG, "onPostExecute: Latest application version installed" );
					Crashlytics.log( Log.DEBUG, TAG, "Showing toast" );
					Toast.makeText( getInstance( ), getString( R.string.latest_version_installed ), Toast.LENGTH_SHORT )
							.show( );
				}
				// endregion
			}

			@Override
			public void onCancelled() {
				Crashlytics.log( Log.DEBUG, TAG, "onCancelled: " + getTaskName( ) + " cancelled" );
			}

			@Override
			public String getTaskName() {
				return "Update Check Task";
			}
		} );
	}

	/**
	 * Returns the instance stored by onCreate. Before that it returns null; nothing is created
	 * here.
	 */
	public static ApplicationManager getInstance( ) {
		Crashlytics.log( Log.DEBUG, TAG, "getInstance: Getting ApplicationManager instance" );

		if( sInstance == null ) {
			Crashlytics.log( Log.DEBUG, TAG, "getInstance: Create new Application Instance, this may be a big problem as it should never happen." );
		}

		return sInstance;
	}

	@Override
	public void onConfigurationChanged( Configuration newConfig ) {
		// The locale saved in preferences is set on the new configuration before it reaches the
		// framework, so a system change keeps the app's chosen language.
		newConfig.setLocale( LocaleHelper.getLocale( mSettingsManager.getPrefLanguage( ).get( ) ) );
		super.onConfigurationChanged( newConfig );
	}

	/**
	 * Returns null until the cache load or the server task has filled the map, and also for a type
	 * missing from the map.
	 */
	public ServerCollection getServerCollection( ServerType serverType ) {
		if( serverCollections == null ) {
			Crashlytics.log( Log.DEBUG, TAG, "getServerCollection: Server Collections null" );
			return null;
		} else {
			return serverCollections.get( serverType );
		}
	}

	public SettingsManager getDefaultSettings( ) {
		return mSettingsManager;
	}

	// region UserInformationMonitor

	public void registerUserInformationMonitorCallback( UserInformationUpdaterListener listener ) {
		// Requires initAsyncCallbackListeners to have run, because the list is read without a null
		// check. A listener already present by equals is ignored with an error log.
		if( userInformationUpdaterListeners.contains( listener ) ) {
			Crashlytics.log( Log.ERROR, TAG, "registerUserInformationMonitorCallback: Callback already added" );
		} else {
			Crashlytics.log( Log.DEBUG, TAG, "registerUserInformationMonitorCallback: Registering callback " );
			userInformationUpdaterListeners.add( listener );
		}
	}

	public void unregisterUserInformationMonitorCallback( UserInformationUpdaterListener listener ) {
		// Removing an unknown listener, also before the lists are made, only logs. It does not throw.
		if( userInformationUpdaterListeners != null && userInformationUpdaterListeners.contains( listener ) ) {
			Crashlytics.log( Log.DEBUG, TAG, "unregisterUserInformationMonitorCallback: Removing callback" );
			userInformationUpdaterListeners.remove( listener );
		} else {
			Crashlytics.log( Log.ERROR, TAG, "unregisterUserInformationMonitorCallback: callback doesn't exist" );
		}
	}

	// endregion

	// region UserLocationMonitor

	public void registerUserLocationUpdaterCallback( UserLocationUpdateListener listener ) {
		// Same rules as the other register methods: the list must exist, and duplicates are
		// ignored.
		if( userLocationUpdateListeners.contains( listener ) ) {
			Crashlytics.log( Log.ERROR, TAG, "registerUserLocationUpdaterCallback: Callback already added" );
		} else {
			Crashlytics.log( Log.DEBUG, TAG, "registerUserLocationUpdaterCallback: Registering callback " );
			userLocationUpdateListeners.add( listener );
		}
	}

	public void unregisterUserLocationUpdaterCallback( UserLocationUpdateListener listener ) {
		// Unlike the user information and subscription variants, this reads the list without a
		// null check, so the lists must already exist.
		if( userLocationUpdateListeners.contains( listener ) ) {
			Crashlytics.log( Log.DEBUG, TAG, "unregisterUserLocationUpdaterCallback: Removing callback" );
			userLocationUpdateListeners.remove( listener );
		} else {
			Crashlytics.log( Log.ERROR, TAG, "unregisterUserLocationUpdaterCallback: callback doesn't exist" );
		}
	}

	// endregion

	// region DataUsageMonitor

	public void registerDataUsageMonitorCallback( DataUsageUpdateListener listener ) {
		// The list must already exist; a duplicate listener is only logged.
		if( dataUsageUpdateListeners.contains( listener ) ) {
			Crashlytics.log( Log.ERROR, TAG, "registerDataUsageMonitorCallback: Callback already added" );
		} else {
			Crashlytics.log( Log.DEBUG, TAG, "registerDataUsageMonitorCallback: Registering callback " );
			dataUsageUpdateListeners.add( listener );
		}
	}

	public void unregisterDataUsageMonitorCallback( DataUsageUpdateListener listener ) {
		// The list must already exist; removing an unknown listener only logs.
		if( dataUsageUpdateListeners.contains( listener ) ) {
			Crashlytics.log( Log.DEBUG, TAG, "unregisterDataUsageMonitorCallback: Removing callback" );
			dataUsageUpdateListeners.remove( listener );
		} else {
			Crashlytics.log( Log.ERROR, TAG, "unregisterDataUsageMonitorCallback: callback doesn't exist" );
		}
	}

	// endregion

	// region SubscriptionUpdaterCallbacks

	public void registerSubscriptionUpdaterCallback( SubscriptionUpdateListener listener ) {
		// The list must already exist; a duplicate listener is only logged.
		if( subscriptionUpdateListeners.contains( listener ) ) {
			Crashlytics.log( Log.ERROR, TAG, "registerSubscriptionUpdaterCallback: Callback already added" );
		} else {
			Crashlytics.log( Log.DEBUG, TAG, "registerSubscriptionUpdaterCallback: Registering callback " );
			subscriptionUpdateListeners.add( listener );
		}
	}

	public void unregisterSubscriptionUpdaterCallback( SubscriptionUpdateListener listener ) {
		// Safe to call before the lists exist; the null check sends that case to the error log.
		if( subscriptionUpdateListeners != null && subscriptionUpdateListeners.contains( listener ) ) {
			Crashlytics.log( Log.DEBUG, TAG, "unregisterSubscriptionUpdaterCallback: Removing callback" );
			subscriptionUpdateListeners.remove( listener );
		} else {
			Crashlytics.log( Log.ERROR, TAG, "unregisterSubscriptionUpdaterCallback: callback doesn't exist" );
		}
	}

	// endregion

	// region ServerUpdaterCallbacks

	public void registerServerCollectionUpdateListener( ServerCollectionUpdateListener listener ) {
		// The list must already exist; a duplicate listener is only logged.
		if( serverCollectionUpdateListeners.contains( listener ) ) {
			Crashlytics.log( Log.ERROR, TAG, "registerServerCollectionUpdateListener: Callback already added" );
		} else {
			Crashlytics.log( Log.DEBUG, TAG, "registerServerCollectionUpdateListener: Registering callback " );
			serverCollectionUpdateListeners.add( listener );
		}
	}

	public void unregisterServerCollectionUpdateListener( ServerCollectionUpdateListener listener ) {
		// The list must already exist; removing an unknown listener only logs.
		if( serverCollectionUpdateListeners.contains( listener ) ) {
			Crashlytics.log( Log.DEBUG, TAG, "unregisterServerCollectionUpdateListener: Removing callback" );
			serverCollectionUpdateListeners.remove( listener );
		} else {
			Crashlytics.log( Log.ERROR, TAG, "unregisterServerCollectionUpdateListener: callback doesn't exist" );
		}
	}

	// endregion


	public void unregisterCallbacks( ) {
		// Empties the listener lists, including the built-in ones from initAsyncCallbackListeners,
		// and removes the settings preference listener.
		Crashlytics.log( Log.DEBUG, TAG, "unregisterCallbacks: " );

		getDefaultSettings( ).unregisterPreferenceChangeListener( );

		// Lists are cleared, not set to null. A later initAsyncCallbackListeners therefore finds
		// them non-null and does not add the built-in listeners back. The tasks still save their
		// own results before notifying.
		if( subscriptionUpdateListeners != null )
			subscriptionUpdateListeners.clear( );

		if( serverCollectionUpdateListeners != null )
			serverCollectionUpdateListeners.clear( );

		if( subscriptionUpdateListeners != null )
			userLocationUpdateListeners.clear( );

		if( dataUsageUpdateListeners != null )
			dataUsageUpdateListeners.clear( );

		if( userInformationUpdaterListeners != null )
			userInformationUpdaterListeners.clear( );

	}

	/**
	 * Stops background work for the session: the connection manager, every created task, the
	 * update timer, the billing client and the API client.
	 */
	public void destroy( ) {
		Crashlytics.log( Log.DEBUG, TAG, "Destroying ApplicationManager" );

		getConnectionManager( ).destroy( );

		// Each task is cancelled only if it has been created; a task that never started has a null
		// field.
		if( taskServerUpdater != null )
			taskServerUpdater.cancel( true );

		if( taskUpdateChecker != null )
			taskUpdateChecker.cancel( true );

		if( taskLocationUpdater != null )
			taskLocationUpdater.cancel( true );

		if( taskDataUsage != null )
			taskDataUsage.cancel( true );

		if( taskUserInfo != null )
			taskUserInfo.cancel( true );

		if( taskSubscriptionUpdater != null )
			taskSubscriptionUpdater.cancel( true );

		// Cancelling the timer also drops its pending one-shot update check.
		if( timerUpdateChecker != null )
			timerUpdateChecker.cancel( );

		IABClient.destroyInstance( );

		if( apiCommunicator != null ) {
			// Setting the field to null lets the next initAPI build a new client from whatever
			// token is stored then.
			apiCommunicator.destroy( );
			apiCommunicator = null;
		}
	}
	// region Helper

	@Override
	public void onDataUsageUpdate( boolean validData, UserDataUsage information ) {
		// The class implements every listener interface so the tasks can call these methods
		// directly; each one fans the call out to every registered listener in its list. These run
		// on the caller's thread, which for the data, user information, location and subscription
		// tasks is the thread running doWork.
		Crashlytics.log( Log.DEBUG, TAG, "onDataUsageUpdate: Notifying of DataUsage update" );

		for( DataUsageUpdateListener l : dataUsageUpdateListeners ) {
			l.onDataUsageUpdate( validData, information );
		}
	}

	@Override
	public void onInformationUpdate( boolean validData, UserData information ) {
		Crashlytics.log( Log.DEBUG, TAG, "onInformationUpdate: Notifying of Information update" );

		// Iterates a snapshot of the copy-on-write list, so a listener that unregisters during the
		// callback does not break the loop.
		for( UserInformationUpdaterListener l : userInformationUpdaterListeners ) {
			l.onInformationUpdate( validData, information );
		}
	}

	@Override
	public void onLocationUpdate( boolean validData, UserLocation information ) {
		Crashlytics.log( Log.DEBUG, TAG, "onLocationUpdate: Notifying of New location update" );

		for( UserLocationUpdateListener l : userLocationUpdateListeners ) {
			l.onLocationUpdate( validData, information );
		}
	}

	@Override
	public void onSubscriptionUpdate( boolean validData, SubscriptionData previousData, SubscriptionData updatedData ) {
		Crashlytics.log( Log.DEBUG, TAG, "onSubscriptionUpdate: Notifying of New Subscription Data update" );

		// previousData is the stored copy read before saving, so listeners can tell what changed.
		for( SubscriptionUpdateListener l : subscriptionUpdateListeners ) {
			l.onSubscriptionUpdate( validData, previousData, updatedData );
		}
	}

	@Override
	public void onCollectionUpdate( boolean validData, Map <ServerType, ServerCollection> collection ) {
		Crashlytics.log( Log.DEBUG, TAG, "onCollectionUpdate: Notifying of New Server Collection update" );

		// The same map object held in serverCollections is passed, not a copy.
		for( ServerCollectionUpdateListener l : serverCollectionUpdateListeners ) {
			l.onCollectionUpdate( validData, collection );
		}
	}

	// endregion

	// region Task Starter

	public void startUpdaterTask( ) {
		// Every start method follows the same steps: create the task if missing, cancel it if
		// running, replace it if complete, then run it. Example: first call creates and runs it. A
		// later call after it finished sees isTaskComplete true and runs a new task, because a
		// finished task cannot run again.
		if( taskUpdateChecker == null )
			createUpdaterTask( );

		if( taskUpdateChecker.isTaskRunning( ) )
			taskUpdateChecker.cancel( true );

		if( taskUpdateChecker.isTaskComplete( ) ) {
			createUpdaterTask( );
		}

		Crashlytics.log( Log.DEBUG, TAG, "startUpdaterTask: starting updater task" );

		taskUpdateChecker.runTask( );
	}

	public void startPaymentMethodsUpdaterTask( ) {
		// Same create, cancel, replace and run steps as the other start methods.
		if( taskUpdatePaymentMethods == null )
			createPaymentMethodUpdaterTask( );

		if( taskUpdatePaymentMethods.isTaskRunning( ) )
			taskUpdatePaymentMethods.cancel( true );

		if( taskUpdatePaymentMethods.isTaskComplete( ) ) {
			createPaymentMethodUpdaterTask( );
		}

		Crashlytics.log( Log.DEBUG, TAG, "startUpdaterTask: starting payment method updater task" );

		taskUpdatePaymentMethods.runTask( );
	}

	private void createPaymentMethodUpdaterTask( ) {
		// This task skips the online check the other tasks make in onPreExecute, and has no cancel
		// checks in doWork.
		taskUpdatePaymentMethods = new APIAsyncTask <Void, Void, PaymentMethods>( new OnAsyncTaskCallback <Void, Void, PaymentMethods>( ) {
			@Override
			public void onPreExecute( ) {

			}

			@Override
			public PaymentMethods doWork( Void...params ) {
				Crashlytics.log( Log.DEBUG, TAG, "Updating Payment method" );
				return apiCommunicator.getAvailablePaymentMethods( );
			}

			@Override
			public void onProcessUpdate( Void aVoid ) {

			}

			@Override
			public void onPostExecute( PaymentMethods availablePaymentMethods ) {
				// A null result keeps the current value, which is PaymentMethods.DEFAULT until a
				// fetch succeeds.
				if( availablePaymentMethods != null ) {
					Crashlytics.log( Log.DEBUG, TAG, "Setting Payment methods: " + availablePaymentMethods.toString( ) );
					paymentMethods = availablePaymentMethods;
				}
			}

			@Override
			public void onCancelled( ) {

			}

			@Override
			public String getTaskName( ) {
				return "Task Update Payment Methods";
			}
		} );
	}

	public void startLocationUpdaterTask( ) {
		// Same steps as startUpdaterTask. The task fetches the location once per call.
		if( taskLocationUpdater == null )
			createLocationUpdaterTask( );

		if( taskLocationUpdater.isTaskRunning( ) )
			taskLocationUpdater.cancel( true );

		if( taskLocationUpdater.isTaskComplete( ) ) {
			createLocationUpdaterTask( );
		}
		Crashlytics.log( Log.DEBUG, TAG, "startUpdaterTask: starting location updater task" );

		taskLocationUpdater.runTask( );
	}

	public void startSubscriptionUpdaterTask( ) {
		// Same steps as startUpdaterTask, applied to the subscription task.
		if( taskSubscriptionUpdater == null )
			createSubscriptionUpdaterTask( );

		if( taskSubscriptionUpdater.isTaskRunning( ) )
			taskSubscriptionUpdater.cancel( true );

		if( taskSubscriptionUpdater.isTaskComplete( ) ) {
			createSubscriptionUpdaterTask( );
		}
		Crashlytics.log( Log.DEBUG, TAG, "startUpdaterTask: starting subscription updater task" );

		taskSubscriptionUpdater.runTask( );
	}

	public void startDataUsageUpdaterTask( ) {
		// Same steps as startUpdaterTask, applied to the data usage task.
		if( taskDataUsage == null )
			createDataUsageUpdaterTask( );

		if( taskDataUsage.isTaskRunning( ) )
			taskDataUsage.cancel( true );

		if( taskDataUsage.isTaskComplete( ) ) {
			createDataUsageUpdaterTask( );
		}
		Crashlytics.log( Log.DEBUG, TAG, "startUpdaterTask: starting data usage updater task" );

		taskDataUsage.runTask( );
	}

	public void startServerListUpdaterTask( ) {
		// Same steps as startUpdaterTask. Starting again while running cancels the current fetch,
		// which stops before its next list request.
		if( taskServerUpdater == null )
			createServerUpdaterTask( );

		if( taskServerUpdater.isTaskRunning( ) )
			taskServerUpdater.cancel( true );

		if( taskServerUpdater.isTaskComplete( ) ) {
			createServerUpdaterTask( );
		}
		Crashlytics.log( Log.DEBUG, TAG, "startServerListUpdaterTask: starting server list updater task" );

		taskServerUpdater.runTask( );
	}

	public void startUserInfoUpdaterTask( ) {
		// Same steps as startUpdaterTask, applied to the user information task.
		if( taskUserInfo == null )
			createUserInfoUpdaterTask( );

		if( taskUserInfo.isTaskRunning( ) )
			taskUserInfo.cancel( true );

		if( taskUserInfo.isTaskComplete( ) ) {
			createUserInfoUpdaterTask( );
		}
		Crashlytics.log( Log.DEBUG, TAG, "startUserInfoUpdaterTask: starting user info updater task" );

		taskUserInfo.runTask( );
	}

	/**
	 * Starts all the main tasks required for the Application, ie asynchronously
	 */
	public void startMainTasks( ) {
		// Starts one run each of the user information, server list, subscription, location, update
		// check and payment method tasks. Each start call returns once its task is launched.
		Crashlytics.log( Log.DEBUG, TAG, "startMainTasks: Starting main app tasks" );

		startUserInfoUpdaterTask( );
		startServerListUpdaterTask( );
		startSubscriptionUpdaterTask( );
		startLocationUpdaterTask( );
		// This runs an immediate update check, so every call shows one of the update toasts.
		startUpdaterTask( );

		startPaymentMethodsUpdaterTask( );

		boolean checkForUpdates = getDefaultSettings( ).getPrefAutoUpdateCheck( ).get( );

		// The timer is scheduled only when the auto-update preference is on, adding one more check
		// after the configured hours.
		if( checkForUpdates )
			startUpdaterTimerTask( );
	}

	public void startUpdaterTimerTask( ) {
		// A cancelled Timer cannot schedule again, so the old timer and its task are cancelled and
		// both are replaced below, leaving only one pending check.
		if( timerTaskUpdateChecker != null ) {
			Crashlytics.log( Log.DEBUG, TAG, "startUpdaterTimerTask: Cancel current updater task" );
			timerTaskUpdateChecker.cancel( );
			timerUpdateChecker.cancel( );
		}

		Crashlytics.log( Log.DEBUG, TAG, "startUpdaterTimerTask: init updater timer task" );

		timerTaskUpdateChecker = new TimerTask( ) {
			@Override
			public void run( ) {
				Crashlytics.log( Log.INFO, TAG, "run: Running Updater" );

				// The check starts only when the previous update task has finished; if it is still
				// pending or running, this run does nothing. A finished task is replaced because
				// it cannot execute twice.
				if( taskUpdateChecker.getStatus( ) == AsyncTask.Status.FINISHED ) {
					createUpdaterTask( );
					taskUpdateChecker.runTask( );
				}
			}
		};


		Crashlytics.log( Log.DEBUG, TAG, "startUpdaterTimerTask: init updater TASK" );
		// The timer runs as a daemon thread, so it does not keep the process alive.
		timerUpdateChecker = new Timer( TIMER_UPDATE_CHECKER, true );

		Crashlytics.log( Log.DEBUG, TAG, "startUpdaterTimerTask: scheduling auto-updater task" );
		// schedule with a single delay fires once; the check does not repeat unless
		// startUpdaterTimerTask is called again.
		timerUpdateChecker.schedule( timerTaskUpdateChecker, TimeDateHelper.delayHours( timerUpdateCheckerHours ) );
	}

	/**
	 * Name given to the update checker's timer thread.
	 */
	private static final String TIMER_UPDATE_CHECKER = "Update Checker Timer";

	// endregion

	// region Null/first time start checks

	/**
	 * Determines the correct activity to start the application from. ie PermissionsActivity, or Connect.
	 *
	 * @param activity The calling class for the intent
	 * @return The intent containing the correct activity to start the user with
	 */
	public Intent getStartIntent( Context activity ) {
		// The checks go in order and the first match wins: first launch, then empty token, then
		// unfinished tutorial, then connect-on-start, else the plain connect screen. Example: a
		// user past first launch with a token but no finished tutorial gets the promo screen with
		// the tutorial action.
		Crashlytics.log( Log.DEBUG, TAG, "getStartIntent: Determining Intent for application start" );

		boolean first_time = this.mSettingsManager.getPrefFirstTimeLaunch( ).get( );

		if( first_time ) {
			Crashlytics.log( Log.DEBUG, TAG, "getStartIntent: Launching Permissions Request activity due to first time launch" );
			// Only NEW_TASK is added here, so the permission screen starts without clearing the
			// existing task, unlike the other branches.
			return new Intent( activity, PermissionRequestActivity.class )
					.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		} else if( this.mSettingsManager.getUserData( ).getApiToken( ).isEmpty( ) ) {
			Crashlytics.log( Log.DEBUG, TAG, "getStartIntent: API Token empty. Logging out" );
			// An empty token also wipes the local storage and releases the account's VPN, service,
			// tasks and API client as Exit does, so neither is used after the next login.
			cleanUp( );
			this.mSettingsManager.clearLocalStorage( );
			return new Intent( activity, LoginActivity.class )
					.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP )
					.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TASK )
					.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		} else if( !this.mSettingsManager.getPrefTutorialComplete( ).get( ) ) {
			Crashlytics.log( Log.DEBUG, TAG, "getStartIntent: Tutorial not complete, going to PromoContent activity with tutorial flag set" );

			// The promo screen gets the system tutorial action, which is how the tutorial case is
			// marked for that activity.
			return new Intent( activity, WebPromoActivity.class )
					.setAction( Intent.ACTION_SYSTEM_TUTORIAL )
					.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP )
					.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TASK )
					.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		} else if( this.mSettingsManager.getPrefConnectOnStart( ).get( ) ) {
			Crashlytics.log( Log.DEBUG, TAG, "getStartIntent: Connect on start is active" );

			// Same screen as the last branch, plus the AUTO_CONNECT extra when connect-on-start is
			// enabled.
			return new Intent( activity, ConnectActivity.class )
					.putExtra( AUTO_CONNECT, "" )
					.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP )
					.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TASK )
					.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		} else {
			return new Intent( activity, ConnectActivity.class )
					.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP )
					.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TASK )
					.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		}
	}

	// endregion

	// region VPNHelper
	public VPNHelper getVPNHelper( ) {
		return this.mVPNHelper;
	}
	// endregion

	// region SERVER SWITCHING CALLBACK AND INTENTS

	// Binding state of the Support service
	boolean mServiceBound = false;
	private ServiceConnection mSupportServiceConnection = new ServiceConnection( ) {

		// Records every component reported connected; its size only numbers the log line, so the
		// first client logs as #0.
		List <ComponentName> clients = new ArrayList <>( );

		// On the first connection the binder is cast to the service's LocalBinder to reach the
		// service object. The notification, callbacks, ping timer and location timer are then
		// started on it. Later connections only log.
		public void onServiceConnected( ComponentName className, IBinder service ) {
			Crashlytics.log( Log.INFO, TAG, "onServiceConnected (SupportService): Client #" + clients.size( ) + " (" + className.flattenToString( ) + ") connected" );
			clients.add( className );

			// We've bound to LocalService, cast the IBinder and get LocalService instance
			if( !mServiceBound ) {
				Crashlytics.log( Log.DEBUG, TAG, "onServiceConnected (SupportService): Binding to local SupportService" );
				SupportService.LocalBinder binder = ( SupportService.LocalBinder ) service;
				mSupportService = binder.getService( );
				mServiceBound = true;

				Crashlytics.log( Log.DEBUG, TAG, "onServiceConnected (SupportService): Init notification" );
				mSupportService.initNotification( );

				Crashlytics.log( Log.DEBUG, TAG, "onServiceConnected (SupportService): Init callbacks" );
				mSupportService.registerCallbacks( );

				Crashlytics.log( Log.DEBUG, TAG, "onServiceConnected (SupportService): Starting ping thread" );
				mSupportService.startPingTimerTask( );

				Crashlytics.log( Log.DEBUG, TAG, "onServiceConnected: Starting location updater thread" );
				mSupportService.startLocationUpdaterTimerTask( );

			} else {
				Crashlytics.log( Log.DEBUG, TAG, "onServiceConnected (SupportService: Service already bound" );
			}
		}

		// Android calls this when the connection to the service is lost, not after unbindService.
		// Clearing the state here makes stopSupportService take its logging branch.
		public void onServiceDisconnected( ComponentName className ) {
			Crashlytics.log( Log.DEBUG, TAG, "onServiceDisconnected (SupportService): Service Disconnected" );
			clients.clear( );

			mServiceBound = false;
			mSupportService = null;

		}
	};


	/**
	 * Stops the service's timers, callbacks and notification before unbinding. Only a bound
	 * service is touched; otherwise this only logs.
	 */
	public void stopSupportService( ) {
		if( mServiceBound && mSupportService != null ) {
			Crashlytics.log( Log.DEBUG, TAG, "stopSupportService: Interrupting ping thread" );
			mSupportService.stopPingTimerTask( );

			Crashlytics.log( Log.DEBUG, TAG, "stopSupportService: Interrupting location updater thread" );
			mSupportService.stopLocationUpdaterTimerTask( );

			Crashlytics.log( Log.DEBUG, TAG, "stopSupportService: Killing callbacks" );
			mSupportService.unregisterCallbacks( );

			Crashlytics.log( Log.DEBUG, TAG, "stopSupportService: Cancelling notification" );
			mSupportService.cancelNotification( );

			Crashlytics.log( Log.DEBUG, TAG, "stopSupportService: Cancelling Support Service notification" );

			// unbindService does not trigger onServiceDisconnected, so the bound flag and
			// reference are reset by hand right after.
			unbindService( mSupportServiceConnection );
			mServiceBound = false;
			mSupportService = null;
		} else {
			Crashlytics.log( Log.ERROR, TAG, "stopSupportService: Unexpected Result, service prematurely stopped" );
		}
	}

	public SupportService getSupportService( ) {
		return this.mSupportService;
	}
	// endregion

	public DrawerHelper getDrawerHelper( ) {
		return this.drawerHelper;
	}

	/**
	 * Null until the location task has received its first non-null response.
	 */
	public UserLocation getLastLocation( ) {
		return lastLocation;
	}

	public ConnectionManager getConnectionManager( ) {
		return mConnectionManager;
	}

	/**
	 * Shared by exit and the empty-token branch of getStartIntent. The VPN stops first, then the
	 * service is unbound, the listeners are cleared and destroy cancels the tasks and drops the
	 * API client.
	 */
	public void cleanUp( ) {
		Crashlytics.log( Log.DEBUG, TAG, "exit: Stopping VPN" );
		if( mVPNHelper == null ) {
			Crashlytics.log( Log.DEBUG, TAG, "exit: VPN Helper is null" );
		} else {
			Crashlytics.log( Log.DEBUG, TAG, "exit: Attempting to stop VPN via VPNHelper" );
			mVPNHelper.stopVPN( );
		}

		Crashlytics.log( Log.DEBUG, TAG, "exit: Stopping helper service" );
		stopSupportService( );


		Crashlytics.log( Log.DEBUG, TAG, "exit: Finishing App" );
		unregisterCallbacks( );

		destroy( );

	}

	/**
	 * After cleanUp the activity's task is closed. finishAndRemoveTask needs API 21 and also
	 * removes the task from recents, so older versions use finishAffinity.
	 */
	public void exit( Activity activity ) {
		cleanUp( );

		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) {
			activity.finishAffinity( );
		} else {
			activity.finishAndRemoveTask( );
		}
	}


	/**
	 * Replaces the shared map that getServerCollection reads and the server task fills.
	 */
	public void setCollections( Map <ServerType, ServerCollection> collections ) {
		this.serverCollections = collections;
	}


	public void unregisterAppUpdateCallback( ) {
		Crashlytics.log( Log.DEBUG, TAG, "Unregistering OnAppUpdateCallback" );
		updateCheckCallback = null;
	}

	/**
	 * Only one callback is held; registering another replaces the previous one.
	 */
	public void registerAppUpdateCallback( OnUpdateCheckCallback callback ) {
		Crashlytics.log( Log.DEBUG, TAG, "Registering OnAppUpdateCallback" );
		updateCheckCallback = callback;
	}

	/**
	 * Builds the API client on demand and fetches the packages on the caller's thread, returning
	 * whatever the client returns.
	 */
	public List <SubscriptionPackage> getSubscriptionPackages( ) {
		if( apiCommunicator == null )
			apiCommunicator = new APICommunicator( mSettingsManager.getUserData( ).getApiToken( ) );

		return apiCommunicator.getSubscriptions( );
	}

	public PaymentMethods getPaymentMethods( ) {
		// Returns the static value set by the payment method task, or the default.
		return paymentMethods;
	}


	public void setPaymentData( PaymentData data ) {
		this.paymentData = data;
	}

	/**
	 * Returns null when nothing was set or after clearPaymentData.
	 */
	public PaymentData getPaymentData( ) {
		if( this.paymentData == null )
			return null;
		else
			return this.paymentData;
	}

	public void clearPaymentData( ) {
		this.paymentData = null;
	}

	private void checkPaymentMethods( ) {

	}
}
