/*
 * Application subclass that serves as the process-wide hub: init picks the launch mode (PUSH, DEMO
 * or RELEASE) and reports it to a listener. Static fields (jsonApp, APP_ID, demo, the image queue
 * and loader, the location client) cache values across activities. Almost every setting is
 * persisted in the one private SharedPreferences file named by AB_SHARED_PREFERENCES. The startup
 * steps checkAuthApp, mailingList, promoPopup and beacons report completion through listener
 * callbacks, so callers can chain them one after another. The class also acts as the Facebook
 * Session.StatusCallback: facebookLoginClicked stores the activity and auth listener that call()
 * later relies on.
 */
package com.renrotra;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.renrotra.Other.MessageBar;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.location.LocationClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Session.StatusCallback so that this instance can be passed to the Session open calls,
 * which then report every state change through call().
 */
public class AppsBuilderApplication extends Application implements Session.StatusCallback {
	private static final String 			TAG 					= "AppsBuilderApplication";
	public static final String 				AB_BROADCAST 			= "com.renrotra.intent.action.broadcast";
	public static final String 				AB_SERVICES				= "com.renrotra.intent.action.services";
	public static final String 				AB_BEACONS_SERVICES		= "com.renrotra.intent.action.beacons_services";
	public static final String 				AB_SERVER_SERVICES 		= "com.appsbuilder.intent.action.background_services";
	/**
	 * Intent extra key; init only checks whether it is present on the launching intent, and if so
	 * it selects PUSH mode and skips the rest of startup.
	 */
	public static final String 				AB_NOTIFICATION_PUSH_INTENT = "com.renrotra.PUSH_INTENT";
	
	public static final int 				MENU_PROFILE 			= 16777202;
	public static final int 				MENU_LOGOUT 			= 16777201;
	public static final int 				AB_NOTIFICATION_AUDIO 	= 0x0;
	public static final int 				AB_NOTIFICATION_PUSH 	= 0x1;
	
	/**
	 * Name of the single private preferences file that every persisted setting in this class reads
	 * and writes.
	 */
	public final static String AB_SHARED_PREFERENCES = "com.renrotra.AB_SHARED_PREFERENCES";
	
	public enum ABMode {DEMO, RELEASE, PUSH}
	public enum ABResult {SUCCESS, FAILED}
	/**
	 * Static cache of the app JSON, shared by all activities; it is filled by setJsonApp or lazily
	 * by getJsonApp.
	 */
	private static JSONObject jsonApp;
	/**
	 * Set to true when facebookLoginClicked starts opening a session.
	 */
	public boolean facebookSessionStarted = false;
	/**
	 * A value of 0 means not yet set; getAppId then parses it from R.string.app_id.
	 */
	private static int APP_ID;
	/**
	 * Static so that the static isDemoApp can read it; it is set once per init call from
	 * R.string.demo.
	 */
	private static boolean demo;
	/**
	 * Base URL for remote calls; setServer sets it and getServer may recompute it.
	 */
	private String server;
	private boolean 			noLandscape;		
	private boolean 			isLayoutTab;
	private boolean 			isLayoutFixedMenu;
	private boolean 			isLayoutTabSlide;
	private boolean 			gpsEnabled;
	/**
	 * Holds the most recent result returned by getFeed.
	 */
	private JSONObject 			feeds;
	
	private MediaPlayer 		player;
	
	/**
	 * Stored by facebookLoginClicked and read later in facebookView, so a session callback needs
	 * facebookLoginClicked to have run first.
	 */
	private Activity 			activity;
	
	private OnABAuthListener 	authCallback;

	 @Override
	public void onCreate() {
	    super.onCreate();
	    registerToExternalPushService(getApplicationContext());
	}

	public void registerToExternalPushService(Context context) {
		getParseInfo(context);
	}
	
