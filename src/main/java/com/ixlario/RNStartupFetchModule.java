/*
 * Runs HTTP requests that JavaScript configured during an earlier launch, so their results can be
 * ready before JavaScript asks for them. registerConfig and editConfig persist each config as JSON
 * in the "react-native" preferences, together with a set of all registered keys. On the next
 * launch, makeAllRequests reads those configs, deletes them from disk and hands each one to
 * queueUpRequest. queueUpRequest applies dependency links and either sends the request through one
 * shared Volley queue or parks it until its input calls finish. Responses and error messages land
 * in static maps guarded by the class lock, and getResult reads those maps or waits for the
 * result.
 */
package com.ixlario;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@ReactModule(name = RNStartupFetchModule.NAME)
public class RNStartupFetchModule extends ReactContextBaseJavaModule {
    /**
     * Module name registered with React Native; it also serves as the log tag for every error this
     * class reports.
     */
    public static final String NAME = "RNStartupFetch";
    /**
     * Results go to callbacks either as a map or as a string starting with this prefix, so the
     * string form always means failure.
     */
    private static final String ERROR_START = "@@ERROR:";
    /**
     * Used to reach the preferences and the current activity; every method that reads it first
     * checks it for null, except clearConfigs.
     */
    private final ReactApplicationContext reactContext;

    /*
     * This is where PREFERENCES_KEY and FETCH_KEYS_LIST_KEY are defined
     * These are the key values to save in preferences
     */
    private static final String PREFERENCES_KEY = "com.ixlario.TOKEN_PREFERENCE_KEY";
    /**
     * Preference under which the string set of registered fetch keys is stored.
     */
    private static final String FETCH_KEYS_LIST_KEY = "com.ixlario.FETCH_KEYS_PREFERENCE_KEY";

    // In-memory maps for easy storage of data for lifetime of app, used while holding the class's lock
    private static Map<String, JSONObject> responseMap = new HashMap<>();
    /**
     * A finished key ends up in responseMap or here; getResult checks responseMap first.
     */
    private static Map<String, String> responseErrorMap = new HashMap<>();
    /**
     * Holds one callback per key, so a second getResult for the same unfinished key replaces the
     * first one, and only the second is called.
     */
    private static Map<String, Callback> onResponseMap = new HashMap<>();

    /*
    * Fetch keys set that contains all accessible fetch keys given to the
    * module as of the latest registerConfig or startup config run. Every
    * time a registerConfig is given, that key is added to this set and
    * rewritten to disk. This is used on app startup to retrieve fetch
    * configs in the last run session.
    **/
    private static Set<String> registeredFetchKeys = new HashSet<>();

    /*
    * At each app startup, the last session fetch keys set is loaded
    * with the fetch keys from the previous session. This is essential
    * for seamless reloading. However, at some timepoint, the list of
    * fetch keys must be cleared. Otherwise, every startup config will
    * be read in again and again.
     **/
    private static Set<String> lastSessionFetchKeys = null;

    // List of valid dependency links mapping in-keys to dependency functions and out-keys
    private static List<DependencyLink> dependencyLinks = new ArrayList<>();

    // For pending calls that can be run only after a value's fetch is done
    private static Map<String, PendingRequest> pendingRequests = new HashMap<>();

    // One queue, started on the first request, serves every request of the process
    private static RequestQueue requestQueue = null;

    /**
     * Static maps outlive module instances, so a recreated module still sees results fetched
     * earlier in the process.
     */
    public RNStartupFetchModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * For example, fetch key "user" is stored under "com.ixlario.TOKEN_PREFERENCE_KEY$$user", so
     * each config has its own preference entry.
     */
    private static String getPreferencesKey(final String fetchKey) {
        return PREFERENCES_KEY + "$$" + fetchKey;
    }

    @ReactMethod
    public void registerConfig(String fetchKey, ReadableMap config, Callback onDone) {
        if (config == null) {
            onDone.invoke("tried to register a null fetch config");
            return;
        }

        FetchConfig fetchConfig = new FetchConfig(config);
        writeConfig(fetchKey, fetchConfig);

        // Sanity check call order correctness
        if (lastSessionFetchKeys == null) {
            // By this point the config is already written, so the next launch will still fetch it;
            // only the fetch for this launch is skipped.
            onDone.invoke("makeAllRequests is not called in time");
            return;
        }

        // Handle the fetch now only if it wasn't already handled at startup time
        if (reactContext != null && !lastSessionFetchKeys.contains(fetchKey)) {
            // The activity is used only to create the shared queue if no request has created it
            // yet.
            queueUpRequest(reactContext.getCurrentActivity(), fetchKey, fetchConfig);
        }

        onDone.invoke();
    }

