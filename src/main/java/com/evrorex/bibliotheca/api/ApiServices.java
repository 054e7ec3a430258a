package com.evrorex.bibliotheca.api;

import com.evrorex.bibliotheca.models.AccountStatus;
import com.evrorex.bibliotheca.models.AdvertisementCampign;
import com.evrorex.bibliotheca.models.BibliSync;
import com.evrorex.bibliotheca.models.CheckSyncResponse;
import com.evrorex.bibliotheca.models.Flag;
import com.evrorex.bibliotheca.models.GetDetailedArticles;
import com.evrorex.bibliotheca.models.LoginResponse;
import com.evrorex.bibliotheca.models.MagDataResponse;
import com.evrorex.bibliotheca.models.MagazineIssuesResponse;
import com.evrorex.bibliotheca.models.Purchases;
import com.evrorex.bibliotheca.models.Stores;
import com.evrorex.bibliotheca.models.SyncData;
import com.evrorex.bibliotheca.models.UserChangePassword;
import com.evrorex.bibliotheca.models.UserDetails;
import com.evrorex.bibliotheca.search.model.PopularKeywords;
import com.evrorex.bibliotheca.search.model.discoverpages.DiscoverResponse;

import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;

/**
 * The server calls. Paths are relative to the base URL of the ApiServiceFactory service each one
 * is called on (see the comment above each).
 */
public interface ApiServices {

    // servicesRootService()
    @FormUrlEncoded
    @POST("upgrade_account")
    Call<Flag> upgradeAccount(@Field("uid") String userId, @Field("product_id") String productId,
                              @Field("purchase_data") String purchaseData, @Field("price") String price,
                              @Field("currency") String currency, @Field("converted_price") String convertedPrice,
                              @Field("country") String country);

    // servicesRootService()
    @FormUrlEncoded
    @POST("bibli_change_password")
    Call<UserChangePassword> bibliChangePassword(@Field("uid") String userId, @Field("old_password") String oldPassword,
                                                 @Field("new_password") String newPassword);

    // biblimetaService()
    @POST("check_sync")
    Call<CheckSyncResponse> checkSync(@Header("token") String token, @Body BibliSync item);

    // maglistsCachedService(); keys: storeID, uid
    @GET("recommended_reads")
    Call<GetDetailedArticles> getRecomonddedReads(@QueryMap Map<String, String> params);

    // devCachedClService(); keys: sid, dev_lang, news_lang
    @GET("popular_keywords")
    Call<List<PopularKeywords>> getPopularKeywords(@QueryMap Map<String, String> params);

    // maglistsService(); keys: storeID, categoryID, lib_id, mid
    @GET("bibli_related_magazines")
    Call<MagDataResponse> getBibliRelatedMagazines(@QueryMap Map<String, String> params);

    // maglistsService(); keys: lib_id, storeID, page, lang, categoryID, collection
    @GET("bibli_library_magazines")
    Call<MagDataResponse> getBibliLibraryMagazines(@QueryMap Map<String, String> params);

    // getStoresService()
    @GET("stores")
    Call<List<Stores>> getStores();

    // searchService(); keys: lib_id, storeID, page, query, lang
    @GET("bibli_library_magazines")
    Call<Object> getSearchBibliLibraryMagazines(@QueryMap Map<String, String> params);

    // servicesRootService(), on the dev server
    @GET("ad_campaign")
    Call<AdvertisementCampign> getAdCampaignDev(@Query("cat_type") String catType, @Query("pcat") String pcat,
                                                @Query("origin_code") String originCode, @Query("eid") String editionId,
                                                @Query("count") String count, @Query("offset") String offset,
                                                @Query("keyword") String keyword, @Query("mag_lang") String magLanguage,
                                                @Query("mag_name") String magName, @Query("mid") String magId,
                                                @Query("mag_gold") String magGold, @Query("os") String os,
                                                @Query("tags") String tags, @Query("scat") String scat,
                                                @Query("storeID") String storeId, @Query("country") String country,
                                                @Query("uid") String userId, @Query("lang") String lang,
                                                @Query("pub_id") String pubId);

    // getAdsService()
    @GET("ad_campaign")
    Call<AdvertisementCampign> getAdCampaign(@Query("cat_type") String catType, @Query("pcat") String pcat,
                                             @Query("origin_code") String originCode, @Query("eid") String editionId,
                                             @Query("count") String count, @Query("offset") String offset,
                                             @Query("keyword") String keyword, @Query("mag_lang") String magLanguage,
                                             @Query("mag_name") String magName, @Query("mid") String magId,
                                             @Query("mag_gold") String magGold, @Query("os") String os,
                                             @Query("tags") String tags, @Query("scat") String scat,
                                             @Query("storeID") String storeId, @Query("country") String country,
                                             @Query("uid") String userId, @Query("lang") String lang,
                                             @Query("pub_id") String pubId, @Query("version") String version);

    // biblimetaService(); keys: card, pin
    @GET("bibli_login")
    Call<LoginResponse> bibliLogin(@QueryMap Map<String, String> params);

    // biblimetaService(); keys: storeID, country
    @GET("sync_data")
    Call<SyncData> getSyncData(@QueryMap Map<String, String> params);

    // maglistsService(); keys: uid, storeID
    @GET("favourites")
    Call<List<Purchases>> getFavourites(@QueryMap Map<String, String> params);

    // maglistsService(); keys: mid, storeID, lib_id, uid, date ("" = newest page)
    @GET("magazine_issues")
    Call<MagazineIssuesResponse> getMagazineIssues(@QueryMap Map<String, String> params);

    // servicesRootService(); keys: uid, token
    @GET("account")
    Call<AccountStatus> getAccount(@QueryMap Map<String, String> params);

    // servicesRootService(); keys: uid, product, purchase_data, price, currency
    @FormUrlEncoded
    @POST("purchase")
    Call<Flag> uploadPurchase(@FieldMap Map<String, String> fields);

    // searchService(); keys: q, issueid, country
    @GET("discover_pages")
    Call<DiscoverResponse> getDiscoverPages(@QueryMap Map<String, String> params);

    // maglistsService()
    @Streaming
    @GET("edition")
    Call<ResponseBody> getEditionFile(@Query("mid") String mid, @Query("eid") String eid, @Query("uid") String uid);

    // servicesRootService()
    @GET("user_by_device")
    Call<UserDetails> getUserByDevice(@Query("udid") String udid, @Query("country") String country);
}
