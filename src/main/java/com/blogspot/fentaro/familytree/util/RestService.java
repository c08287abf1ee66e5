package com.blogspot.fentaro.familytree.util;

import com.blogspot.fentaro.familytree.model.Result;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * Calls of the ads/version server, on the base URL that AdBannerActivity.createRestService gives.
 */
public interface RestService {
    // The version JSON, relative to the base URL.
    @GET("familytree/version.json")
    Call<Result> getVersion();

    // A streamed GET of a full URL, used for the ad files.
    @Streaming
    @GET
    Call<ResponseBody> downloadFileWithDynamicUrlAsync(@Url String url);
}