    @ReactMethod
    public void editConfig(String fetchKey, ReadableMap newParts, Callback onDone) {
        if (reactContext == null || newParts == null) {
            onDone.invoke();
            return;
        }

        SharedPreferences sharedPref = reactContext.getSharedPreferences(
                "react-native", Context.MODE_PRIVATE);
        String jsonFetchConfig = sharedPref.getString(getPreferencesKey(fetchKey), null);
        FetchConfig fetchConfig = null;

        // A key whose stored config was removed by makeAllRequests and not written again since
        // then also ends up here.
        if (jsonFetchConfig == null) {
            SentryLogcatAdapter.e(NAME, "Tried to edit non-existent config " + fetchKey);
            onDone.invoke("Tried to edit non-existent config " + fetchKey);
            return;
        }

        try {
            JSONObject jsonFetchConfigObject = new JSONObject(jsonFetchConfig);
            fetchConfig = new FetchConfig(jsonFetchConfigObject);
        } catch (JSONException e) {
            SentryLogcatAdapter.e(NAME, "Error deserializing fetch config " + fetchKey + ": " + e.getMessage());
            onDone.invoke("Error deserializing fetch config " + fetchKey + ": " + e.getMessage());
            return;
        }

        // The result is written back through writeConfig, which also adds the key back to
        // registeredFetchKeys and to the persisted key set.
        fetchConfig.editWithJS(newParts);
        writeConfig(fetchKey, fetchConfig);
        onDone.invoke();
    }

    /**
     * Asynchronously retrieve cached result
     * @param key Unique key for the request
     * @param onResult Callback function with the result
     */
    @ReactMethod
    public void getResult(String key, Callback onResult) {
        // Checking the caches and keeping the callback is one step, so a response delivered on
        // the main thread meanwhile cannot miss the callback
        synchronized (RNStartupFetchModule.class) {
            try {
                // If result was already fetched and cached, return the cached result right away
                if (responseMap.containsKey(key)) {
                    // containsKey is checked before get, so a stored null response is told apart
                    // from a result that has not arrived.
                    JSONObject res = responseMap.get(key);
                    if (res == null) {
                        onResult.invoke(ERROR_START + "Cached response was null");
                    } else {
                        // The conversion can throw JSONException, which is turned into an error
                        // string below.
                        onResult.invoke(jsonToReact(res));
                    }
                    // If error occurred when fetching, return the error
                } else if (responseErrorMap.containsKey(key)) {
                    onResult.invoke(ERROR_START + responseErrorMap.get(key));
                    // If the fetch is not complete yet, save the callback to be invoked when done
                } else {
                    onResponseMap.put(key, onResult);
                }
            } catch (JSONException e) {
                onResult.invoke(ERROR_START + "JSON parsing error");
                SentryLogcatAdapter.e(NAME, e.toString());
            }
        }
    }

