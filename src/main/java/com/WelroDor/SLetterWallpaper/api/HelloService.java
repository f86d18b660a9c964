/*
 * Declares one asynchronous POST that sends the package name and country code as query parameters
 * and hands the JSON reply to a callback.
 */
package com.WelroDor.SLetterWallpaper.api;

import com.google.gson.JsonElement;

import retrofit.Callback;
import retrofit.http.POST;
import retrofit.http.Query;

public interface HelloService {

    @POST("/api/v1/hello")
    void sendHello(@Query("pkg") String pkg, @Query("cc") String cc, Callback<JsonElement> jsonElementCallback);
}
