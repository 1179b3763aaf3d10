/*
 * Runs an ad-insight client as a process-wide singleton, built by UnityInit or NativeInit.
 * Construction restores counters and identity from SharedPreferences and collects app and device
 * details. InitMain then records the launch and registers for activity lifecycle callbacks.
 * Activity start and stop counts drive OnResume and OnPause, which track session time and start a
 * new session after a pause of more than 30 minutes. A launch or a new session can trigger the
 * init POST, which backs off between attempts and whose response sets the endpoints, floor-price
 * delays and timeouts; the response is cached for later replay. Insight fetches and mediation
 * request, response, impression and click events then run on a bounded thread pool, sharing the
 * _adRequests list and the _adStates map under the _adRequests monitor.
 */
package com.evrovel.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EvrovelPlugin implements Application.ActivityLifecycleCallbacks
{
    static private final String TAG = "EvrovelPlugin";

    /**
     * Sent as sdk_version in every payload built by FillEvrovelData.
     */
    public static final String Version = "4.7.1";

    /**
     * The label, not the constant name, goes into the init payload as should_optimize, so
     * Optimized is sent as "optimized".
     */
    public enum OptimizationType
    {
        Unknown("unknown"),
        Optimized("optimized"),
        NotOptimized("not_optimized");

        private final String _label;

        OptimizationType(String label)
        {
            _label = label;
        }

        @Override
        public String toString()
        {
            return _label;
        }

        /**
         * Maps the integer that UnityInit receives: 1 gives Optimized, 2 gives NotOptimized, and
         * any other value, including 0 and negatives, gives Unknown.
         */
        public static OptimizationType fromValue(int value)
        {
            switch (value)
            {
                case 1:
                    return Optimized;
                case 2:
                    return NotOptimized;
                default:
                    return Unknown;
            }
        }
    }

    /**
     * Internal ad type codes. GetInsightType maps insight bits 2, 4 and 8 to 1, 2 and 3, GetAdType
     * turns the codes into payload names, and OnExternalMediationRequest accepts only 1 to 3.
     */
    private static final int AdRequestTypeUninitialized = 0;
    private static final int AdRequestTypeBanner = 1;
    private static final int AdRequestTypeInterstitial = 2;
    private static final int AdRequestTypeRewarded = 3;

    /**
     * Mutable per-install and per-session state. The counters and times are persisted under the
     * preference keys below, and most endpoint and delay fields are rewritten on each
     * ParseAndApplyInitResponse.
     */
    public static class SessionState
    {
        String appInstallToken;
        public String nuid;
        /**
         * Zero only until the first session starts; StartNewSession uses that zero to treat the
         * first session differently from later ones.
         */
        public int sequenceNumber;
        public int sessionId;
        public long sessionStartTime;
        public long resumeTime;
        public long pauseTime;
        public long sessionPauseTime;
        public long sessionDuration;
        public int adOpportunityId;

        /**
         * Milliseconds. Reset to 5000 on each parse and replaced by the response's
         * floor_price_insights timeout, which is given in seconds.
         */
        public long floorPriceTimeout = 5000;
        /**
         * Seconds, indexed by GetRetryDelayInSeconds. An absent or empty delays array in the init
         * response leaves the single default of 2.
         */
        public float[] floorPriceDelays = new float[] { 2f };
        /**
         * Read from the gtc and bftd keys of floor_price_insights. Unlike the URLs, these two are
         * not reset at the start of a parse, so a response without that object keeps the earlier
         * values.
         */
        public int gtcDelay = 1000;
        public int bftdDelay = -1;

        /**
         * Taken only from fresh init responses, never from the cached replay, and added to every
         * payload while non-null.
         */
        public JSONObject featureContext;
        public boolean isSessionOptimized;

        /**
         * Null until an init response supplies them, and cleared at the start of every parse.
         * Insight fetches, external responses, impressions and clicks are not sent while their URL
         * is null.
         */
        String insightsUrl;
        String externalRequestUrl;
        String externalResponseUrl;
        String impressionUrl;
        String clickUrl;

        /**
         * Read with getInt, so if the response holds first_response_received_timeout without both
         * keys, the parse throws and skips every later step.
         */
        public int interstitialResponseTimeout;
        public int rewardedResponseTimeout;

        /**
         * Forced back to false on each parse before evrovel_options is read.
         */
        public boolean enableDebugData;

        /**
         * Added to insight payloads when non-null; the country goes into every payload only when
         * non-empty.
         */
        public JSONArray adProviderNetworks;
        public String adProviderCountry;

        public OptimizationType optimizationType;
    }

    /**
     * App and device details captured once in the constructor; only the screen size is refreshed,
     * by each UpdateResolution call.
     */
    public static class AppInfo
    {
        public String appId;
        public String clientId;

        public String bundleId;
        public String appVersion;

        public String manufacturer;
        public String model;
        public String os;
        public String osVersion;
        public String hardware;
        public String sdkType;
        public float density;
        public int densityDpi;
        public int screenWidth;
        public int screenHeight;

        public String language;
        public String country;
        /**
         * Seconds east of UTC at construction time, so a device two hours ahead stores 7200.
         */
        public int utcOffset;
    }

    public interface ReadyCallback
    {

    }

    /**
     * ParseInsights calls it with the parsed result, or GetInsights calls it at once with an empty
     * Insights when no valid init has been received.
     */
    public interface InsightsCallback
    {
        void onInsights(Insights insights);
    }

    /**
     * Keys in the "Evrovel" preferences file. When that file has no sequence number, the
     * constructor copies these values from a per-package file named after the package with
     * ".v2.playerprefs" appended.
     */
    private static final String _adOpportunityIdPref = "evrovel.adOpportunityId";
    private static final String _appInstallTokenPref = "evrovel.appInstallToken";
    private static final String _nuidPref = "evrovel.user_id";
    private static final String _hasConsentPref = "evrovel.hasConsent";
    private static final String _initResponsePref = "evrovel.initResponsePref";
    final static String _sequenceNumberPref = "evrovel.sequenceNumber";
    private static final String _sessionNumberPref = "evrovel.sessionNumber";
    private static final String _sessionDurationPref = "evrovel.sessionDuration";
    private static final String _pauseTimePref = "evrovel.pauseTime";

    /**
     * First retry gap after an init call is scheduled. ScheduleInitCall doubles it each time: 5 s,
     * 10 s, 20 s and so on.
     */
    private static final long _defaultInitDelay = 5000;
    /**
     * One hour cap for the doubled gap. 5 s doubled ten times is 5120 s, which is cut to 3600 s.
     */
    private static final long _maxInitDelay = 1000 * 60 * 60;
    private static final String _defaultInitUrl = "https://rtb.evrovel.app/sdk/init";
    /**
     * Read by InitCall on every attempt, so a SetOverride applies to the next init call.
     */
    static String _initUrl = _defaultInitUrl;

    /**
     * Assigned inside the constructor. The init methods only construct while it is null, so the
     * first call fixes appId, clientId and the callback for the process.
     */
    public static EvrovelPlugin _instance;

    /**
     * Static, so values set before init are kept. FillEvrovelData copies the whole map into the
     * ext object of every payload.
     */
    public static Map<String, Object> _extraParams = new ConcurrentHashMap<>();

    /**
     * -1 means unknown, 0 means no started activity. onActivityStarted raises it and calls
     * OnResume(false) when it reaches 1; onActivityStopped lowers it and calls OnPause when it
     * reaches 0 or less.
     */
    private int _activityReferences = -1;
    /**
     * When a stop is caused by a configuration change, neither that stop nor the next start is
     * counted, so a recreated activity does not look like leaving and returning.
     */
    private boolean _isActivityChangingConfigurations = false;

    /**
     * Main-thread handler used to run InitMain when init is called from another thread.
     */
    public final Handler _handler;
    /**
     * Non-null only while InitCall has a connection open; OnResume checks it so it won't schedule
     * a second init while one is running.
     */
    HttpURLConnection _initConnection;
    /**
     * Together with _initDelay this gates retries: OnResume schedules only when
     * _timeOfLastInitCall + _initDelay <= now.
     */
    long _timeOfLastInitCall;
    long _initDelay = 0;
    /**
     * Guards applying the init response and the once-only ready dispatch. OnResume takes it only
     * with tryLock, so the main thread never waits on an init call.
     */
    final Lock _initLock = new ReentrantLock();
    public Context _context;
    ThreadPoolExecutor _executor;
    /**
     * Runs the 5-second cancellation checks for insight fetches.
     */
    ScheduledExecutorService _insightScheduler;

    /**
     * Session id to the session_context string from init. FillEvrovelData looks up the event's
     * session id, so events of an older session keep that session's context.
     */
    final HashMap<Integer, String> _sessionContext;
    /**
     * Recent ad opportunities, newest last, trimmed to 128 entries on insert. Its monitor also
     * guards every access to _adStates in this class.
     */
    final List<AdInsight> _adRequests = new ArrayList<>();
    /**
     * Last load result per ad unit id. It feeds the loaded_ads list in insight payloads and the
     * failure count used by GetRetryDelayInSeconds.
     */
    final static HashMap<String, AdState> _adStates = new HashMap<>();

    /**
     * Runs the InitTimerTask once per second, starting one second after construction.
     */
    private final Timer _timer;
    RestHelper _restHelper;

    /**
     * One shared editor. The puts made across methods reach disk only when apply() runs.
     */
    SharedPreferences _preferences;
    SharedPreferences.Editor _preferencesEditor;

    public SessionState _state;
    public AppInfo _info;

    /**
     * Off by default; when off, NLogD, NLogI and NLogW write nothing.
     */
    static boolean _isLoggingEnabled = false;
    /**
     * Defaults to granted until a stored or explicit choice says otherwise; sent inverted as
     * opt_out.
     */
    static boolean _hasConsent = true;
    /**
     * Set by SetHasUserConsent, even before init, so the constructor stores the explicit choice
     * instead of reading the stored one.
     */
    static boolean _isHasConsentSet;
    /**
     * Set by a successful InitCall. It gates insight fetches and the posting of external
     * responses, impressions and clicks.
     */
    static boolean _isValidInitReceived;
    /**
     * Also set by a successful init, and cleared per new session and whenever consent changes
     * value.
     */
    static boolean _isValidInitReceivedInSession;
    /**
     * Makes SendOnReady run at most once from InitCall, since InitCall checks the flag under
     * _initLock.
     */
    static boolean _isInitCallbackDispatched;
    public static void EnableLogging(boolean enable)
    {
        _isLoggingEnabled = enable;
    }

    /**
     * Milliseconds added by Now to the wall clock, shifting every session and age calculation in
     * this class.
     */
    static long _debugTimeOffset = 0;

    /**
     * Set only by UnityInit. With NativeInit it stays null and the IOnReady and IOnInsights calls
     * are skipped.
     */
    public AdapterCallback _adapterCallback;

    private ReadyCallback _onReady;

    private EvrovelPlugin(Context context, String appId, String clientId)
    {
        // Published first so the static init methods can configure the object right after new
        // returns.
        _instance = this;
        _info = new AppInfo();
        _state = new SessionState();

        _handler = new Handler(Looper.getMainLooper());

        _context = context.getApplicationContext();
        // Init from an activity leaves the count unknown (-1), as that activity is already visible.
        // Without one, none is visible yet, so the first activity started counts from 0.
        if (!(context instanceof Activity))
        {
            _activityReferences = 0;
        }

        _sessionContext = new HashMap<>();
        // No core threads, up to 15, with idle threads ended after 30 s. The SynchronousQueue
        // holds no backlog, so a task offered while 15 are busy is rejected.
        _executor = new ThreadPoolExecutor(0, 15, 30000L, TimeUnit.MILLISECONDS, new SynchronousQueue<>());
        // The handler only logs, so a rejected task is dropped and its caller gets no error.
        _executor.setRejectedExecutionHandler((r, tpe) -> NLogW("Rejecting rest call, exceeded capacity"));

        _insightScheduler = Executors.newScheduledThreadPool(4);

        _timer = new Timer();

        _restHelper = new RestHelper(_context);

        _info.bundleId = _context.getPackageName();
        // Stays "0" when the package lookup below fails.
        _info.appVersion = "0";

        _preferences = _context.getSharedPreferences("Evrovel", Context.MODE_PRIVATE);
        _preferencesEditor = _preferences.edit();

        try
        {
            PackageManager packageManager = _context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(_info.bundleId, 0);
            _info.appVersion = packageInfo.versionName;

            // Copies the counters, cached init response and nuid from the per-package file only on
            // the first run with this file, that is while it has no sequence number.
            if (!_preferences.contains(_sequenceNumberPref))
            {
                String packageName = packageInfo.packageName;
                String oldPreferencesName = packageName + ".v2.playerprefs";

                SharedPreferences oldPreferences = _context.getSharedPreferences(oldPreferencesName, Context.MODE_PRIVATE);

                if (oldPreferences.contains(_sequenceNumberPref))
                {
                    _preferencesEditor.putString(_initResponsePref, oldPreferences.getString(_initResponsePref, null));
                    _preferencesEditor.putInt(_sequenceNumberPref, oldPreferences.getInt(_sequenceNumberPref, 0));
                    _preferencesEditor.putInt(_sessionNumberPref, oldPreferences.getInt(_sessionNumberPref, 0));
                    _preferencesEditor.putLong(_pauseTimePref, oldPreferences.getLong(_pauseTimePref, 0));
                    _preferencesEditor.putLong(_sessionDurationPref, oldPreferences.getLong(_sessionDurationPref, 0));
                    _preferencesEditor.putString(_nuidPref, oldPreferences.getString(_nuidPref, null));
                    _preferencesEditor.putInt(_adOpportunityIdPref, oldPreferences.getInt(_adOpportunityIdPref, 0));
                    _preferencesEditor.apply();
                }
            }

            // firstInstallTime, in epoch milliseconds, sent in ext of every payload.
            _extraParams.put("install_time", packageInfo.firstInstallTime);

            String installerPackageName;
            // API 30 and later read the installer from InstallSourceInfo; earlier versions use the
            // PackageManager call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                InstallSourceInfo installSourceInfo = packageManager.getInstallSourceInfo(packageInfo.packageName);
                installerPackageName = installSourceInfo.getInstallingPackageName();
            }
            else
            {
                installerPackageName = packageManager.getInstallerPackageName(packageInfo.packageName);
            }

            // When no installer is recorded, the install_package key is left out rather than
            // stored as null.
            if (installerPackageName != null)
            {
                _extraParams.put("install_package", installerPackageName);
            }
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            // Leaves appVersion at "0" and skips the install extras; construction goes on.
            NLogW("Error getting info: " + ex.getMessage());
        }

        // Restores counters from disk with zero defaults. A resumeTime of -1 marks not resumed, so
        // the first OnResume goes ahead.
        _state.sequenceNumber = _preferences.getInt(_sequenceNumberPref, 0);
        _state.sessionId = _preferences.getInt(_sessionNumberPref, 0);
        _state.pauseTime = _preferences.getLong(_pauseTimePref, 0);
        _state.sessionDuration = _preferences.getLong(_sessionDurationPref, 0);
        _state.resumeTime = -1;

        // Consent given or refused before init is persisted here. Otherwise the stored choice wins,
        // and the stored nuid is read only with consent.
        if (_hasConsent || _isHasConsentSet)
        {
            if (_isHasConsentSet)
            {
                // Not applied here; the put reaches disk with the apply() at the end of OnResume,
                // which InitMain runs.
                _preferencesEditor.putBoolean(_hasConsentPref, _hasConsent);
            }
            else
            {
                _hasConsent = _preferences.getBoolean(_hasConsentPref, true);
            }
            if (_hasConsent)
            {
                _state.nuid = _preferences.getString(_nuidPref, null);
            }
        }
        _state.adOpportunityId = _preferences.getInt(_adOpportunityIdPref, 0);
        _state.appInstallToken = _preferences.getString(_appInstallTokenPref, null);
        // Made once per install as a lowercase random UUID and kept whatever the consent state, so
        // it identifies the install even when nuid is withheld.
        if (_state.appInstallToken == null)
        {
            _state.appInstallToken = UUID.randomUUID().toString().toLowerCase(Locale.ROOT);
            _preferencesEditor.putString(_appInstallTokenPref, _state.appInstallToken);
        }

        _info.appId = appId;
        _info.clientId = clientId;
        Locale current = Locale.getDefault();
        _info.language = current.getLanguage();
        _info.country = current.getCountry();
        _info.model = Build.MODEL;
        _info.hardware = Build.HARDWARE;

        DisplayMetrics metrics = UpdateResolution();
        _info.densityDpi = metrics.densityDpi;
        _info.density = metrics.density;

        _info.manufacturer = Build.MANUFACTURER;
        _info.os = "Android";
        _info.osVersion = Build.VERSION.RELEASE;
        // getOffset returns milliseconds with daylight saving applied for now; dividing by 1000
        // gives seconds, so UTC-5 gives -18000.
        _info.utcOffset = TimeZone.getDefault().getOffset(new Date().getTime()) / 1000;

        InitTimerTask initTimerTask = new InitTimerTask(this);
        // Started before InitMain, so the task may run while InitMain is still posted to the main
        // thread.
        _timer.scheduleAtFixedRate(initTimerTask, 1000, 1000);

        NLogI("Core initialized " + _state.nuid + " n: " + _state.sequenceNumber + " s: " + _state.sessionId);
    }

    /**
     * Only the first call builds the instance and uses these arguments; later calls return the
     * existing instance unchanged.
     */
    public static EvrovelPlugin UnityInit(Context context, String appId, String clientId, int optimizationType, AdapterCallback callback, String sdkType, String mediationVersion)
    {
        if (_instance == null)
        {
            new EvrovelPlugin(context, appId, clientId);

            _instance._adapterCallback = callback;
            _instance._info.sdkType = sdkType;

            _instance._state.optimizationType = OptimizationType.fromValue(optimizationType);

            _extraParams.put("mediation_version", mediationVersion);

            // InitMain registers lifecycle callbacks and updates the resume state that those
            // callbacks update on the main thread, so it runs there directly or is posted there.
            if (Looper.myLooper() == Looper.getMainLooper())
            {
                _instance.InitMain();
            }
            else
            {
                _instance._handler.post(() -> _instance.InitMain());
            }
        }
        return _instance;
    }

    /**
     * Same setup as UnityInit but takes the enum directly and leaves _adapterCallback null.
     */
    public static EvrovelPlugin NativeInit(Context context, String appId, String clientId, OptimizationType optimizationType, ReadyCallback callback, String sdkType, String mediationVersion)
    {
        if (_instance == null)
        {
            new EvrovelPlugin(context, appId, clientId);

            _instance._info.sdkType = sdkType;

            _instance._state.optimizationType = optimizationType;

            _extraParams.put("mediation_version", mediationVersion);

            if (Looper.myLooper() == Looper.getMainLooper())
            {
                _instance.InitMain();
            }
            else
            {
                _instance._handler.post(() -> _instance.InitMain());
            }
        }
        return _instance;
    }

    /**
     * Treats launch as a resume so the first init can be scheduled, then listens for activity
     * starts and stops.
     */
    private void InitMain()
    {
        // Runs before registration, so the onActivityStarted that brings the count to 1 finds
        // resumeTime already set and OnResume returns early.
        OnResume(true);

        ((Application)_context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
    }

    /**
     * Each line is prefixed with the calling thread's name, since these methods run on the main
     * thread, the executor and the scheduler.
     */
    public static void NLogD(String message)
    {
        if (_isLoggingEnabled)
        {
            Log.d(TAG, Thread.currentThread().getName() + " " + message);
        }
    }

    public static void NLogI(String message)
    {
        if (_isLoggingEnabled)
        {
            Log.i(TAG, Thread.currentThread().getName() + " " + message);
        }
    }

    public static void NLogW(String message)
    {
        if (_isLoggingEnabled)
        {
            Log.w(TAG, Thread.currentThread().getName() + " " + message);
        }
    }

    /**
     * Static, so it works before init. A repeated key replaces its value, and ConcurrentHashMap
     * rejects a null key or value with a NullPointerException.
     */
    public static void SetExtraParameter(String key, String value)
    {
        NLogI("Setting parameter \"" + key + "\": " + value);

        _extraParams.put(key, value);
    }

    /**
     * Before init only the static flags change, and the constructor persists them. After init the
     * choice is stored at once.
     */
    public static void SetHasUserConsent(boolean hasConsent)
    {
        NLogI("SetHasUserConsent: " + hasConsent);
        boolean isConsentChanged = _hasConsent != hasConsent;
        _hasConsent = hasConsent;
        _isHasConsentSet = true;
        if (_instance != null && _instance._preferencesEditor != null)
        {
            if (isConsentChanged)
            {
                // Only a real change of value clears the per-session init flag; repeating the same
                // choice does not.
                _isValidInitReceivedInSession = false;
            }

            // Revoking drops the in-memory nuid and the stored nuid and cached init response, so a
            // later replay cannot bring the nuid back.
            if (!hasConsent)
            {
                _instance._state.nuid = null;
                _instance._preferencesEditor.remove(_nuidPref);
                _instance._preferencesEditor.remove(_initResponsePref);
            }
            else
            {
                // Granting, even when already granted, clears the valid-init flag. This stops
                // insight fetches and event posts until an init call succeeds again.
                _isValidInitReceived = false;
            }

            _instance._preferencesEditor.putBoolean(_hasConsentPref, hasConsent);
            _instance._preferencesEditor.apply();
        }
    }

    /**
     * The path "/sdk/init" is appended to the given base; null restores the default URL.
     */
    public static void SetOverride(String overrideUrl)
    {
        if (overrideUrl != null)
        {
            _initUrl = overrideUrl + "/sdk/init";
        }
        else
        {
            _initUrl = _defaultInitUrl;
        }
    }

    /**
     * Every timestamp in this class comes from here, so SetDebugTime moves pause gaps and ages as
     * well.
     */
    public static long Now()
    {
        return System.currentTimeMillis() + _debugTimeOffset;
    }

    public static void SetDebugTime(long dt)
    {
        _debugTimeOffset = dt;
    }

    /**
     * Width and height come from getRealSize, which includes system decorations. The metrics from
     * getMetrics are returned for the density values.
     */
    public DisplayMetrics UpdateResolution()
    {
        WindowManager wm = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);

        Point size = new Point();
        display.getRealSize(size);

        _info.screenWidth = size.x;
        _info.screenHeight = size.y;

        return metrics;
    }

    /**
     * A JSONException is swallowed, so the returned object holds whatever keys were put before it.
     */
    public JSONObject GetDebugState()
    {
        JSONObject debugJson = new JSONObject();
        try
        {
            debugJson.put("appId", _info.appId);
            debugJson.put("clientId", _info.clientId);
            debugJson.put("nuid", _state.nuid);
            debugJson.put("insightsUrl", _state.insightsUrl);
            debugJson.put("delays", _state.floorPriceDelays);
        }
        catch (JSONException ignored) {}
        return debugJson;
    }

    /**
     * The value is null before any init response and while consent is withheld. Toast needs a
     * Looper thread, so showUI callers belong on the main thread.
     */
    public String GetNuid(boolean showUI)
    {
        NLogI("Nuid: " + _state.nuid);

        if (showUI)
        {
            ClipboardManager clipboard = (ClipboardManager)_context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("nuid", _state.nuid);
            clipboard.setPrimaryClip(clip);

            Toast.makeText(_context, _state.nuid, Toast.LENGTH_SHORT).show();
        }

        return _state.nuid;
    }

    /**
     * Types outside 1 to 3 are only logged. The timestamp is taken on the caller's thread before
     * queuing, so time spent waiting for the pool is not counted.
     */
    public static void OnExternalMediationRequest(String networkName, int adType, String adUnitId, String mediationRequestId, double requestedFloorPrice, int adOpportunityId)
    {
        if (_instance == null)
        {
            return;
        }
        if (adType >= AdRequestTypeBanner && AdRequestTypeRewarded >= adType)
        {
            long now = Now();
            _instance._executor.execute(new ExternalMediationRequestTask(adOpportunityId, mediationRequestId, adType, now, adUnitId, requestedFloorPrice, networkName));
        }
        else
        {
            NLogW("Ignoring external mediation request type " + adType);
        }
    }

    /**
     * Runs on the executor. It matches the newest AdInsight whose source equals the mediation
     * request id, updates its state and ages, and updates the ad unit's AdState. It posts only
     * when init is valid and a response URL exists.
     */
    static void SendExternalMediationResponse(String networkName, String mediationRequestId, String networkType, double revenue, String auctionId, int status, String networkStatus, String mappedStatus, String adUnitId, JSONObject extraPayload)
    {
        long now = Now();
        AdInsight adInsight = null;
        synchronized (_instance._adRequests)
        {
            // Searches newest first, so a reused request id matches its latest opportunity.
            for (int i = _instance._adRequests.size() - 1; i >= 0; i--)
            {
                AdInsight adRequest = _instance._adRequests.get(i);
                String requestId = adRequest.source;
                if (requestId != null && requestId.equals(mediationRequestId))
                {
                    adInsight = adRequest;
                    adInsight.mediationName = networkType;
                    adInsight.state = status;
                    // Ages in milliseconds: an auction timestamp of 1000 and now of 1500 give an
                    // auctionAge of 500.
                    adInsight.auctionAge = now - adInsight.auctionTimestamp;
                    adInsight.opportunityAge = now - adInsight.opportunityTimestamp;

                    if (adInsight.adUnitId != null)
                    {
                        AdState adState = _adStates.get(adInsight.adUnitId);
                        if (adState == null)
                        {
                            adState = new AdState();
                            _adStates.put(adInsight.adUnitId, adState);
                        }
                        adState.insight = adInsight;

                        // Status 1 marks a load and resets the failure count; every other status
                        // adds one failure, which GetRetryDelayInSeconds reads.
                        adState.isLoaded = status == 1;
                        if (adState.isLoaded)
                        {
                            adState.price = revenue;
                            adState.auctionId = auctionId;
                            adState.adUnit = adUnitId;
                            adState.timestamp = now;
                            adState.failedLoadCount = 0;
                        }
                        else
                        {
                            adState.failedLoadCount++;
                        }
                    }
                    break;
                }
            }
        }

        if (adInsight == null)
        {
            NLogW("OnExternalMediationResponse unknown ad request: " + mediationRequestId + ", have you called OnExternalMediationRequest for it?");
            return;
        }

        // AdInsight and AdState are updated before this check, so retry delays and loaded_ads stay
        // current even when nothing is posted.
        if (!_isValidInitReceived)
        {
            return;
        }

        String url = _instance._state.externalResponseUrl;
        if (url == null)
        {
            return;
        }

        String statusName = "other";
        if (status == 1)
        {
            statusName = "ad_loaded";
        }
        else if (status == 2)
        {
            statusName = "no_fill";
        }

        // A supplied extraPayload is filled in place and sent, not copied.
        JSONObject payload = extraPayload;
        try
        {
            if (payload == null)
            {
                payload = new JSONObject();
            }

            // The current session id, while FillEvrovelData below is given the insight's own
            // session so the matching session_context is attached.
            payload.put("session_id", _instance._state.sessionId);

            _instance.FillEvrovelData(false, adInsight.sessionId, payload);

            payload.put("ad_opportunity_id", adInsight.opportunityId);
            // The request count is sent as auction_id.
            payload.put("auction_id", adInsight.requestCount);
            payload.put("mediation_provider", networkName);
            payload.put("ad_type", GetAdType(adInsight.type));
            payload.put("calculated_floor_price", adInsight.floorPrice);
            payload.put("status", statusName);
            payload.put("requested_floor_price", adInsight.requestedFloorPrice);

            if (adInsight.recommendedAdUnit != null)
            {
                payload.put("recommended_ad_unit_id", adInsight.recommendedAdUnit);
            }
            if (adInsight.adUnitId != null)
            {
                payload.put("ad_unit_id", adInsight.adUnitId);
            }
            else
            {
                payload.put("ad_unit_id", "");
                NLogW("Ad request " + mediationRequestId + " does not have valid associated insight: Are OnExternalMediation callbacks called correctly?");
            }

            // A negative revenue means none was reported; then revenue and precision are both left
            // out.
            if (revenue >= 0)
            {
                payload.put("revenue", revenue);

                if (auctionId != null)
                {
                    payload.put("precision", auctionId);
                }
            }

            if (adInsight.insightContext != null)
            {
                payload.put("insight_context", adInsight.insightContext);
            }

            payload.put("auction_age_ms", adInsight.auctionAge);
            payload.put("opportunity_age_ms", adInsight.opportunityAge);

            if (networkStatus != null)
            {
                payload.put("provider_status", networkStatus);
            }
            if (mappedStatus != null)
            {
                payload.put("network_status", mappedStatus);
            }

            String body = payload.toString();
            NLogD("OnExternalMediationResponse: " + body);

            byte[] data = body.getBytes(StandardCharsets.UTF_8);

            RestHelper.post(url, data);
        }
        catch (Exception e)
        {
            NLogW("OnExternalMediationResponse error: " + e.getMessage());
        }
    }

    /**
     * Only queues the work; when 15 tasks are already running it is dropped by the rejection
     * handler.
     */
    public static void OnExternalMediationResponse(String networkName, String mediationRequestId, String networkType, double revenue, String auctionId, int status, String networkStatus, String mappedStatus, String adUnitId, JSONObject extraPayload)
    {
        if (_instance == null)
        {
            return;
        }
        _instance._executor.execute(new ExternalMediationResponseTask(networkName, mediationRequestId, networkType, revenue, auctionId, status, networkStatus, mappedStatus, adUnitId, extraPayload));
    }

    /**
     * Same as OnExternalMediationResponse, but the JSON text is parsed on the executor instead of
     * the caller's thread.
     */
    public static void OnExternalMediationResponseAsString(String networkName, String mediationRequestId, String networkType, double revenue, String auctionId, int status, String networkStatus, String mappedStatus, String adUnitId, String payload)
    {
        if (_instance == null)
        {
            return;
        }
        _instance._executor.execute(new ExternalMediationResponseParser(payload, networkName, mediationRequestId, revenue, networkType, status, auctionId, networkStatus, mappedStatus, adUnitId));
    }

    /**
     * Runs on the executor. It POSTs device, geo and identity data; a 200 or 204 response is
     * applied and cached, and then the ready callback is sent once with the fresh or the cached
     * configuration.
     */
    private void InitCall()
    {
        OptimizationConfig optimizationConfig = null;
        String responseText = null;
        int responseCode = 0;
        String errorMessage = null;

        try
        {
            JSONObject payload = new JSONObject();
            payload.put("session_id", _state.sessionId);
            payload.put("device", GetDeviceData());
            payload.put("user_geo", GetUserGeoData());
            payload.put("should_optimize", _state.optimizationType.toString());
            FillEvrovelData(true, _state.sessionId, payload);

            // _initUrl is read here for each attempt.
            HttpURLConnection initConnection = (HttpURLConnection) new URL(_initUrl).openConnection();
            initConnection.setRequestMethod("POST");
            RestHelper.configureConnection(initConnection);
            initConnection.setDoOutput(true);
            initConnection.setConnectTimeout(RestHelper.connectTimeout);
            initConnection.setReadTimeout(RestHelper.readTimeout);
            // Published so OnResume sees an init call in progress and does not schedule another.
            _initConnection = initConnection;

            OutputStream os = initConnection.getOutputStream();
            String body = payload.toString();
            NLogD("POST " + _initUrl + ": " + body);
            byte[] input = body.getBytes(StandardCharsets.UTF_8);
            os.write(input, 0, input.length);

            responseCode = initConnection.getResponseCode();
            // A 204 has no body, so responseText stays null: the parse only applies defaults with
            // no endpoints, and the cache gets a null value, which putString treats as removing
            // the key.
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NO_CONTENT)
            {
                if (responseCode == HttpURLConnection.HTTP_OK)
                {
                    InputStream is = initConnection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    StringBuilder sb = new StringBuilder();

                    for (String line; (line = reader.readLine()) != null; )
                    {
                        sb.append(line);
                    }

                    responseText = sb.toString();

                    reader.close();
                    is.close();
                }

                // Held while parsing and caching, so a ready dispatch holding the same lock never
                // sees half-applied state.
                _initLock.lock();

                optimizationConfig = ParseAndApplyInitResponse(responseText, false);
                _preferencesEditor.putString(_initResponsePref, responseText);
                _preferencesEditor.apply();

                _initLock.unlock();

                // Only builds a readable log line for a 204; the state is already applied.
                if (_isLoggingEnabled && responseCode == HttpURLConnection.HTTP_NO_CONTENT)
                {
                    if (_info.appId != null)
                    {
                        responseText = "Client for appId '" + _info.appId + "' is not enabled on the platform";
                    }
                    else
                    {
                        responseText = "Client '" + _info.clientId + "' is not enabled on the platform";
                    }
                }
            }
            else
            {
                errorMessage = initConnection.getResponseMessage();
                // An empty status text becomes "/" so a non-null errorMessage always marks the
                // failure below.
                if (errorMessage == null || errorMessage.isEmpty())
                {
                    errorMessage = "/";
                }
            }

            // Both valid-init flags are set only on 200 or 204; errors and exceptions leave them
            // unchanged so later resumes may retry.
            if (errorMessage == null)
            {
                _isValidInitReceived = true;
                _isValidInitReceivedInSession = true;
                NLogD("POST /init success " + responseCode + ": " + responseText);
            }
            else
            {
                NLogW("POST /init error " + responseCode + ": " + errorMessage);
            }
        }
        catch (Exception ex)
        {
            // Any failure, network or JSON, is logged; optimizationConfig stays null so the ready
            // dispatch replays the cache.
            NLogW("POST /init error " + ex.getMessage());
        }

        // Runs on success and failure alike, so _initConnection is null again and OnResume may
        // schedule a new attempt.
        if (_initConnection != null)
        {
            _initConnection.disconnect();
            _initConnection = null;
        }

        // After the first dispatch, later init calls still apply their response but do not send
        // ready again.
        _initLock.lock();
        if (!_isInitCallbackDispatched)
        {
            SendOnReady(optimizationConfig);
        }
        _initLock.unlock();
    }

    /**
     * Endpoints and delays are reset first, so a null or empty response leaves defaults. A
     * JSONException partway keeps what was set before the key that failed.
     */
    private OptimizationConfig ParseAndApplyInitResponse(String response, boolean isCached)
    {
        _state.floorPriceDelays = new float[] { 2f };
        _state.floorPriceTimeout = 5000;
        _state.insightsUrl = null;
        _state.externalRequestUrl = null;
        _state.externalResponseUrl = null;
        _state.impressionUrl = null;
        _state.clickUrl = null;

        if (response != null && !response.isEmpty())
        {
            try
            {
                JSONObject responseObject = new JSONObject(response);

                JSONObject timeoutsObject = responseObject.optJSONObject("timeouts");
                if (timeoutsObject != null)
                {
                    int connectTimeout = timeoutsObject.optInt("connect", 0);
                    if (connectTimeout > 0)
                    {
                        // The response gives seconds; 10 becomes 10000 ms. Zero or negative values
                        // keep the current RestHelper timeouts, which are static and apply to
                        // later connections.
                        RestHelper.connectTimeout = connectTimeout * 1000;
                    }
                    int readTimeout = timeoutsObject.optInt("read", 0);
                    if (readTimeout > 0)
                    {
                        RestHelper.readTimeout = readTimeout * 1000;
                    }
                }

                JSONObject endpointsObject = responseObject.optJSONObject("service_endpoints");
                _state.insightsUrl = ParseUrl("insights", endpointsObject);
                _state.externalRequestUrl = ParseUrl("external_mediation_request", endpointsObject);
                _state.externalResponseUrl = ParseUrl("external_mediation_response", endpointsObject);
                _state.impressionUrl = ParseUrl("external_mediation_impression", endpointsObject);
                _state.clickUrl = ParseUrl("external_mediation_click", endpointsObject);

                if (_hasConsent)
                {
                    // optString returns "" for an absent key, so with consent a response without
                    // nuid stores an empty string.
                    _state.nuid = responseObject.optString("nuid");
                    _preferencesEditor.putString(_nuidPref, _state.nuid);
                }

                // A cached replay skips the feature and session context, which belong to the
                // session that first received them.
                if (!isCached)
                {
                    _state.featureContext = responseObject.optJSONObject("feature_context");
                    String sessionContext = responseObject.optString("session_context");
                    if (!sessionContext.isEmpty())
                    {
                        // Keyed by session id, so FillEvrovelData attaches the context only to
                        // events of that session.
                        _sessionContext.put(_state.sessionId, sessionContext);
                    }
                }

                JSONObject floorPriceObject = responseObject.optJSONObject("floor_price_insights");
                if (floorPriceObject != null)
                {
                    // Each delay is read as a double and narrowed to float, so [1.5, 3] gives
                    // {1.5f, 3f}.
                    JSONArray delays = floorPriceObject.optJSONArray("delays");
                    if (delays != null && delays.length() > 0)
                    {
                        _state.floorPriceDelays = new float[delays.length()];
                        for (int i = 0; i < delays.length(); i++)
                        {
                            _state.floorPriceDelays[i] = (float) delays.getDouble(i);
                        }
                    }
                    // Seconds to milliseconds: a timeout of 2.5 becomes 2500.
                    if (floorPriceObject.has("timeout"))
                    {
                        _state.floorPriceTimeout = (long) (floorPriceObject.optDouble("timeout") * 1000.0);
                    }
                    _state.gtcDelay = floorPriceObject.optInt("gtc", 1000);
                    _state.bftdDelay = floorPriceObject.optInt("bftd", -1);
                }

                JSONObject mediationOptions = responseObject.optJSONObject("mediation_options");
                if (mediationOptions != null)
                {
                    JSONObject responseTimeouts = mediationOptions.optJSONObject("first_response_received_timeout");
                    if (responseTimeouts != null)
                    {
                        // getInt throws when either key is absent, which skips isSessionOptimized
                        // and evrovel_options below.
                        _state.interstitialResponseTimeout = responseTimeouts.getInt("interstitial");
                        _state.rewardedResponseTimeout = responseTimeouts.getInt("rewarded");
                    }
                }

                _state.isSessionOptimized = responseObject.optBoolean("is_session_optimized");

                _state.enableDebugData = false;
                JSONObject evrovelOptions = responseObject.optJSONObject("evrovel_options");
                if (evrovelOptions != null)
                {
                    _state.enableDebugData = evrovelOptions.optBoolean("enable_debug_data");
                }
            }
            catch (JSONException e)
            {
                NLogW("Error parsing " + response + ": " + e);
            }
        }

        // Built from _state whatever the parse did, so a failed parse still yields a configuration
        // with defaults.
        return new OptimizationConfig(_state);
    }

    private String ParseUrl(String key, JSONObject endpoints) throws JSONException
    {
        if (endpoints != null && endpoints.has(key))
        {
            String url = endpoints.getString(key);
            if (url.isEmpty())
            {
                return null;
            }
            if (url.startsWith("http"))
            {
                return url;
            }
            return "https://" + url;
        }
        return null;
    }

    /**
     * Sets the dispatch flag even when there is no adapter callback. InitCall calls it while
     * holding _initLock.
     */
    final void SendOnReady(OptimizationConfig optimizationConfig)
    {
        if (optimizationConfig == null)
        {
            // fall back to the last stored init response
            optimizationConfig = ParseAndApplyInitResponse(_preferences.getString(_initResponsePref, null), true);
        }

        // toJson is sent only to the adapter; NativeInit leaves _adapterCallback null, so nothing
        // is sent then.
        if (_adapterCallback != null)
        {
            _adapterCallback.IOnReady(optimizationConfig.toJson());
        }

        _isInitCallbackDispatched = true;
    }

    /**
     * Called by OnResume under _initLock. It records the attempt time so the next attempt waits at
     * least _initDelay.
     */
    final void ScheduleInitCall(long now)
    {
        _timeOfLastInitCall = now;

        // While RestHelper reports a cancel reason, no call is made and the next check comes after
        // 2 s instead of the doubled gap.
        String cancelReason = _restHelper.getCancelReason();
        if (cancelReason != null)
        {
            _initDelay = 2000;

            NLogD("Init call canceled: " + cancelReason);
            return;
        }

        if (_initDelay == 0)
        {
            _initDelay = _defaultInitDelay;
        }
        else
        {
            // Doubles the gap: 5000, 10000, 20000 ms and so on, up to the one-hour cap below.
            _initDelay += _initDelay;
            if (_initDelay > _maxInitDelay)
            {
                _initDelay = _maxInitDelay;
            }
        }

        // If the pool rejects this, no connection opens, so _initConnection stays null and a later
        // resume can try again.
        _executor.execute(() -> InitCall());
    }

    public JSONObject GetDeviceData() throws JSONException
    {
        JSONObject deviceObject = new JSONObject();

        deviceObject.put("make", _info.manufacturer);
        deviceObject.put("model", _info.model);
        deviceObject.put("os", _info.os);
        deviceObject.put("osv", _info.osVersion);
        deviceObject.put("hwv", _info.hardware);
        deviceObject.put("w", _info.screenWidth);
        deviceObject.put("h", _info.screenHeight);
        deviceObject.put("ppi", _info.densityDpi);
        deviceObject.put("pxratio", _info.density);
        deviceObject.put("language", _info.language);

        JSONObject geoObject = new JSONObject();
        geoObject.put("utcoffset", _info.utcOffset);
        deviceObject.put("geo", geoObject);

        return deviceObject;
    }

    public JSONObject GetUserGeoData() throws JSONException
    {
        JSONObject geoObject = new JSONObject();
        geoObject.put("locale", _info.language);
        geoObject.put("country", _info.country);
        geoObject.put("utcoffset", _info.utcOffset);

        return geoObject;
    }

    /**
     * Stored duration plus the time since the current resume: 60000 stored and a resume 10 s ago
     * give 70000. While paused, resumeTime is -1 and only the stored value counts.
     */
    public JSONObject GetSessionData() throws JSONException
    {
        JSONObject sessionObject = new JSONObject();
        sessionObject.put("session_id", _state.sessionId);

        long now = Now();
        long sessionDuration = _state.sessionDuration;
        // The now > resumeTime check keeps a clock that has moved backwards from lowering the
        // total.
        if (_state.resumeTime > 0 && now > _state.resumeTime)
        {
            sessionDuration += now - _state.resumeTime;
        }
        sessionObject.put("session_duration", sessionDuration);

        return sessionObject;
    }

    /**
     * Only the exact values 2, 4 and 8 map to an ad type; churn (1) and combined bits such as 6
     * give Uninitialized.
     */
    private static int GetInsightType(int insight)
    {
        if (insight == 2)
        {
            return AdRequestTypeBanner;
        }
        else if (insight == 4)
        {
            return AdRequestTypeInterstitial;
        }
        else if (insight == 8)
        {
            return AdRequestTypeRewarded;
        }
        return AdRequestTypeUninitialized;
    }

    /**
     * The type code is turned into the ad_type string sent in payloads; any other code gives
     * "uninitialized".
     */
    static String GetAdType(int adType)
    {
        if (adType == AdRequestTypeBanner)
        {
            return "banner";
        }
        if (adType == AdRequestTypeInterstitial)
        {
            return "interstitial";
        }
        if (adType == AdRequestTypeRewarded)
        {
            return "rewarded";
        }
        return "uninitialized";
    }

    /**
     * The result arrives on the insights callback, on a pool thread after the fetch, or at once on
     * the caller's thread when init is not valid.
     */
    public void GetInsights(int insightIds, AdInsight adInsight, InsightsCallback callback)
    {
        int adTypeId = GetInsightType(insightIds);
        if (_isValidInitReceived && _state.insightsUrl != null)
        {
            synchronized (_adRequests)
            {
                if (adTypeId != AdRequestTypeUninitialized)
                {
                    if (adInsight == null)
                    {
                        // Opportunity ids count up per session from 1, since StartNewSession
                        // resets the counter to 0; each new value is persisted at once.
                        adInsight = new AdInsight(adTypeId, _state.sessionId, ++_state.adOpportunityId);
                        _preferencesEditor.putInt(_adOpportunityIdPref, _state.adOpportunityId);
                        _preferencesEditor.apply();

                        // Keeps the newest 127 before adding, so the list never holds more than
                        // 128: at 130 entries the oldest 3 are removed.
                        if (_adRequests.size() > 127)
                        {
                            _adRequests.subList(0, _adRequests.size() - 127).clear();
                        }
                        adInsight.opportunityTimestamp = Now();
                        _adRequests.add(adInsight);
                    }
                    else
                    {
                        // A caller-supplied insight is reused for a retry of the same opportunity
                        // instead of taking a new id.
                        adInsight.reset();
                    }
                }
            }

            TryGetInsights(new AdRequestTask(-1, insightIds, adInsight, callback));
        }
        else
        {
            // No fetch is made; an empty Insights stands for no data.
            callback.onInsights(new Insights());
        }
    }

    /**
     * Bridge variant for the adapter: it finds the opportunity by uniqueAdId among recent
     * requests, or creates one, and reports the result through IOnInsights with adRequestId.
     */
    public void GetInsightsBridge(int adRequestId, int insightIds, int uniqueAdId)
    {
        int adTypeId = GetInsightType(insightIds);
        if (_isValidInitReceived && _state.insightsUrl != null)
        {
            AdInsight adInsight = null;
            synchronized (_adRequests)
            {
                if (adTypeId != AdRequestTypeUninitialized)
                {
                    // Searches newest first and stops at the first id match.
                    for (int i = _adRequests.size() - 1; i >= 0; i--)
                    {
                        AdInsight loadRequestInsight = _adRequests.get(i);
                        if (loadRequestInsight.id == uniqueAdId)
                        {
                            adInsight = loadRequestInsight;
                            break;
                        }
                    }

                    if (adInsight == null)
                    {
                        adInsight = new AdInsight(adTypeId, _state.sessionId, ++_state.adOpportunityId);
                        _preferencesEditor.putInt(_adOpportunityIdPref, _state.adOpportunityId);
                        _preferencesEditor.apply();

                        adInsight.opportunityTimestamp = Now();
                        if (_adRequests.size() > 127)
                        {
                            _adRequests.subList(0, _adRequests.size() - 127).clear();
                        }
                        _adRequests.add(adInsight);
                    }
                    else
                    {
                        adInsight.reset();
                    }
                }
            }

            // No InsightsCallback here; ParseInsights reports only through the adapter callback.
            TryGetInsights(new AdRequestTask(adRequestId, insightIds, adInsight, null));
        }
        else
        {
            // Replies at once with a null JSON and the requested bits as the type.
            if (_adapterCallback != null)
            {
                _adapterCallback.IOnInsights(adRequestId, insightIds, null);
            }
        }
    }

    /**
     * Starts the fetch and a 5-second deadline. Whichever finishes first sets task.cancelled and
     * calls ParseInsights; the other does nothing.
     */
    private void TryGetInsights(AdRequestTask task)
    {
        Future<?> future = _executor.submit(() -> FetchInsights(this, task));
        // If the pool rejects the fetch, the handler only logs, so the returned future never runs;
        // this check then finds it not done and reports a failure.
        _insightScheduler.schedule(() -> CancelPendingInsights(this, future, task), 5, TimeUnit.SECONDS);
    }

    public static void FetchInsights(EvrovelPlugin plugin, AdRequestTask task)
    {
        int responseCode = 0;
        String responseText = null;

        try
        {
            JSONObject payload = new JSONObject();

            JSONArray insightsNames = new JSONArray();
            // Each bit adds one insight name, so insightIds 9 asks for churn and rewarded floor
            // price.
            if ((task.insightIds & 1) == 1)
            {
                insightsNames.put("churn");
            }
            if ((task.insightIds & 2) == 2)
            {
                insightsNames.put("floor_price_banner");
            }
            if ((task.insightIds & 4) == 4)
            {
                insightsNames.put("floor_price_interstitial");
            }
            if ((task.insightIds & 8) == 8)
            {
                insightsNames.put("floor_price_rewarded");
            }
            payload.put("insights", insightsNames);

            payload.put("device", plugin.GetDeviceData());
            payload.put("user_geo", plugin.GetUserGeoData());
            payload.put("session", plugin.GetSessionData());

            // A churn-only request has no insight, so the opportunity and auction ids are left
            // out.
            if (task.insight != null)
            {
                payload.put("ad_opportunity_id", task.insight.opportunityId);
                payload.put("auction_id", task.insight.requestCount);
            }
            plugin.FillEvrovelData(false, plugin._state.sessionId, payload);

            if (plugin._state.adProviderNetworks != null)
            {
                payload.put("ad_provider_configured_networks", plugin._state.adProviderNetworks);
            }

            JSONArray ads = new JSONArray();
            // Locks _adRequests because every write to _adStates happens under that monitor.
            synchronized (_instance._adRequests)
            {
                for (Map.Entry<String, AdState> adUnit: _adStates.entrySet())
                {
                    AdState as = adUnit.getValue();
                    if (as.isLoaded)
                    {
                        JSONObject ad = new JSONObject();
                        ad.put("revenue", as.price);
                        ad.put("revenue_precision", as.auctionId);

                        if (as.insight != null)
                        {
                            if (as.insight.insightContext != null)
                            {
                                ad.put("insight_context", as.insight.insightContext);
                            }

                            ad.put("ad_type", GetAdType(as.insight.type));
                            ad.put("session_id", as.insight.sessionId);
                            ad.put("ad_unit_id", as.insight.adUnitId);
                            ad.put("ad_opportunity_id", as.insight.opportunityId);
                            ad.put("auction_id", as.insight.requestCount);
                        }

                        // Whole seconds since the load: a load 65400 ms ago gives 65.
                        ad.put("age_seconds", (int)((Now() - as.timestamp)/1000));
                        ad.put("network", as.adUnit);

                        ads.put(ad);
                    }
                }
            }
            payload.put("loaded_ads", ads);

            String body = payload.toString();
            NLogD("POST Insights: " + body);

            HttpURLConnection connection = (HttpURLConnection) new URL(plugin._state.insightsUrl).openConnection();
            connection.setRequestMethod("POST");
            RestHelper.configureConnection(connection);
            connection.setDoOutput(true);
            connection.setConnectTimeout(RestHelper.connectTimeout);
            connection.setReadTimeout(RestHelper.readTimeout);
            // Stored on the task so CancelPendingInsights can disconnect it and end a blocked
            // read.
            task.connection = connection;
            OutputStream os = connection.getOutputStream();
            byte[] input = body.getBytes(StandardCharsets.UTF_8);
            os.write(input, 0, input.length);

            responseCode = task.connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK)
            {
                InputStream is = task.connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null)
                {
                    // future.cancel(true) interrupts this thread; the loop then stops early, and
                    // the canceller has already claimed the task, so the partial text is not
                    // parsed.
                    if (Thread.currentThread().isInterrupted())
                    {
                        break;
                    }

                    sb.append(line);
                }

                responseText = sb.toString();
                reader.close();
                is.close();
                NLogD("POST /insight success " + responseCode + ": " + responseText);
            }
            else
            {
                NLogW("POST /insight error " + responseCode + ": " + task.connection.getResponseMessage());
            }
        }
        catch (Exception ex)
        {
            NLogI("TryGetInsights error " + ex.getMessage());
        }
        finally
        {
            // Disconnects on every path and clears the field so the canceller does not disconnect
            // it again.
            if (task.connection != null)
            {
                task.connection.disconnect();
                task.connection = null;
            }
        }

        // compareAndSet(false, true) lets only the first of this method and CancelPendingInsights
        // parse the task.
        if (task.cancelled.compareAndSet(false, true))
        {
            plugin.ParseInsights(task, responseCode, responseText);
        }
    }

    /**
     * Runs on the scheduler 5 s after the fetch started and does nothing when the fetch has
     * already finished.
     */
    public static void CancelPendingInsights(EvrovelPlugin plugin, Future<?> future, AdRequestTask task)
    {
        if (!future.isDone())
        {
            // The interrupt alone may not end a blocking socket read, so the connection is also
            // disconnected.
            future.cancel(true);
            if (task.connection != null)
            {
                task.connection.disconnect();
                task.connection = null;
            }

            // Reports code -1 with no text, which ParseInsights turns into an empty result.
            if (task.cancelled.compareAndSet(false, true))
            {
                plugin.ParseInsights(task, -1, null);
            }
        }
    }

    /**
     * Churn takes precedence: when bit 1 is set, floor price is ignored even if also requested.
     * Otherwise only the first of banner, interstitial and rewarded that was requested is read.
     * With nothing usable, the adapter gets type 0 and null JSON.
     */
    private void ParseInsights(AdRequestTask task, int responseCode, String responseText)
    {
        Insights insights = new Insights();
        int insightType = 0;
        String insightJson = null;
        if (responseCode == HttpURLConnection.HTTP_OK && responseText != null && !responseText.isEmpty())
        {
            try
            {
                JSONObject insightsObject = new JSONObject(responseText);
                // Churn JSON is produced only when an adapter callback exists, and churn never
                // fills the Insights object.
                if ((task.insightIds & 1) == 1)
                {
                    JSONObject churnObject = insightsObject.optJSONObject("churn");
                    if (churnObject != null && _adapterCallback != null)
                    {
                        insightType = 1;
                        insightJson = churnObject.toString();
                    }
                }
                else
                {
                    // Floor price configs are read from the nested floor_price object, keyed by ad
                    // type.
                    JSONObject floorPriceObject = insightsObject.optJSONObject("floor_price");
                    if (floorPriceObject != null)
                    {
                        if ((task.insightIds & 2) == 2)
                        {
                            JSONObject obj = floorPriceObject.optJSONObject("banner_configuration");
                            if (obj != null)
                            {
                                insights.floorPrice = insights.banner = task.insight.parseInsight(obj);
                                if (_adapterCallback != null)
                                {
                                    insightType = 2;
                                    // The ids are added to the config before it is serialised, so
                                    // the adapter can match the reply to its opportunity and
                                    // request.
                                    obj.put("ad_opportunity_id", task.insight.opportunityId);
                                    obj.put("auction_id", task.insight.requestCount);
                                    obj.put("request_id", task.insight.id);
                                    insightJson = obj.toString();
                                }
                            }
                        }
                        else if ((task.insightIds & 4) == 4)
                        {
                            JSONObject obj = floorPriceObject.optJSONObject("interstitial_configuration");
                            if (obj != null)
                            {
                                insights.floorPrice = insights.interstitial = task.insight.parseInsight(obj);
                                if (_adapterCallback != null)
                                {
                                    insightType = 4;
                                    obj.put("ad_opportunity_id", task.insight.opportunityId);
                                    obj.put("auction_id", task.insight.requestCount);
                                    obj.put("request_id", task.insight.id);
                                    insightJson = obj.toString();
                                }
                            }
                        }
                        else if ((task.insightIds & 8) == 8)
                        {
                            JSONObject obj = floorPriceObject.optJSONObject("rewarded_configuration");
                            if (obj != null)
                            {
                                insights.floorPrice = insights.rewarded = task.insight.parseInsight(obj);
                                if (_adapterCallback != null)
                                {
                                    insightType = 8;
                                    obj.put("ad_opportunity_id", task.insight.opportunityId);
                                    obj.put("auction_id", task.insight.requestCount);
                                    obj.put("request_id", task.insight.id);
                                    insightJson = obj.toString();
                                }
                            }
                        }
                    }
                }
            }
            catch (JSONException e)
            {
                NLogW("Error parsing behaviour insight: " + e.getMessage());
            }
        }

        // Both callbacks run when present, with a failed or timed-out fetch reported as empty
        // results.
        if (_adapterCallback != null)
        {
            _adapterCallback.IOnInsights(task.requestId, insightType, insightJson);
        }
        if (task.insightsCallback != null)
        {
            task.insightsCallback.onInsights(insights);
        }
    }

    /**
     * Adds the identity, app and context fields shared by every payload to jsonObject in place.
     * The session id selects which session_context is attached.
     */
    public void FillEvrovelData(boolean isOnResume, int sessionId, JSONObject jsonObject) throws JSONException
    {
        jsonObject.put("app_install_token", _state.appInstallToken);
        if (_state.nuid != null)
        {
            jsonObject.put("nuid", _state.nuid);
        }
        // Sent on every call, so the server sees an opt-out even when no nuid is sent.
        jsonObject.put("opt_out", !_hasConsent);
        jsonObject.put("sdk_version", Version);

        if (_info.appId != null)
        {
            jsonObject.put("app_id", _info.appId);
        }
        if (_info.clientId != null)
        {
            jsonObject.put("client_id", _info.clientId);
        }
        jsonObject.put("platform", "android");
        jsonObject.put("bundle_id", _info.bundleId);
        jsonObject.put("app_version", _info.appVersion);

        // Uses Now, so the debug offset also shifts event_sent_time.
        jsonObject.put("event_sent_time", Now());

        String sc = _sessionContext.get(sessionId);
        if (sc != null)
        {
            jsonObject.put("session_context", sc);
        }

        JSONObject ext = null;
        if (!_extraParams.isEmpty())
        {
            // Takes a snapshot of the extras at this moment; later changes do not affect this
            // payload.
            ext = new JSONObject(_extraParams);
            jsonObject.put("ext", ext);
        }

        // Only resume-triggered payloads (init calls) carry the last pause time, and only after at
        // least one pause has happened.
        if (isOnResume && _state.sessionPauseTime > 0)
        {
            if (ext == null)
            {
                ext = new JSONObject();
                jsonObject.put("ext", ext);
            }
            ext.put("session_pause_time", _state.sessionPauseTime);
        }

        if (_state.featureContext != null)
        {
            jsonObject.put("feature_context", _state.featureContext);
        }

        if (_state.adProviderCountry != null && !_state.adProviderCountry.isEmpty())
        {
            jsonObject.put("ad_provider_country", _state.adProviderCountry);
        }

        // A fraction from 0 to 1, so 57 percent is sent as 0.57; -1 when there is no
        // BatteryManager.
        jsonObject.put("device_battery_level", GetBatteryLevel(_context));
    }

    /**
     * Reads the capacity percentage and scales it by 1/100.
     */
    private static float GetBatteryLevel(Context context)
    {
        BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        if (bm != null)
        {
            return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) / 100.0f;
        }
        return -1;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
        // -1 means init came from an activity that no callback has counted yet. The first created
        // activity sets the count directly, counting that one as visible.
        if (_activityReferences == -1)
        {
            _activityReferences = 1;
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    /**
     * Starting the first visible activity ends a pause. Example: from 0, starting A gives 1 and
     * calls OnResume(false).
     */
    @Override
    public void onActivityStarted(Activity activity)
    {
        // Skips counting for the restart that follows a configuration-change stop, so a rotation
        // does not count twice.
        if (!_isActivityChangingConfigurations)
        {
            if (_activityReferences == -1)
            {
                _activityReferences = 1;
            }
            else
            {
                _activityReferences++;
            }
            if (_activityReferences == 1)
            {
                OnResume(false);
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    /**
     * Moving from A to B gives 2 on B's start and 1 on A's stop; stopping B later gives 0 and
     * calls OnPause.
     */
    @Override
    public void onActivityStopped(Activity activity)
    {
        // Records the flag here so the matching onActivityStarted can skip its count.
        _isActivityChangingConfigurations = activity.isChangingConfigurations();

        if (!_isActivityChangingConfigurations)
        {
            _activityReferences--;
            // Clamps at 0 so stops without counted starts do not push the count negative.
            if (_activityReferences <= 0)
            {
                _activityReferences = 0;
                OnPause();
            }
        }
    }

    /**
     * Called from OnResume when the pause gap is over 30 minutes, including the first launch after
     * install, when the stored pause time is 0.
     */
    private void StartNewSession()
    {
        // The first session only raises the sequence number to 1 and keeps sessionId, which is 0
        // on a fresh install.
        if (_state.sequenceNumber == 0)
        {
            _state.sequenceNumber++;
            _preferencesEditor.putInt(_sequenceNumberPref, _state.sequenceNumber);
        }
        else
        {
            // Later sessions take the next id, clear the retry backoff and per-session init flag,
            // and restart opportunity ids at 0.
            _state.sessionId++;
            _preferencesEditor.putInt(_sessionNumberPref, _state.sessionId);

            _timeOfLastInitCall = 0;
            _isValidInitReceivedInSession = false;

            _initDelay = 0;

            _state.adOpportunityId = 0;
            _preferencesEditor.putInt(_adOpportunityIdPref, 0);
        }

        // Every session, the first one too, starts the InitTimerTask's ready fallback and retries.
        _state.sessionStartTime = _state.resumeTime;

        // The puts made here reach disk with the apply() at the end of OnResume.
        _state.sessionDuration = 0;
    }

    /**
     * Returns at once while already resumed, so repeated starts or the call from InitMain do not
     * double-count.
     */
    public void OnResume(boolean isLaunch)
    {
        if (_state.resumeTime != -1)
        {
            return;
        }

        // resumeTime set here doubles as the new session's start time in StartNewSession.
        _state.resumeTime = Now();

        if (_state.resumeTime < _state.pauseTime)
        {
            //Time is inconsistent, prevent negative values
            _state.pauseTime = _state.resumeTime;
        }
        long pauseDuration = _state.resumeTime - _state.pauseTime;

        NLogI("OnResume " + _state.pauseTime + " " + _state.resumeTime + " " + pauseDuration);

        // 30 minutes is 1800000 ms: a pause at 1000000 and a resume at 2900000 give a 1900000 gap
        // and a new session.
        boolean startNewSession = pauseDuration > 1000 * 60 * 30;
        if (startNewSession)
        {
            StartNewSession();
        }

        // Only a launch or a new session can trigger init; ordinary resumes inside a session do
        // not.
        if (isLaunch || startNewSession)
        {
            // Skipped when InitCall holds the lock. Inside, scheduling also needs no valid init
            // yet, no call in flight, and the backoff gap to have passed.
            if (_initLock.tryLock())
            {
                if (!_isValidInitReceived)
                {
                    long now = Now();
                    if (_initConnection == null)
                    {
                        if (_timeOfLastInitCall + _initDelay <= now)
                        {
                            ScheduleInitCall(now);
                        }
                    }
                }
                _initLock.unlock();
            }
        }

        // Stores the resume time as the pause time, so if the process ends without OnPause, the
        // next launch measures its gap from this resume.
        _preferencesEditor.putLong(_pauseTimePref, _state.resumeTime);
        _preferencesEditor.apply();
    }

    /**
     * Closes the resumed span: it adds its length to the session duration and marks the app as not
     * resumed.
     */
    public void OnPause()
    {
        if (_state.resumeTime == -1)
        {
            //Ignore more than one onPause in a row
            return;
        }

        NLogI("OnPause " + _state.resumeTime);

        _state.pauseTime = Now();

        // Kept for the next resume-triggered init payload, where FillEvrovelData sends it as
        // session_pause_time.
        _state.sessionPauseTime = _state.pauseTime;
        // A resume at 5000 and a pause at 65000 add 60000 ms.
        _state.sessionDuration += _state.pauseTime - _state.resumeTime;

        // Back to -1 so the next OnResume is accepted and a second OnPause returns early.
        _state.resumeTime = -1;

        _preferencesEditor.putLong(_pauseTimePref, _state.pauseTime);
        _preferencesEditor.putLong(_sessionDurationPref, _state.sessionDuration);
        _preferencesEditor.apply();
    }

    /**
     * Impressions go ahead only with an impression URL and clicks only with a click URL, checked
     * now; the payload is built later on the executor.
     */
    public static void OnExternalMediationImpression(boolean isClick, String mediatorName, JSONObject rawJson, String adUnit, String placement)
    {
        if (_instance != null && (isClick || (_instance._state.impressionUrl != null)) && (!isClick || (_instance._state.clickUrl != null)))
        {
            _instance._executor.execute(new ImpressionTask(isClick, mediatorName, rawJson, adUnit, placement));
        }
    }

    /**
     * Same checks as OnExternalMediationImpression, but the raw JSON text is parsed on the
     * executor.
     */
    public static void OnExternalMediationImpressionAsString(boolean isClick, String mediatorName, String rawJson, String adUnit, String placement)
    {
        if (_instance != null && (isClick || (_instance._state.impressionUrl != null)) && (!isClick || (_instance._state.clickUrl != null)))
        {
            _instance._executor.execute(new ImpressionParseTask(isClick, rawJson, mediatorName, adUnit, placement));
        }
    }

    /**
     * Matches the request by source against adUnit, or by placement against the mediationName that
     * SendExternalMediationResponse stored, clears the ad unit's loaded state, then posts the
     * event.
     */
    static void SendImpression(boolean isClick, String mediatorName, JSONObject rawJson, String adUnit, String placement)
    {
        AdInsight adInsight = null;
        synchronized (_instance._adRequests)
        {
            // prefer the latest loaded request, otherwise the oldest matching one
            for (int i = _instance._adRequests.size() - 1; i >= 0; i--)
            {
                AdInsight adRequest = _instance._adRequests.get(i);
                // A match that is not loaded is kept while the search goes on, so the last one
                // checked, the oldest, remains when no loaded match exists.
                if ((adRequest.source != null && adRequest.source.equals(adUnit)) || (placement != null && placement.equals(adRequest.mediationName)))
                {
                    adInsight = adRequest;
                    if (adRequest.state == 1)
                    {
                        break;
                    }
                }
            }

            if (adInsight != null)
            {
                if (adInsight.adUnitId != null)
                {
                    // Clearing marks the ad as used, so it drops out of loaded_ads in later
                    // insight payloads; a click also clears it.
                    AdState adState = _adStates.get(adInsight.adUnitId);
                    if (adState != null)
                    {
                        adState.isLoaded = false;
                        adState.price = 0;
                        adState.insight = null;
                        adState.auctionId = null;
                        adState.adUnit = null;
                    }
                }
            }
        }

        if (adInsight == null)
        {
            NLogW("OnExternalMediationImpression unknown ad request: " + adUnit + "/" + placement + ", have you called OnExternalMediationRequest for it?");
            return;
        }

        // The AdState is already cleared by now, even when the event is not posted.
        if (!_isValidInitReceived)
        {
            return;
        }

        if (rawJson == null)
        {
            rawJson = new JSONObject();
        }

        String eventName = isClick ? "OnExternalMediationClick" : "OnExternalMediationImpression";
        try
        {
            rawJson.put("session_id", _instance._state.sessionId);

            _instance.FillEvrovelData(false, adInsight.sessionId, rawJson);

            rawJson.put("mediation_provider", mediatorName);
            rawJson.put("ad_type", GetAdType(adInsight.type));
            rawJson.put("ad_opportunity_id", adInsight.opportunityId);
            rawJson.put("auction_id", adInsight.requestCount);
            rawJson.put("calculated_floor_price", adInsight.floorPrice);
            rawJson.put("requested_floor_price", adInsight.requestedFloorPrice);

            if (adInsight.insightContext != null)
            {
                rawJson.put("insight_context", adInsight.insightContext);
            }

            rawJson.put("auction_age_ms", adInsight.auctionAge);
            rawJson.put("opportunity_age_ms", adInsight.opportunityAge);

            String body = rawJson.toString();
            NLogD(eventName + " success: " + body);

            byte[] data = body.getBytes(StandardCharsets.UTF_8);

            String impressionUrl = isClick ? _instance._state.clickUrl : _instance._state.impressionUrl;
            // The mediator name becomes a path segment of the chosen URL.
            RestHelper.post(impressionUrl + "/" + mediatorName, data);
        }
        catch (Exception e)
        {
            NLogW(eventName + " error: " + e.getMessage());
        }
    }

    /**
     * Returns a retry delay in seconds taken from floorPriceDelays, picked by a one-based attempt
     * count.
     */
    public static float GetRetryDelayInSeconds(AdInsight insight, String adUnitId)
    {
        int count;
        if (insight != null)
        {
            // A positive delay on the insight overrides the table.
            if (insight.delay > 0)
            {
                return insight.delay;
            }
            count = insight.requestCount;
        }
        else
        {
            // Without an insight, the AdState counter is used instead.
            // SendExternalMediationResponse increments it on every non-loaded response and resets
            // it to 0 on a load.
            // Read under the _adRequests lock, as every write to _adStates is.
            synchronized (_instance._adRequests)
            {
                AdState adState = _adStates.get(adUnitId);
                count = adState != null ? adState.failedLoadCount : 1;
            }
        }

        // One-based count to index, clamped to the table. With delays {2, 4, 8}: count 1 gives 2,
        // count 5 gives index 4, clamped to 2, so 8, and count 0 gives index 0, so 2.
        count--;
        if (count < 0)
        {
            count = 0;
        }
        else
        {
            int delaysLength = _instance._state.floorPriceDelays.length;
            if (count >= delaysLength)
            {
                count = delaysLength - 1;
            }
        }
        // No AdState gives count 1 and thus the first delay; a failure count of 0 after a load
        // also gives the first delay.
        return _instance._state.floorPriceDelays[count];
    }
}