    @ReactMethod
    public void clearConfigs() {
        SharedPreferences sharedPref = reactContext.getSharedPreferences("react-native", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Stores the config JSON and then the full set of keys written in this process. commit writes
     * synchronously, so the data is on disk before the caller gets onDone.
     */
    private void writeConfig(String fetchKey, final FetchConfig fetchConfig) {
        if (reactContext != null) {
            SharedPreferences sharedPref = reactContext.getSharedPreferences(
                    "react-native", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(getPreferencesKey(fetchKey), fetchConfig.toJSON().toString());
            registeredFetchKeys.add(fetchKey);
            editor.putStringSet(FETCH_KEYS_LIST_KEY, registeredFetchKeys);
            editor.commit();
        }
    }

    // Make all requests in one wave
    public static void makeAllRequests(Activity activity) {
        SharedPreferences sharedPref = activity.getSharedPreferences("react-native", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // Load in stored fetch keys and the stored configs associated with
        // those fetch keys.
        lastSessionFetchKeys = sharedPref.getStringSet(FETCH_KEYS_LIST_KEY, new HashSet<String>());
        editor.putStringSet(FETCH_KEYS_LIST_KEY, registeredFetchKeys);
        for (String fetchKey : lastSessionFetchKeys) {
            String prefKey = getPreferencesKey(fetchKey);
            String jsonConfig = sharedPref.getString(prefKey, null);
            editor.remove(prefKey);
            FetchConfig fetchConfig = null;

            // Recording an error makes getResult for this key return at once instead of waiting
            // for a result that never comes.
            if (jsonConfig == null) {
                invokeError(fetchKey, "Found null config on disk");
                continue;
            }

            try {
                JSONObject jsonConfigObject = new JSONObject(jsonConfig);
                fetchConfig = new FetchConfig(jsonConfigObject);
            } catch (JSONException e) {
                SentryLogcatAdapter.e(NAME, "Could not deserialize fetch config for " + fetchKey);
            }

            // A JSON failure above leaves fetchConfig null, so it is reported here the same way as
            // a missing config.
            if (fetchConfig == null) {
                invokeError(fetchKey, "Could not deserialize fetch config from disk");
                continue;
            }

            queueUpRequest(activity, fetchKey, fetchConfig);
        }
        // The key-set overwrite and every removal made in the loop are committed together.
        editor.commit();
    }

    /**
     * After this, the next makeAllRequests finds no stored keys; responses already in the
     * in-memory maps are kept.
     */
    public static void flushAllRequests(Activity activity) {
        SharedPreferences sharedPref = activity.getSharedPreferences("react-native", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.clear();
        editor.commit();
    }

    @FunctionalInterface
    public interface Dependency {
        void connect(JSONObject originalSiteResponse, FetchConfig newSiteFetchConfig);
    }

    /**
     * Links are only appended, never removed. A link counts only if it is added before
     * queueUpRequest runs for its second key.
     */
    public static void addDependency(String firstCallFetchKey, String secondCallFetchKey, Dependency connection) {
        dependencyLinks.add(new DependencyLink(firstCallFetchKey, secondCallFetchKey, connection));
    }

    /**
     * A disabled config is not sent; it is recorded as an error and anything waiting on it is
     * cancelled. For "get", params go into the query string: {a:"1", b:"x y"} gives url +
     * "?a=1&b=x+y". Other methods send params as a JSON body.
     */
    private static void makeRequest(Activity activity, final String key, final FetchConfig fetchConfig) {
        if (fetchConfig.getDisabled()) {
            preCancelCall(key);
            return;
        }

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(activity);
        }
        String url = fetchConfig.getUrl();
        JSONObject parameters = null;

        if (fetchConfig.getMethod().equals("get")) {
            try {
                url += getParamsStr(fetchConfig.getParams());
            } catch (UnsupportedEncodingException e) {
            }
        } else {
            parameters = new JSONObject(fetchConfig.getParams());
        }

        int method = getVolleyMethod(fetchConfig.getMethod());
        // Volley calls this on its delivery thread, by default the main thread, so this code takes
        // the same lock as getResult.
        JsonObjectRequest request = new JsonObjectRequest(method, url, parameters, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                synchronized (RNStartupFetchModule.class) {
                    try {
                        // The response is stored before the callback runs, so any later getResult
                        // finds it even if no callback was waiting.
                        responseMap.put(key, response);
                        if (onResponseMap.containsKey(key)) {
                            Callback callback = onResponseMap.get(key);
                            callback.invoke(jsonToReact(response));
                            onResponseMap.remove(key);
                        }
                    } catch (JSONException e) {
                        // The raw response stays in responseMap, and getResult checks that map
                        // first, so a later getResult tries the conversion again.
                        invokeError(key, "Error parsing response JSON");
                        SentryLogcatAdapter.e(NAME, e.toString());
                    }

                    // If this call is the first call of a chain, pass its response to the pending
                    // second call and run that call once none of its dependencies are pending
                    for (final DependencyLink connectionLink : dependencyLinks) {
                        String secondCallFetchKey = connectionLink.secondCallFetchKey;
                        if (connectionLink.firstCallFetchKey != null && connectionLink.firstCallFetchKey.equals(key)
                                && pendingRequests.containsKey(secondCallFetchKey)) {
                            PendingRequest req = pendingRequests.get(secondCallFetchKey);
                            List<String> pendingDependencies = req.pendingDependencies;
                            // Removes this key from the list by value. For example, with C waiting
                            // on [A, B], A's response leaves [B] and C stays parked; B's response
                            // empties the list and C is sent. Each response is passed to connect
                            // before the send.
                            pendingDependencies.remove(key);
                            connectionLink.connection.connect(response, req.fetchConfig);
                            if (pendingDependencies.isEmpty()) {
                                pendingRequests.remove(secondCallFetchKey);
                                // Runs again while the class lock is held, using the activity from
                                // the outer call.
                                makeRequest(activity, secondCallFetchKey, req.fetchConfig);
                            }
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onStartupErrorResponse(error, key);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return fetchConfig.getHeaders();
            }

            @Override
            public Map<String, String> getParams() {
                return fetchConfig.getParams();
            }
        };
        requestQueue.add(request);
    }

    // Converts string method to Volley int constant being used
    private static int getVolleyMethod(String method) {
        switch (method) {
            case "post":
                return Request.Method.POST;
            case "put":
                return Request.Method.PUT;
            case "delete":
                return Request.Method.DELETE;
            case "head":
                return Request.Method.HEAD;
            case "get":
            default:
                return Request.Method.GET;
        }
    }

    // Get all the parameters from the config as a param string for a GET request
    private static String getParamsStr(Map<String, String> params) throws UnsupportedEncodingException {
        Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
        StringBuilder result = new StringBuilder();
        if (it.hasNext()){
            result.append("?");
            Map.Entry<String, String> pair = it.next();
            result.append(URLEncoder.encode(pair.getKey(), "utf-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue(), "utf-8"));
        }
        while (it.hasNext()) {
            result.append("&");
            Map.Entry<String, String> pair = it.next();
            result.append(URLEncoder.encode(pair.getKey(), "utf-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue(), "utf-8"));
        }

        return result.toString();
    }

    /**
     * Long, Float and Double become doubles and other numbers become ints. For example,
     * {"n":5,"big":5000000000,"f":1.5} gives n = int 5, big = double 5.0E9 and f = double 1.5,
     * because org.json parses 5000000000 as a Long. A value of any type not listed is left out.
     */
    public static WritableMap jsonToReact(JSONObject json) throws JSONException {
        WritableMap writableMap = Arguments.createMap();
        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = json.get(key);
            if (value instanceof Boolean) {
                writableMap.putBoolean(key, json.getBoolean(key));
            } else if (value instanceof Float || value instanceof Double || value instanceof Long){
                writableMap.putDouble(key, json.getDouble(key));
            } else if (value instanceof Number) {
                writableMap.putInt(key, json.getInt(key));
            } else if (value instanceof String) {
                writableMap.putString(key, json.getString(key));
            } else if (value instanceof JSONObject) {
                writableMap.putMap(key, jsonToReact(json.getJSONObject(key)));
            } else if (value instanceof JSONArray) {
                writableMap.putArray(key, jsonToReact(json.getJSONArray(key)));
            } else if (value == JSONObject.NULL) {
                writableMap.putNull(key);
            }
        }
        return writableMap;
    }

    /**
     * Uses the same type rules as the map version, pushing elements in index order.
     */
    public static WritableArray jsonToReact(JSONArray json) throws JSONException {
        WritableArray writableArray = Arguments.createArray();
        for (int i = 0; i < json.length(); i++) {
            Object value = json.get(i);
            if (value instanceof Boolean) {
                writableArray.pushBoolean(json.getBoolean(i));
            } else if (value instanceof Float || value instanceof Double || value instanceof Long){
                writableArray.pushDouble(json.getDouble(i));
            } else if (value instanceof Number){
                writableArray.pushInt(json.getInt(i));
            } else if (value instanceof String) {
                writableArray.pushString(json.getString(i));
            } else if (value instanceof JSONObject) {
                writableArray.pushMap(jsonToReact(json.getJSONObject(i)));
            } else if (value instanceof JSONArray) {
                writableArray.pushArray(jsonToReact(json.getJSONArray(i)));
            } else if (value == JSONObject.NULL) {
                writableArray.pushNull();
            }
        }
        return writableArray;
    }

    /**
     * firstCallFetchKey may be null, meaning a link with no input response. secondCallFetchKey is
     * compared with equals in queueUpRequest, so it must not be null.
     */
    private static class DependencyLink {
        String firstCallFetchKey, secondCallFetchKey;
        Dependency connection;

        DependencyLink(String key1, String key2, Dependency conn) {
            firstCallFetchKey = key1;
            secondCallFetchKey = key2;
            connection = conn;
        }
    }

    /**
     * Takes each link aimed at fetchKey in turn. If the first call has a cached response, it is
     * applied now; if the first call failed, this request is cancelled; if it is unfinished, it is
     * added to the wait list. For example, with links A→C and B→C, A cached and B unfinished, A is
     * applied at once and C is parked waiting on [B].
     */
    private static synchronized void queueUpRequest(Activity activity, final String fetchKey, FetchConfig fetchConfig) {
        List<String> pendingDependencies = new ArrayList<>();
        for (final DependencyLink connectionLink : dependencyLinks) {
            if (connectionLink.secondCallFetchKey.equals(fetchKey)) {
                if (connectionLink.firstCallFetchKey != null) {
                    if (responseMap.containsKey(connectionLink.firstCallFetchKey)) {
                        connectionLink.connection.connect(responseMap.get(connectionLink.firstCallFetchKey), fetchConfig);
                    } else if (responseErrorMap.containsKey(connectionLink.firstCallFetchKey)) {
                        preCancelCall(fetchKey);
                        // Connections from earlier links may already have changed fetchConfig, but
                        // the request is never sent.
                        return;
                    } else {
                        pendingDependencies.add(connectionLink.firstCallFetchKey);
                    }
                } else {
                    connectionLink.connection.connect(null, fetchConfig);
                }
            }
        }
        if (!pendingDependencies.isEmpty()) {
            pendingRequests.put(fetchKey, new PendingRequest(pendingDependencies, fetchConfig));
        } else {
            makeRequest(activity, fetchKey, fetchConfig);
        }
    }

    /**
     * Parked second call: its config plus the first-call keys still missing, which shrink as
     * responses arrive.
     */
    private static class PendingRequest {
        List<String> pendingDependencies;
        FetchConfig fetchConfig;

        PendingRequest(List<String> dependencies, FetchConfig config) {
            pendingDependencies = dependencies;
            fetchConfig = config;
        }
    }

    /**
     * The waiting callback gets the error once and is dropped; later getResult calls read the
     * message from responseErrorMap.
     */
    private static synchronized void invokeError(String fetchKey, String message) {
        responseErrorMap.put(fetchKey, message);
        if (onResponseMap.containsKey(fetchKey)) {
            onResponseMap.get(fetchKey).invoke(ERROR_START + message);
            onResponseMap.remove(fetchKey);
        }
    }

    /**
     * Recursion cancels a whole chain. With A→B and B→C, and B and C parked, cancelling A marks
     * and removes B, then C, each with "request not made". Removing a request before recursing
     * keeps a key from being cancelled twice.
     */
    private static void preCancelCall(String firstCallKey) {
        invokeError(firstCallKey, "request not made");
        for (final DependencyLink connectionLink : dependencyLinks) {
            String secondCallFetchKey = connectionLink.secondCallFetchKey;
            if (connectionLink.firstCallFetchKey != null && connectionLink.firstCallFetchKey.equals(firstCallKey)
                    && pendingRequests.containsKey(secondCallFetchKey)) {
                pendingRequests.remove(secondCallFetchKey);
                preCancelCall(secondCallFetchKey);
            }
        }
    }

    /**
     * In Volley, NoConnectionError is a subclass of NetworkError, so it has to be tested first to
     * get its own message. For ServerError, NetworkError and ParseError, the response body, when
     * present, replaces the default message.
     */
    public static synchronized void onStartupErrorResponse(VolleyError error, String fetchKey) {
        String message = "error";
        if (error instanceof TimeoutError) {
            message = "timed out";
        } else if (error instanceof NoConnectionError) {
            message = "no connection";
        } else if (error instanceof AuthFailureError) {
            message = "auth failure";
        } else if (error instanceof ServerError) {
            message = "server error";
            try {
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    message = new String(error.networkResponse.data, "utf-8");
                }
            } catch (UnsupportedEncodingException e) {
            }
        } else if (error instanceof NetworkError) {
            message = "network error";
            try {
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    message = new String(error.networkResponse.data, "utf-8");
                }
            } catch (UnsupportedEncodingException e) {
            }
        } else if (error instanceof ParseError) {
            message = "JSON parsing error";
            try {
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    message = new String(error.networkResponse.data, "utf-8");
                }
            } catch (UnsupportedEncodingException e) {
            }
        }
        // The error is recorded before dependents are cancelled, so a getResult that is waiting is
        // answered with the network message.
        invokeError(fetchKey, message);

        // Every parked request that needs this key can no longer run, so each one is removed and
        // its own chain is cancelled.
        for (DependencyLink connectionLink : dependencyLinks) {
            String secondCallFetchKey = connectionLink.secondCallFetchKey;
            if (connectionLink.firstCallFetchKey != null && connectionLink.firstCallFetchKey.equals(fetchKey)
                    && pendingRequests.containsKey(secondCallFetchKey)) {
                pendingRequests.remove(secondCallFetchKey);
                preCancelCall(secondCallFetchKey);
            }
        }
    }
}