	/**
	 * Decides the launch mode. A push extra on the intent leads straight to PUSH with no setup.
	 * Otherwise the method resets the layout flags, reads the demo and gps flags, sets the server,
	 * starts location retrieval, registers the device and turns bluetooth notification on, and
	 * only then calls back DEMO or RELEASE.
	 */
	public void init(Activity activity, AppsBuilderMain.OnABModeListener listener) {
		String action = activity.getIntent().getStringExtra(AB_NOTIFICATION_PUSH_INTENT);
		if (action != null) {
	        listener.callback(ABMode.PUSH);
		} else {
			setAppLayoutTab(false);
			setAppLayoutFixedMenu(false);
			setAppLayoutTabSlide(false);	
			setNoLandscape(false);
			// Only the exact string "1" enables demo mode; any other resource value, such as "0",
			// leaves it off.
			setAppDemo(getString(R.string.demo).equals("1"));
			// Passing null makes setServer fall back to R.string.baseurl and persist that value.
			setServer(activity, null);
			setGpsEnabled((getString(R.string.gps).equals("1")));
			
			AppsBuilderExtra extra = new AppsBuilderExtra();
			extra.initUserLocationRetrieve(activity, this);
			
			Utilities.registerDevice(activity);
  			
			// Runs on every non-push start, so a false value stored earlier by
			// enableBluetoothNotification is overwritten with true.
			enableBluetoothNotification(getApplicationContext(), true);
			if (isDemoApp()) {
		        listener.callback(ABMode.DEMO);
			} else {
				// Set before the RELEASE callback so that the listener already sees APP_ID;
				// parseInt throws if the resource is not an integer.
				setAppId(activity, Integer.parseInt(getString(R.string.app_id)));
		        listener.callback(ABMode.RELEASE);
			}
		}
	}
	
	/**
	 * Returns true only when the app JSON holds a "beacons" array with at least one entry;
	 * getJsonApp may first load that JSON from preferences or the cache file.
	 */
	public static boolean hasBeacons(Activity activity) {
		boolean beacons = false;
		if (AppsBuilderApplication.getJsonApp(activity).has("beacons")) {
			JSONArray ibeacons = AppsBuilderApplication.getJsonApp(activity).optJSONArray("beacons");
			beacons = ibeacons.length() > 0;
		}
		return beacons;
	}
	
	/**
	 * Fetches the MessageBar through getInstance and re-initialises it with the given activity on
	 * every call.
	 */
	public MessageBar getAbMessageBar(Activity activity, boolean parent){
		MessageBar abMessageBar = MessageBar.getInstance(activity);
		abMessageBar.init(activity, parent);
		return abMessageBar;
	}
	
	public static LocationClient mLocationClient;		
	/**
	 * If no client exists yet, asks AppsBuilderExtra.setUserLocationRetrieve for one, then returns
	 * whatever mLocationClient holds after that call.
	 */
	public static LocationClient getGoogleServicesLocationClient(Context context) {
		if (mLocationClient == null) {
			new AppsBuilderExtra().setUserLocationRetrieve(context);
		}
		return mLocationClient;
	}
	
	private void setAppDemo(boolean isDemo) {
		demo = isDemo;
	}
	public static boolean isDemoApp() {
		return demo;
	}

	private static RequestQueue requestImgQueue;
	/**
	 * Creates one Volley queue on first use and reuses it afterwards: a disk cache in the app
	 * cache dir under the path_cache pattern formatted with app_id plus "/images", backed by
	 * BasicNetwork over HurlStack. For example, with a pattern "ab_%s" and app_id "42" the
	 * directory is cacheDir/ab_42/images.
	 */
	public static RequestQueue getRequestImgQueue(Activity activity) {
		if (requestImgQueue == null) {
			requestImgQueue = new RequestQueue(new DiskBasedCache(new File(activity.getCacheDir(), String.format(activity.getString(R.string.path_cache), activity.getString(R.string.app_id)) + "/images")), new BasicNetwork(new HurlStack()));
			// A RequestQueue built directly, rather than through Volley.newRequestQueue,
			// dispatches nothing until start() is called.
			requestImgQueue.start();
		}
		return requestImgQueue;
	}
	
	public static void addImageRequest(Activity activity, ImageRequest imageRequest) {
		getRequestImgQueue(activity).add(imageRequest);
	}
	
