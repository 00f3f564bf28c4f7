/*
 * Holds one set of request settings (a disabled flag, URL, method, headers and params) and
 * converts them between React Native ReadableMap, org.json JSONObject and plain Java maps. Either
 * constructor fills the fields from one of those sources, and editWithJS patches an existing
 * instance from a ReadableMap. toJSON writes the fields back out as a JSONObject that the
 * JSONObject constructor can read again. Header and param maps keep only non-null string values,
 * and the conversions drop other value types.
 */
package com.ixlario;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FetchConfig {

  private boolean disabled = false;
  private String url = null;
  /**
   * This default survives only in the ReadableMap constructor when the key is missing; the
   * JSONObject constructor overwrites it with null instead.
   */
  private String method = "get";
  private Map<String, String> headers = new HashMap<String, String>();
  private Map<String, String> params = new HashMap<String, String>();

  /**
   * Each key is read only if present, so absent keys keep the field defaults. A headers or params
   * key whose value is null yields an empty map through JSObjectToStringMap.
   */
  public FetchConfig(ReadableMap fetchConfigJS) {
    if (fetchConfigJS.hasKey("disabled"))
      disabled = fetchConfigJS.getBoolean("disabled");
    if (fetchConfigJS.hasKey("url"))
      url = fetchConfigJS.getString("url");
    if (fetchConfigJS.hasKey("method"))
      method = fetchConfigJS.getString("method");

    if (fetchConfigJS.hasKey("headers")) {
      headers = JSObjectToStringMap(fetchConfigJS.getMap("headers"));
    } else {
      headers = new HashMap<>();
    }
    if (fetchConfigJS.hasKey("params")) {
      params = JSObjectToStringMap(fetchConfigJS.getMap("params"));
    } else {
      params = new HashMap<>();
    }
  }

  public FetchConfig(JSONObject config) {
    disabled = config.optBoolean("disabled", false);
    url = config.optString("url", null);
    // Unlike the ReadableMap constructor, a missing method key leaves method null rather than
    // "get"; a missing url likewise gives null.
    method = config.optString("method", null);

    // optJSONObject returns null when the key is missing or its value is not an object, so a
    // string or array here produces an empty map.
    JSONObject headersJSON = config.optJSONObject("headers");
    if (headersJSON != null){
      headers = JSONObjectToStringMap(headersJSON);
    } else {
      headers = new HashMap<>(); 
    }
    JSONObject paramsJSON = config.optJSONObject("params");
    if (paramsJSON != null){
      params = JSONObjectToStringMap(paramsJSON);
    } else {
      params = new HashMap<>();
    }
  }

  public boolean getDisabled() {
    return this.disabled;
  }

  public String getUrl() {
    return this.url;
  }

  public String getMethod() {
    return this.method;
  }

  /**
   * Returns the internal map itself, so changes made to it change this config.
   */
  public Map<String, String> getHeaders() {
    return this.headers;
  }

  public Map<String, String> getParams() {
    return this.params;
  }

  public void setDisabled(boolean disabled) {
    this.disabled = disabled;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public void setMethod(String method) {
    this.method = method;
  }

  /**
   * Stores the caller's map reference without copying it; a null argument is kept as null.
   */
  public void setHeaders(Map<String, String> headers) {
    this.headers = headers;
  }

  /**
   * Builds a new map that keeps only entries with a non-null string value. A null argument leaves
   * headers empty rather than null.
   */
  public void setHeaders(ReadableMap headers) {
    this.headers = new HashMap<>();
    if (headers != null) {
      ReadableMapKeySetIterator iterator = headers.keySetIterator();
      while (iterator.hasNextKey()) {
        String key = iterator.nextKey();
        String value = headers.getString(key);
        if(value != null) {
          this.headers.put(key, value);
        }
      }
    }
  }

  public void setParams(Map<String, String> params) {
    this.params = params;
  }

  /**
   * Same filtering as setHeaders(ReadableMap): a null argument gives an empty map, and null values
   * are skipped.
   */
  public void setParams(ReadableMap params) {
    this.params = new HashMap<>();
    if (params != null) {
      ReadableMapKeySetIterator iterator = params.keySetIterator();
      while (iterator.hasNextKey()) {
        String key = iterator.nextKey();
        String value = params.getString(key);
        if(value != null) {
          this.params.put(key, value);
        }
      }
    }
  }

  /**
   * Android's JSONObject.put removes the key when the value is null, so a null url or method is
   * omitted and reads back as null through the JSONObject constructor. If a put throws, the error
   * is logged and the partly filled object is still returned.
   */
  public JSONObject toJSON() {
    JSONObject json = new JSONObject();
    try {
      json.put("disabled", this.disabled);
      json.put("url", this.url);
      json.put("method", this.method);
      // new JSONObject(Map) copies the entries, so later changes to headers or params do not alter
      // the returned JSON.
      json.put("headers", new JSONObject(this.headers));
      json.put("params", new JSONObject(this.params));
    } catch (JSONException e) {
      SentryLogcatAdapter.e("RNStartupFetch", "toJSON() on config for " + this.url + " failed: " + e.getMessage());
    }
    return json;
  }

  // Overrides only the fields whose keys are present in the given map
  public void editWithJS(ReadableMap fetchConfigJS) {
    if (fetchConfigJS.hasKey("disabled"))
      this.disabled = fetchConfigJS.getBoolean("disabled");
    if (fetchConfigJS.hasKey("url"))
      this.url = fetchConfigJS.getString("url");
    if (fetchConfigJS.hasKey("method"))
      this.method = fetchConfigJS.getString("method");
    // Headers and params are replaced whole, not merged. For example, existing {A=1} edited with
    // headers {B=2} becomes {B=2}.
    if (fetchConfigJS.hasKey("headers"))
      this.headers = JSObjectToStringMap(fetchConfigJS.getMap("headers"));
    if (fetchConfigJS.hasKey("params"))
      this.params = JSObjectToStringMap(fetchConfigJS.getMap("params"));
  }

  /**
   * Keeps only String values, so {"a":"x","b":1,"c":true} becomes {a=x}; numbers, booleans, nested
   * objects and JSON null are dropped. A key that throws is logged and skipped, so the remaining
   * keys still convert.
   */
  private static Map<String, String> JSONObjectToStringMap(JSONObject json) {
    Map<String, String> map = new HashMap<String, String>();
    Iterator<String> keysItr = json.keys();
    while (keysItr.hasNext()) {
      String key = keysItr.next();
      try {
        if (json.get(key) instanceof String) {
          String value = json.getString(key);
          map.put(key, value);
        }
      } catch (JSONException e) {
        SentryLogcatAdapter.e("RNStartupFetch", "error on key " + key + " when converting JSON to map");
      }
    }
    return map;
  }

  /**
   * A null map gives an empty map, and keys whose getString result is null are skipped, so the
   * result never contains null values.
   */
  private static Map<String, String> JSObjectToStringMap(ReadableMap map) {
    Map<String, String> rn_map = new HashMap<String, String>();
    if (map != null) {
      ReadableMapKeySetIterator iterator = map.keySetIterator();
      while (iterator.hasNextKey()) {
        String key = iterator.nextKey();
        String value = map.getString(key);
        if(value != null) {
          rn_map.put(key, value);
        }
      }
    }
    return rn_map;
  }
}
