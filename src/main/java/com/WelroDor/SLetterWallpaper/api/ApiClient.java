/*
 * Builds a Retrofit client that logs every request in full and adds a Cookie header whenever the
 * shared static cookie is non-empty, and exposes the generated HelloService for callers. The
 * endpoint is read from the system property apiclient.endpoint, with a built-in default when the
 * property is unset. The JSON helpers first use isJson to check that the text parses as an object
 * or an array. readString or readArray then pull one key from a top-level object, returning null
 * on any parse or lookup failure.
 */
package com.WelroDor.SLetterWallpaper.api;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.android.AndroidLog;

public class ApiClient implements Serializable {
    public  HelloService service;
    /**
     * Static, so every instance and the static interceptor share one value; while it is null or
     * empty, no Cookie header is sent.
     */
    private static String cookie ;
    RestAdapter restAdapter;

    public ApiClient() {
        restAdapter = new RestAdapter.Builder()
                .setLogLevel(RestAdapter.LogLevel.FULL).setLog(new AndroidLog("Retrofit Tag"))
                .setEndpoint(System.getProperty("apiclient.endpoint", "https://api.splashbuilder.example/"))
                .setRequestInterceptor(cookieInterceptor)
                .build();
        this.service = restAdapter.create(HelloService.class);
    }

    private static final RequestInterceptor cookieInterceptor = new RequestInterceptor() {
        @Override
        public void intercept(RequestFacade request) {
            if (cookie != null) {
                if(cookie.length() > 0) {
                    request.addHeader("Cookie", cookie);
                }
            }
        }
    };

    public String readString(String json, String key){

        JSONObject jObject;
        String s = null;
        // isJson also accepts arrays, so an array string passes this check, then fails in the
        // JSONObject constructor and ends in the catch with s still null; a missing key fails the
        // same way through getString.
        if (isJson(json)){
            try {
                jObject = new JSONObject(json);
                s = jObject.getString(key);
            } catch (JSONException e) {
                Log.e("Yparser Error", e.getMessage());
                e.printStackTrace();
            }
        }
        return s;
    }

    public boolean isJson(String json){
        try {
            new JSONObject(json);
        } catch (JSONException ex) {
            // a JSON array is accepted as well
                try {
                    new JSONArray(json);
                } catch (JSONException ex1) {
                    return false;
                }

        }
        return true;
    }

    public JSONArray readArray(String json, String key){

        JSONObject jObject;
        JSONArray arr = null;
        if (isJson(json)){

            try {
                jObject = new JSONObject(json);
                arr = jObject.getJSONArray(key);
            } catch (JSONException e) {
                Log.e("Yparser Error", e.getMessage());
                e.printStackTrace();
            }
        }
        return arr;
    }
}