	private static ImageLoader mImageLoader;
	private static ImageLoader.ImageCache mImageCache;
	/**
	 * The size in bytes of the bitmap LRU cache: 4 MB.
	 */
	private static final int MEMORY_CACHE = 4 * 1024 * 1024;
	/**
	 * The loader shares the disk-backed image queue and adds a 4 MB in-memory bitmap LRU cache;
	 * both are built once, on the first call.
	 */
	public static ImageLoader getImageLoader(Activity activity) {
		if (mImageLoader == null) {
			mImageCache = new BitmapLruImageCache(MEMORY_CACHE);
			mImageLoader = new ImageLoader(getRequestImgQueue(activity), mImageCache);
		}
		return mImageLoader;
	}
	
	public boolean noLandscape() {
		return noLandscape;
	}

	public void setNoLandscape(boolean enabled) {
		this.noLandscape = enabled;
	}	
	
	private void setGpsEnabled(Boolean enabled) {
		this.gpsEnabled = enabled;
	}

	public boolean getGpsEnabled() {
		return this.gpsEnabled;
	}
	
	/**
	 * Writes both logout-button flags; each put is committed on its own, so this does two
	 * synchronous writes.
	 */
	public void setButtonLogout(Context context, boolean enabled, boolean isHome) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putBoolean("auth_buttonMenuLogout", enabled).commit();
		editor.putBoolean("auth_buttonMenuLogoutHome", isHome).commit();
	}
	
	public boolean getButtonLogoutEnabled(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("auth_buttonMenuLogout", false);
	}	
	
	public boolean isButtonMenuLogoutHome(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("auth_buttonMenuLogoutHome", false);
	}	
	
	/**
	 * Stored under the key that isEnabledBluetoothNotification reads, which returns false if
	 * nothing was ever written.
	 */
	public void enableBluetoothNotification(Context context, boolean enabled) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putBoolean("enabled_bluetooth_notification", enabled).commit();
	}
	
	public boolean isEnabledBluetoothNotification(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("enabled_bluetooth_notification", false);
	}
	
	public boolean isAppLayoutTab() {
		return this.isLayoutTab;
	}

	public void setAppLayoutFixedMenu(Boolean enabled) {
		this.isLayoutFixedMenu = enabled;
		
	}	
	
	public boolean isAppLayoutFixedMenu() {
		return this.isLayoutFixedMenu;
	}	
	
	public void setAppLayoutTab(Boolean enabled) {
		this.isLayoutTab = enabled;
		
	}	
	
	public boolean isAppLayoutTabSlide() {
		return this.isLayoutTabSlide;
	}	
	
	public void setAppLayoutTabSlide(Boolean enabled) {
		this.isLayoutTabSlide = enabled;
		
	}
	
	/**
	 * Stores the three values as one JSON string under "urbanairship". If only some are null,
	 * JSONObject.put with a null value drops that name, so the stored object leaves out those
	 * fields; for example, only appKey set gives {"app_key":"..."}.
	 */
	public static void setUrbanairshipInfo(Context context, String gcmSender, String appKey, String appSecret) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		// When all three values are null the key is removed and nothing is written again.
		if ((gcmSender == null) && (appKey == null) && (appSecret == null)) {
			editor.remove("urbanairship").commit();
			return;
		}
		JSONObject infos = new JSONObject();
		
		try {
			infos.put("gcm_sender", gcmSender);
			infos.put("app_key", appKey);
			infos.put("app_secret", appSecret);			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		editor.putString("urbanairship", infos.toString()).commit();		
	}
	
	/**
	 * Returns an empty object when nothing is stored (the "{}" default) and null if the stored
	 * text fails to parse.
	 */
	public JSONObject getUrbanairshipInfo(Context context) {
		JSONObject jResponse = null;
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		try {
			jResponse = new JSONObject(settings.getString("urbanairship", "{}"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jResponse;
	}	
	

	/**
	 * Same pattern as setUrbanairshipInfo under the "parse" key: both values null remove the key,
	 * otherwise a JSON string is stored.
	 */
	public static void setParseInfo(Context context, String applicationId, String clientKey) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		if ((applicationId == null) && (clientKey == null)) {
			editor.remove("parse").commit();
		} else {
			JSONObject infos = new JSONObject();
			try {
				infos.put("application_id", applicationId);
				infos.put("client_key", clientKey);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			editor.putString("parse", infos.toString()).commit();
		}
	}
	
	public JSONObject getParseInfo(Context context) {
		// Starts as an empty object, so a parse failure returns {} rather than null, unlike
		// getUrbanairshipInfo.
		JSONObject jResponse = new JSONObject();
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		try {
			jResponse = new JSONObject(settings.getString("parse", "{}"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jResponse;
	}
	
	/**
	 * Records the current epoch time in milliseconds; getTimeoutAuthentication returns -1 until
	 * this has run once.
	 */
	public void setTimeoutAuthentication(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putLong("auth_timeout", new Date().getTime()).commit();		
	}
	
	public long getTimeoutAuthentication(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getLong("auth_timeout", -1);		
	}
	
	/**
	 * Returns true only on the first call ever made against these preferences, and stores false
	 * during that same call, so merely checking the flag consumes it.
	 */
	public boolean isFirstStart(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		Boolean firstStart = settings.getBoolean("first_start", true);
		if (firstStart) {
			settings.edit().putBoolean("first_start", false).commit();	
		}
		return firstStart;		
	}	
	
	public static void setAppsBuilderId(Context context, String abId) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putString("appsbuilderid", abId).commit();	
	}
	
	
	/**
	 * Returns an empty string if no id has been stored.
	 */
	public static String getAppsBuilderId(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getString("appsbuilderid", "");		
	}
	
	public void setAppId(Activity activity, int appId) {
		// Setting the static field lets getAppId skip parsing the resource.
		APP_ID = appId;
	}
	
	/**
	 * A null or empty argument falls back to R.string.baseurl. The chosen value is persisted under
	 * "server" so that getServer can restore it in demo mode after the process restarts.
	 */
	public void setServer(Activity activity, String server) {
		if ((server == null) || (TextUtils.isEmpty(server))) {
			this.server = activity.getString(R.string.baseurl);
		} else {
			this.server = server;
		}
		
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putString("server", this.server).commit();		
	}
	
	/**
	 * Outside demo mode this always returns R.string.baseurl and overwrites the field with it. In
	 * demo mode it keeps the field; if the field is null it reads the persisted "server" value,
	 * defaulting to baseurl.
	 */
	public String getServer() {
		if (!isDemoApp()) {
			this.server = getString(R.string.baseurl);
		} else {
			if (this.server == null) {
				SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
				this.server = settings.getString("server", getString(R.string.baseurl));
			}
		}
		return this.server;
	}
	
	/**
	 * Treats 0 as unset and parses R.string.app_id on first use; a non-integer resource throws
	 * NumberFormatException.
	 */
	public static int getAppId(Context context) {
		if (APP_ID == 0) {
			APP_ID = Integer.parseInt(context.getString(R.string.app_id));
		}
		return APP_ID;
	}
	
    /**
     * Stores the feeds under a key made from the current time in milliseconds and returns that key
     * for a later getFeed. Two calls in the same millisecond get the same key, and the second
     * write replaces the first.
     */
    public String setNextFeed(Activity activity, JSONObject feeds) {
    	String key = String.valueOf(System.currentTimeMillis());
    	try {
	    	SharedPreferences settings = activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
	    	settings.edit().putString(key, feeds.toString()).commit();
    	} catch (Exception e) {
    		e.printStackTrace();    		
    	}
    	return key;
    }	
    
    /**
     * Reads the feeds and removes them at once, so each key can be read only once; a second call
     * with the same key gets "" and returns an empty object.
     */
    public JSONObject getFeed(Activity activity, String key) {
    	String sFeeds = activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString(key, "");
    	activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().remove(key).commit();
    	try {
			// On a parse failure (including a missing key) the feeds are an empty object.
			this.feeds = new JSONObject(sFeeds);
		} catch (JSONException e) {
			e.printStackTrace();			
			this.feeds = new JSONObject();
		}
		return this.feeds;
		
    }
    
    /**
     * A null argument is ignored and leaves both the cache and the preferences unchanged.
     */
    public static void setJsonApp(Context context, JSONObject infos) {
    	if (infos != null) {
    		jsonApp = infos;
        	SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    		Editor editor = settings.edit();
    		editor.putString("json", infos.toString()).commit();
    	}
    }
    
    /**
     * On the first call the JSON comes from the "json" preference, or from
     * Utilities.getCacheJsonFile if that preference is empty. If parsing fails, jsonApp stays null
     * and null is returned.
     */
    public static JSONObject getJsonApp(Context context) {
    	if (jsonApp == null) {
        	String sInfos = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString("json", "");
        	if (TextUtils.isEmpty(sInfos)) {
        		sInfos = Utilities.getCacheJsonFile(context);
        	}
			try {
				jsonApp = new JSONObject(sInfos);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Writes the loaded JSON back to preferences so later cold starts read it from there;
			// setJsonApp skips a null value, and getAppId may itself parse the resource here.
			if (getAppId(context) != 0) {
				setJsonApp(context, jsonApp);
			}
    	}
    	return jsonApp;
    }
    
    public void setFacebookPreferences(boolean authentication) {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putBoolean("facebookAuth", authentication).commit();
    }  
    
    public boolean getFacebookAuthenticate(){
    	SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    	return settings.getBoolean("facebookAuth", false);
    }
    
    public void setMailingListRegistered(boolean registered) {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putBoolean("mailing_list", registered).commit();
    }
    
    public boolean getMailingListRegistered(){
    	SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    	return settings.getBoolean("mailing_list", false);
    }
    
    /**
     * One MediaPlayer per application instance, created on first request.
     */
    public MediaPlayer getMediaPlayer() {
    	if (player == null) {
    		player = new MediaPlayer();
    	}
    	return player;
    }
    
    public ABResult checkForIntegrity(Activity activity, JSONObject json) {
		// SUCCESS only when json is non-null and has a non-empty "categories" array.
		return ((json != null) && (json.has("categories")) && (json.optJSONArray("categories").length() > 0)) ? ABResult.SUCCESS : ABResult.FAILED ;
	}       
    
    //===========================================================
    // Logout
    //===========================================================   
    public void logout(Activity activity, OnAsyncDownloadCompleteListener listener) {
    	Utilities.logout(activity, listener);
    }      
    
    //===========================================================
    // Authentication
    //===========================================================          
    public void checkAuthApp(final Activity activity, final View view, JSONObject jActivity, final OnABAuthListener listener, final boolean isHome) {	    	
    	JSONObject jAuth = null;
    	boolean enable = false;

    	try {
			if ((jActivity != null) && (jActivity.has("pageoption"))) { 
				jAuth = jActivity.optJSONObject("pageoption").optJSONObject("auth");
			}      	
		
	    	if (jAuth != null) {
	    		// A missing "enable" counts as true: {"auth":{}} runs the auth check, while
	    		// {"auth":{"enable":false}} succeeds at once.
	    		enable = jAuth.optBoolean("enable", true);
	    	}
    	} catch (NullPointerException e) {
			e.printStackTrace();			
		}
    	
    	if ((jAuth != null) && (enable == true)) {
    		AppsBuilderApplication.prepareRunnableMainThread(activity, new Runnable(){
				public void run() {
					Utilities.checkForAppAuth(activity, view, listener, isHome);
				}   	
    		});
    	} else {
    		listener.onAuthListener(AppsBuilderApplication.ABResult.SUCCESS);
    	}
    } 
    
    /**
     * With a null parent the runnable is dropped and never runs.
     */
    public static void prepareRunnableMainThread(Activity parent, Runnable runnable) {
		if (parent != null) {
			parent.runOnUiThread(runnable);    		
    	}    		
    }
    
    /**
     * Clears both logout-button flags when the app JSON has a pageoption without an "auth" key;
     * with no pageoption at all nothing is changed.
     */
    public void checkForAuth(Activity activity) {
		JSONObject jsonApp = AppsBuilderApplication.getJsonApp(activity);
		try {
			JSONObject pageoption = jsonApp.optJSONObject("pageoption");
			if ((pageoption != null) && (!pageoption.has("auth"))) {
				this.setButtonLogout(activity, false, false);					
			}   
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
	//===========================================================
    // mailingList
    //===========================================================    
    public void mailingList(final Activity activity, final OnJobCompleteListener callback) {
		JSONObject mailingList = Utilities.getMailingListEnabled(activity);
		if ((mailingList != null) && (mailingList.optBoolean("enable")) && (getMailingListRegistered() != true)) {
			final String mailingListMessageThanks = mailingList.optString("message_thx", "");
			final String mailingListMessage = mailingList.optString("message", "");
			
			final Runnable yesClick = new Runnable(){
				public void run() {
					Utilities.hideSoftwareKeyboard(activity);	
					boolean cancel = false;
					// Found through activity.findViewById, so the field must by now be attached to
					// the activity's view hierarchy.
					EditText emailView = (EditText) activity.findViewById(R.id.email);
					String emailSet = emailView.getText().toString();		
					EmailValidator validator = EmailValidator.getInstance();		
					
					// An empty or invalid address shows a retry message and fires no callback, so
					// the flow waits for another attempt.
					if ((TextUtils.isEmpty(emailSet)) || !validator.isValid(emailSet)) {
						cancel = true;
					}
				
					MessageBar mMessageBar = getAbMessageBar(activity, false);

					if (cancel) {
						mMessageBar.show("Please insert a valid email.", "RETRY", -1, new MessageBar.OnMessageClickListener(){
							public void onMessageClick() {}	
						});
					} else {					
						// Marked as registered before the request is sent, so the prompt does not
						// return even if the request fails.
						setMailingListRegistered(true);
						activity.findViewById(R.id.login).setVisibility(View.GONE);

						// Send the email to the mailing list server
						HashMap<String, String> data = new HashMap<String, String>();
						String sUrl = getServer() + activity.getString(R.string.mailing_list_register);					
				        data.put("email", emailSet);   
						// No listener is passed, so the server's response is not awaited or
						// checked.
						Utilities.getRemoteFile(activity, sUrl, data, null, false);						
						// The job callback fires only when the user taps OK on the thank-you
						// message.
						mMessageBar.show(mailingListMessageThanks, "OK", -1, new MessageBar.OnMessageClickListener(){
							public void onMessageClick() {
								callback.callback(ABResult.SUCCESS);	
							}	
						});	
					}
			   }
			};          
			
			final Runnable noClick = new Runnable(){
				public void run() {
					// Declining also marks the user as registered, so the prompt is never offered
					// again.
					setMailingListRegistered(true);
					callback.callback(ABResult.SUCCESS);
				}
		   };				
			
			AppsBuilderApplication.prepareRunnableMainThread(activity, new Runnable(){
				public void run() {
			    	View view = Utilities.inflateLoginView(activity);
			        Utilities.prepareDialogStyle(activity, view);
					TextView messageView = (TextView) view.findViewById(R.id.message);
					EditText emailView = (EditText) view.findViewById(R.id.email);
					messageView.setText(mailingListMessage);
					emailView.setHint("email@");
					emailView.setText("");
					emailView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					emailView.setVisibility(View.VISIBLE);		
					Utilities.prepareRunnableAuth(activity, view, yesClick, noClick, false);		
				}   	
			});				
			
		} else {
			callback.callback(ABResult.SUCCESS);
		}
		
    }    

    //===========================================================
    // ABPromoPopup
    //===========================================================    
    public void promoPopup(final Activity activity, final OnJobCompleteListener listener) {
		Utilities.hideSoftwareKeyboard(activity);
		AppsBuilderApplication app = (AppsBuilderApplication)activity.getApplication();
		String url = app.getServer() + String.format(activity.getString(R.string.get_promo_popup), getAppId(activity));   
		Utilities.getRemoteFile(activity, url, null, new OnAsyncDownloadCompleteListener(){
			public void onAsyncDownloadComplete(DownloadData data) {
				try {
					
					String content = new JSONObject(data._result).optString("message");
                    if (TextUtils.isEmpty(content)) {
                    	listener.callback(ABResult.SUCCESS);	
                    } else {
                    	final ViewGroup container = (ViewGroup)activity.findViewById(android.R.id.content);
                    	// post queues the popup work on the UI thread through the content view's
                    	// message queue.
                    	container.post(new Runnable(){								
							public void run() {
								AppsBuilderApplication app = (AppsBuilderApplication)activity.getApplication();
								// Inflating with container as root attaches the layout to it and
								// returns the container, which is why findViewById is then needed
								// to reach the popup.
								View mContainer = activity.getLayoutInflater().inflate(R.layout.promopopup, container).findViewById(R.id.promopopupContainer);
								mContainer.setVisibility(View.VISIBLE);

								WebView mWebView = (WebView) mContainer.findViewById(R.id.content);
								TextView mButton = (TextView) mContainer.findViewById(R.id.mbButton);

								mButton.setText("OK");
								mButton.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										mContainer.setVisibility(View.INVISIBLE);
										listener.callback(ABResult.SUCCESS);
								    }
								});
								// Using the server as the base URL lets relative links and
								// resources in the HTML resolve against it.
								mWebView.loadDataWithBaseURL(app.getServer(), content, "text/html", "utf-8", null);
							}
						});
                    }
				} catch (Exception e) {
					e.printStackTrace();
					listener.callback(ABResult.SUCCESS);					
				}							
		}}, false);
	}                    
    
    //===========================================================
    // Beacons
    //===========================================================    
    public void beacons(final Activity activity, final OnJobCompleteListener callback) {
    	if (!hasBeacons(activity)) {
    		callback.callback(ABResult.SUCCESS);
    	} else {
			JSONObject json = AppsBuilderApplication.getJsonApp(this.getApplicationContext());
			JSONArray ibeacons = json.optJSONArray("beacons");
			
			if ((ibeacons != null) && (ibeacons.length() > 0)) {
				List<Integer> ids = new ArrayList<Integer>();
				DBBeaconsAdapter dbHelper = new DBBeaconsAdapter(this);
				dbHelper.open();
				// Disabling every row first means beacons missing from the JSON stay disabled,
				// while those present get their "enabled" value back through update or add.
				dbHelper.disableAllBeacons();
				Cursor cursor = dbHelper.getAllBeacons();
				while (cursor.moveToNext()) {
					ids.add(cursor.getInt( cursor.getColumnIndex("_id") ));
				}
				cursor.close();
		        for (int x = 0; x < ibeacons.length(); x++) {
		              JSONObject ibeacon = ibeacons.optJSONObject(x);
		              // optInt returns 0 for a missing id, so entries without an id are all
		              // matched against id 0.
		              if (ids.contains(ibeacon.optInt("id"))) {
		            	  dbHelper.updateBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"), ibeacon.optString("uuid"), ibeacon.optInt("major"), ibeacon.optInt("minor"), ibeacon.optDouble("longitude"), ibeacon.optDouble("latitude"), ibeacon.optString("message"), ibeacon.optString("redirect_url"), ibeacon.optString("distance"), ibeacon.optInt("timeout"));
		              } else {
		            	  dbHelper.addBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"), ibeacon.optString("uuid"), ibeacon.optInt("major"), ibeacon.optInt("minor"), ibeacon.optDouble("longitude"), ibeacon.optDouble("latitude"), ibeacon.optString("message"), ibeacon.optString("redirect_url"), ibeacon.optString("distance"), ibeacon.optInt("timeout"));
		              }
		        }
		        dbHelper.close();
		        Utilities.verifyBluetooth(activity, new OnSuccessListener(){
					// The bluetooth result is ignored; the job reports SUCCESS either way.
					public void callback(boolean response) {
						callback.callback(ABResult.SUCCESS);  	
					}});
			}
    	}
    }   
    
    public interface OnJobCompleteListener  {
    	public abstract void callback(ABResult result);
    }    
    
    public interface OnABAuthListener {
    	public abstract void onAuthListener(ABResult result);
    }
    
    public interface OnAsyncJSONDownloadCompleteListener {
    	public abstract void onAsyncDownloadComplete(JSONObject json);
    }  
    
    public interface OnSuccessListener {
        public abstract void callback(boolean response);
	}   
    
    public interface OnAsyncDownloadQueueCompleteListener {
    	public abstract void onAsyncDownloadComplete(Utilities.FileRequestQueue result);
    }    
    
    public interface ABSwipeToRefreshListener {
    	public abstract void onRefresh();
    }
    
    public interface OnAsyncDownloadCompleteListener {
    	public abstract void onAsyncDownloadComplete(DownloadData result);
    }      
    
    /**
     * Carries a download's arguments and its response body; the callers in this class parse
     * _result as JSON.
     */
    static final class DownloadData {		    	
        public Bundle _args;
        public String _result;
    }
	
    
    //===========================================================
    // Facebook Login clicked
    //===========================================================		
    public void facebookLoginClicked(Activity activity, String facebookId, Bundle savedInstanceState, OnABAuthListener callback) {
    	this.activity = activity;
    	this.authCallback = callback;
    	    	
    	Session session = null;
	    	if (session == null) {
	    		if (savedInstanceState != null) {
	    			session = Session.restoreSession(activity, null, this, savedInstanceState);
	    		}
		    	if (session == null) {
		    		session = new Session.Builder(activity).setApplicationId(facebookId).build();
		    	}
	    		Session.setActiveSession(session);
		    	// A session whose cached token has loaded can open for reading right away.
		    	if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
			    	session.openForRead(new Session.OpenRequest(activity).setCallback(this));
		    	}
	    	}
	    	
	        if (session.getState().equals(SessionState.CREATED) || session.getState().equals(SessionState.CLOSED_LOGIN_FAILED) || session.getState().equals(SessionState.CLOSED)) {
	        	if (Utilities.isNetworkAvailable(activity)) {        	
		            // A fresh session that is neither open nor closed is opened directly; a closed
		            // one is replaced through openActiveSession, whose true argument allows the
		            // login UI.
		            if (!session.isOpened() && !session.isClosed()) {
		            	facebookSessionStarted = true;
			    		session.openForRead(new Session.OpenRequest(activity).setCallback(this));
		            } else {
		            	Session.openActiveSession(activity, true, this);
		            	facebookSessionStarted = true;
		            }
	        	} else {
	        		((AppsBuilderApplication)activity.getApplication()).getAbMessageBar(activity, true).show("Check your internet connection", "OK", -1, null);	
	        	}
	        }
    }

    //===========================================================
    // Facebook callback
    //===========================================================		    
	public void call(Session session, SessionState state, Exception exception) {
		facebookView(session);	
	}	   

    /**
     * On an open session it saves the facebookAuth flag and reports SUCCESS at once. A background
     * thread sends the access token to facebook_register and stores the returned user_profile.
     * Because every open-state callback passes through here, registration can run more than once
     * per login.
     */
    private void facebookView(Session session) {
    	
    	/* handle Facebook session state */
	    if (session.isOpened()) {
			setFacebookPreferences(true);	
			new Thread(new Runnable() {
		        public void run() {	
					AppsBuilderApplication app = ((AppsBuilderApplication)activity.getApplication());
			        HashMap<String, String> data = new HashMap<String, String>();
			        String url = app.getServer() + String.format(getString(R.string.facebook_register), getAppId(activity));   
			        data.put("token", session.getAccessToken());     	
					Utilities.getRemoteFile(getApplicationContext(), url, data, new OnAsyncDownloadCompleteListener(){
						public void onAsyncDownloadComplete(DownloadData data) {
			    			try {
			    				JSONObject jResponse = new JSONObject(data._result);
			    				// A response without "user_profile" makes opt return null, and the
			    				// exception is swallowed, so no profile is stored.
			    				app.setUserProfile(getApplicationContext(), jResponse.opt("user_profile").toString());
			    			} catch (Exception e) {}							
						}}, false);				
		        }
			}).start();
	        authCallback.onAuthListener(ABResult.SUCCESS);
	    } else {
	    	if (facebookSessionStarted && session.isClosed()) {
	    	}
	    }
    }
    
    //===========================================================
    // Facebook onClick logout
    //===========================================================	
    public void onClickLogout(Activity activity) {
		AppsBuilderApplication app = ((AppsBuilderApplication)activity.getApplication());
        Session session = Session.getActiveSession();
        if (!session.isClosed()) {
            session.closeAndClearTokenInformation();
            app.setFacebookPreferences(false);
        }
    }
    
    //===========================================================
    // User profile
    //===========================================================	
    public void setUserProfile(Context context, String profile) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putString("user_profile", profile).commit();
    }  
    
    public String getUserProfile(Context context){
    	SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    	return settings.getString("user_profile", "");
    }
    
    /**
     * True when the stored profile text is longer than 3 characters: the default "" and "{}" give
     * false, while {"a":1} (length 7) gives true.
     */
    public boolean enabledUserProfile(Context context) {
    	return getUserProfile(context).length() > 3;
    }
}
