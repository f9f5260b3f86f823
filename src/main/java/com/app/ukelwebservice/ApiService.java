/*
 * Declares the backend calls. A relative path resolves under the base URL, so the base .../api/
 * plus files gives .../api/files.
 */
package com.app.ukelwebservice;

import com.app.ukelwebservice.response.OVPNFilesResponse;
import com.app.ukelwebservice.response.PinExpiryResponse;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface ApiService {

    @GET("files")
    Call<OVPNFilesResponse> getFiles();

    @GET
    Call<ResponseBody> downloadFile(@Url String url);

    /**
     * The PIN is sent as a form field named pin.
     */
    @FormUrlEncoded
    @POST("pin")
    Call<PinExpiryResponse> checkPinExpiry(@Field("pin") String pin);

    @FormUrlEncoded
    @POST("logout")
    Call<ResponseBody> logout(@Field("pin") String pin);
}
