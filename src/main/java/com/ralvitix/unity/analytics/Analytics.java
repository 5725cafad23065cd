/*
 * Static facade that Unity calls to drive GuruAnalytics. init runs first: it finds Unity's
 * activity and, in the main process only, builds GuruAnalytics on the UI thread with fixed
 * batching and upload settings. The other public methods fetch
 * GuruAnalytics.Companion.getINSTANCE() and forward to it. The string form of logEvent parses a
 * JSON object into a params map. For the two ROAS event names it raises a low or missing "value"
 * to a floor and reports each such correction as a separate tch_error event. reportEventRate
 * copies event counters into user properties.
 */
package com.ralvitix.unity.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import guru.core.analytics.GuruAnalytics;
import guru.core.analytics.data.db.model.EventStatistic;
import guru.core.analytics.data.model.AnalyticsOptions;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;

import org.json.JSONObject;

public class Analytics {

    private static final String TAG = "[ANA]";

    public static final String VERSION = "1.8.2";

    /**
     * Passed unchanged to the GuruAnalytics builder in init.
     */
    public static final int BatchLimit = 15;
    public static final long UploadPeriodInSeconds = 60;
    public static final long StatUploadDelayInSeconds = 10;
    public static final boolean PersistableLog = true;
    public static final int EventExpiredInDays = 7;

    /**
     * Lower limits for "value" in the two ROAS events; setTch02Value can change the second one,
     * but never below tch001Value.
     */
    private static double tch001Value = 0.01d;
    private static double tch02Value = 0.2d;

    public static void setTch02Value(double value) {
        tch02Value = value;
        // Clamps at the 0.01 floor: 0.005 and 0.01 both leave tch02Value at 0.01, while 0.5 is
        // kept.
        if (value <= tch001Value) {
            tch02Value = tch001Value;
        }
    }

    public static final String TCH_AD_RET_ROAS_001 = "tch_ad_rev_roas_001";
    public static final String TCH_AD_RET_ROAS_02 = "tch_ad_rev_roas_02";

    private static Activity _unityActivity;

