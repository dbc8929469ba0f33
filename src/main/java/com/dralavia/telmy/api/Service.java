/*
 * Declares, for Retrofit, the GET endpoints of a remote API for account, telephony, content and
 * tariff requests. Each method returns a Call<JsonObject> that the caller must execute or enqueue
 * before any request is sent. Most endpoints carry the username and password as path segments, and
 * Retrofit URL-encodes each @Path value into its placeholder. The @Url overloads take a complete,
 * prebuilt address in place of a template, which Retrofit resolves against the base URL.
 */
package com.dralavia.telmy.api;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Url;

public interface Service {


    //user stuff
    @GET("account/get-home-info/username/{username}/password/{password}")
    Call<JsonObject> getHomeInfo(@Path("username") String username, @Path("password") String password);

    /**
     * Same credential segments as the other account calls, plus the caller's app version as a
     * final segment.
     */
    @GET("account/login/username/{username}/password/{password}/version/{version}")
    Call<JsonObject> login(@Path("username") String username, @Path("password") String password, @Path("version") String appVersion);

    /**
     * Binding goes by the annotation value, not the Java name, so phone fills {phone1} and
     * deviceInfo fills {deviceSerial}; nine values must all be supplied.
     */
    @GET("account/register-user/email/{email}/password1/{password1}/password2/{password2}/agb/{agb}/phone1/{phone1}/device/{device}/deviceSerial/{deviceSerial}/username/{username}/password/{password}")
    Call<JsonObject> register(@Path("email") String email, @Path("password1") String password1, @Path("password2") String password2, @Path("agb") String agb, @Path("phone1") String phone, @Path("device") String device, @Path("deviceSerial") String deviceInfo, @Path("username") String username, @Path("password") String password);

    @GET("account/get-user-data/username/{username}/password/{password}")
    Call<JsonObject> getUserData(@Path("username") String username, @Path("password") String password);

    @GET("account/get-settings/username/{username}/password/{password}")
    Call<JsonObject> getSettings(@Path("username") String username, @Path("password") String password);

    /**
     * The presentation flag is fixed to 1 in the template, and the placeholder keeps the spelling
     * disableWelcomePromt, which must match the annotation exactly.
     */
    @GET("account/save-settings/disableWelcomePrompt/{disableWelcomePromt}/premiumQuality/{premiumQuality}/announceType/{announceType}/telmyCallerPresentationSip/1/presentationSipNumber/{phoneNumber}/username/{username}/password/{password}")
    Call<JsonObject> saveSettings(@Path("disableWelcomePromt") String disableWelcomePromt, @Path("premiumQuality") String premiumQuality, @Path("announceType") String announceType, @Path("phoneNumber") String phoneNumber, @Path("username") String username, @Path("password") String password);



    //call stuff
    @GET("telephonie/call-gsm/username/{username}/password/{password}/number/{number}")
    Call<JsonObject> getCallNumberForGSM(@Path("username") String username, @Path("password") String password, @Path("number") String number);

    /**
     * Overload taking a full URL, so a caller that builds the query itself skips the templated
     * version above.
     */
    @GET
    Call<JsonObject> getCallNumberForGSM(@Url String url);

    /**
     * The message text travels as an encoded path segment, not in a request body.
     */
    @GET("telephonie/send-sms/recipient/{recipient}/text/{text}/type/{type}/username/{username}/password/{password}")
    Call<JsonObject> sendSMS(@Path("recipient") String recipient, @Path("text") String text, @Path("type") String type, @Path("username") String username, @Path("password") String password);

    @GET
    Call<JsonObject> sendShortmessage(@Url String url);

    @GET
    Call<JsonObject> register(@Url String url);

    @GET
    Call<JsonObject> saveSettings(@Url String url);



    //content
    @GET("content/get-agb/username/{username}/password/{password}")
    Call<JsonObject> getAGB(@Path("username") String username, @Path("password") String password);

    @GET("news/index/username/{username}/password/{password}")
    Call<JsonObject> getNews(@Path("username") String username, @Path("password") String password);


    //tarifs
    @GET("tariffs/get-link-list/loc/{locale}/username/{username}/password/{password}")
    Call<JsonObject> loadTarifOverview(@Path("locale") String loc, @Path("username") String username, @Path("password") String password);

    /**
     * Narrows the destination list to one letter in the given locale.
     */
    @GET("tariffs/get-destinations/letter/{letter}/loc/{locale}/username/{username}/password/{password}")
    Call<JsonObject> loadTarifDestinations(@Path("letter") String letter,@Path("locale") String loc, @Path("username") String username, @Path("password") String password);

    /**
     * Fetches per-country tariff details, with the country as a path segment.
     */
    @GET("tariffs/get-details/country/{country}/loc/{locale}/username/{username}/password/{password}")
    Call<JsonObject> loadTarifDetails(@Path("country") String country,@Path("locale") String loc, @Path("username") String username, @Path("password") String password);
}