    /**
     * Same cached reflective lookup as UnityConsent.getActivity, except that failures are logged
     * here.
     */
    public static Activity getActivity() {
        if (_unityActivity != null) {
            return _unityActivity;
        }
        try {

            Class<?> classtype = Class.forName("com.unity3d.player.UnityPlayer");
            Field f = classtype.getDeclaredField("currentActivity");
            _unityActivity = (Activity) f.get(classtype);

        } catch (ClassNotFoundException e) {
            Log.e(TAG, e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e(TAG, e.getMessage());
        } catch (NoSuchFieldException e) {
            Log.e(TAG, e.getMessage());
        }
        return _unityActivity;
    }

    public static void init(final String appAndroidId, final String deviceInfo, final boolean isDebug) {

        Log.d(TAG, "Init Guru Analytics.    version:" + VERSION + "    isDebug:" + isDebug);

        final Activity curActivity = getActivity();
        // When called off the UI thread, the build is posted and init returns before the instance
        // exists.
        curActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Context ctx = curActivity.getBaseContext();

                // Builds nothing in a process that ProcessUtils.isMainProcess does not treat as
                // the main one.
                if (ProcessUtils.isMainProcess(ctx)) {
                    GuruAnalytics.Builder builder = new GuruAnalytics.Builder(ctx)
                            .setBatchLimit(BatchLimit)
                            .setUploadPeriodInSeconds(UploadPeriodInSeconds)
                            .setStartUploadDelayInSecond(StatUploadDelayInSeconds)
                            .setEventExpiredInDays(EventExpiredInDays)
                            .isDebug(isDebug)
                            .isPersistableLog(PersistableLog)
                            .isInitPeriodicWork(false)
                            .setXAppId(appAndroidId)
                            .setXDeviceInfo(deviceInfo);

                    // The built object is discarded here; the other methods reach the instance
                    // through GuruAnalytics.Companion.getINSTANCE().
                    builder.build();

                    Log.d(TAG, "Guru Analytics is init success");
                }
            }
        });
    }

    public static void setScreen(String screenName) {
        GuruAnalytics.Companion.getINSTANCE().setScreen(screenName);
        Log.d(TAG, " setScreen:" + screenName);
    }

    public static void setAdId(String adId) {
        GuruAnalytics.Companion.getINSTANCE().setAdId(adId);
        Log.d(TAG, " setAdId:" + adId);
    }

    public static void setUserProperty(String name, String value) {
        GuruAnalytics.Companion.getINSTANCE().setUserProperty(name, value);
        Log.d(TAG, " setUserProperty   key:" + name + "  val: " + value);
    }

    public static void setFirebaseId(String firebaseId) {
        GuruAnalytics.Companion.getINSTANCE().setFirebaseId(firebaseId);
        Log.d(TAG, " setFirebaseId:" + firebaseId);
    }

    public static void setAdjustId(String adjustId) {
        GuruAnalytics.Companion.getINSTANCE().setAdjustId(adjustId);
        Log.d(TAG, " setAdjustId:" + adjustId);
    }

    public static void setDeviceId(String deviceId) {
        GuruAnalytics.Companion.getINSTANCE().setDeviceId(deviceId);
        Log.d(TAG, " setDeviceId:" + deviceId);
    }

    public static void setUid(String uid) {
        GuruAnalytics.Companion.getINSTANCE().setUid(uid);
        Log.d(TAG, " setUid:" + uid);
    }

    public static void setDebug(boolean isDebug) {
        GuruAnalytics.Companion.getINSTANCE().setDebug(isDebug);
    }

    public static boolean isDebug() {
        return GuruAnalytics.Companion.getINSTANCE().isDebug();
    }

    public static void logEvent(final String eventName, final int eventValue) {
        // Sends no screen class and no placement.
        logEvent(eventName, eventValue, null, null);
    }

    public static void logEvent(final String eventName, final int eventValue, final String screenClass, final String placement) {
        // The int goes in the value slot with no params map, and a new AnalyticsOptions is created
        // on each call.
        GuruAnalytics.Companion.getINSTANCE().logEvent(eventName, screenClass, placement, eventValue, null, new AnalyticsOptions());
    }

    /**
     * Checking "".equals first means a null text gives false there and does not throw before the
     * null check.
     */
    private static boolean IsEmptyString(String text) {
        return "".equals(text) || text == null;
    }

    /**
     * Except for the google_play platform, raises "value" to minValue when it is below minValue or
     * missing, and logs each correction as tch_error. A missing ad_platform is only reported, and
     * value is left alone. Once the checks finish, the original input string is stored under
     * "raw".
     */
    private static void FixTchParams(HashMap<String, Object> params, String raw, Double minValue) {

        if (params.containsKey("ad_platform")) {
            // Lower-casing the name means "Google_Play" also skips the correction.
            final String adPlatform = Objects.requireNonNull(params.get("ad_platform").toString().toLowerCase());

            if (!"google_play".equals(adPlatform)) {
                if (params.containsKey("value")) {
                    // Parsed through its string form, so both a JSON number and a numeric string
                    // work; e.g. 0.005 with minValue 0.01 becomes 0.01, and a value_error event
                    // carries "0.005".
                    double value = Double.parseDouble(String.valueOf(params.get("value")));
                    if (value < minValue) {
                        //fix
                        params.put("value", minValue);

                        //alert
                        onTchErrorEvent("value_error", raw, value + "");
                    }
                } else {
                    params.put("value", minValue);
                    onTchErrorEvent("no_value", raw, "");
                }
            }
        } else {
            onTchErrorEvent("no_ad_platform", raw, "");
        }
        params.put("raw", raw);
    }

    /**
     * Returns null for empty input. Otherwise it copies each top-level JSON key into a map, and
     * nested objects stay as JSONObject values. If parsing or the ROAS correction throws, the map
     * keeps whatever keys were copied so far and parse_json_error is logged.
     */
    private static HashMap<String, Object> buildJsonParams(final String params, String eventName) {
        if (IsEmptyString(params)) return null;
        HashMap<String, Object> newParams = new HashMap<>();

        Log.i(TAG, "buildJsonParams: " + params);
        try {
            JSONObject json = new JSONObject(params);
            Iterator<String> iterator = json.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                Object val = json.get(key);
                newParams.put(key, val);
            }
            if (TCH_AD_RET_ROAS_001.equals(eventName)) {
                //fix json val
                FixTchParams(newParams, params, tch001Value);
            } else if (TCH_AD_RET_ROAS_02.equals(eventName)) {
                //fix json val
                FixTchParams(newParams, params, tch02Value);
            }
        } catch (Exception e) {
            onTchErrorEvent("parse_json_error", params, e.toString());
        }

        return newParams;
    }

    /**
     * Parses comma-separated key:value pairs in which the value's first character is a type tag: d
     * for double, i for int, anything else for string. For example "rev:d0.5,n:i3,src:sads" gives
     * rev=0.5, n=3 and src="ads". Any parse failure returns null and logs build_params_error with
     * the event name.
     */
    private static HashMap<String, Object> buildParams(final String params, String eventName) {
        if (IsEmptyString(params)) return null;

        try {
            Log.w(TAG, "custom buildParams: " + params);
            String[] nodes = params.split(",");
            if (nodes != null && nodes.length > 0) {
                HashMap<String, Object> fixParams = new HashMap<>();
                for (int i = 0; i < nodes.length; i++) {
                    String node = nodes[i];
                    if (node == null || node == "") continue;

                    // Only the text between the first and second colon becomes the value, and a
                    // pair with nothing after its colon splits into one part and is skipped.
                    String[] keyAndValue = node.split(":");
                    if (keyAndValue.length > 1) {
                        String key = keyAndValue[0];
                        String typeTag = keyAndValue[1].substring(0, 1);
                        String valueString = keyAndValue[1].substring(1);
                        switch (typeTag) {
                            case "d":
                                Double doubleValue = Double.valueOf(valueString);
                                fixParams.put(key, doubleValue);
                                Log.i(TAG, "-> Set double value for [" + eventName + "] : [" + doubleValue + "]");
                                break;
                            case "i":
                                Integer intValue = Integer.valueOf(valueString);
                                fixParams.put(key, intValue);
                                break;
                            default:
                                //string
                                fixParams.put(key, valueString);
                                break;
                        }
                    }
                }

                //refix value for tch
                if (TCH_AD_RET_ROAS_001.equals(eventName)) {
                    FixTchParams(fixParams, params, tch001Value);
                } else if (TCH_AD_RET_ROAS_02.equals(eventName)) {
                    FixTchParams(fixParams, params, tch02Value);
                }
                return fixParams;
            }
        } catch (Exception e) {
            Log.e(TAG, "Build Params Error: " + e.getMessage());
            onTchErrorEvent("build_params_error", params, eventName);
            return null;
        }
        return null;
    }

    /**
     * Logs the diagnostic as a tch_error event whose params are the problem kind, the raw input
     * and extra detail.
     */
    private static void onTchErrorEvent(String eventName, String params, String errorInfo) {
        HashMap<String, Object> newParams = new HashMap<>();
        newParams.put("event", eventName);
        newParams.put("raw", params);
        newParams.put("other", errorInfo);

        GuruAnalytics.Companion.getINSTANCE().logEvent("tch_error", null, null, null, newParams, new AnalyticsOptions());
    }

    public static void logEvent(final String eventName, final String params) {
        Log.d(TAG, "LogEvent: [" + eventName + "]: [" + params + "]");

        HashMap<String, Object> jsonParams = null;
        // An empty params string sends the event with a null params map.
        if (!IsEmptyString(params)) {

            jsonParams = buildJsonParams(params, eventName);
        }

        GuruAnalytics.Companion.getINSTANCE().logEvent(eventName, null, null, null, jsonParams, new AnalyticsOptions());
    }

    /**
     * Copies the total and uploaded event counts into the user properties lgd and uld as strings.
     */
    public static void reportEventRate() {
        EventStatistic stat = GuruAnalytics.Companion.getINSTANCE().getEventsStatics();

        long loaded = stat.getEventCountAll();
        long uploaded = stat.getEventCountUploaded();
        setUserProperty("lgd", loaded + "");
        setUserProperty("uld", uploaded + "");
    }
}
