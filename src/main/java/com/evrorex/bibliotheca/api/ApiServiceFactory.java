/*
 * Builds Retrofit proxies of the ApiServices interface, one factory method per endpoint, each with
 * a Gson converter and a fixed base URL passed through AppConfig.apiUrl. The methods differ mainly
 * in the HTTP client they use. Some set none and get Retrofit's default client. Some use
 * createClient, which adds debug body logging, no connection retry and 150 s connect and read
 * timeouts. Others use createCachedClient, which adds the same plus a shared 10 MB disk cache
 * whose entries are forced to a 10 minute lifetime. Every call builds a new Retrofit and, where
 * one is set, a new OkHttpClient; only the static Cache object is shared between calls.
 */
package com.evrorex.bibliotheca.api;

import com.facebook.FacebookSdk;
import com.evrorex.bibliotheca.utils.AppConfig;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiServiceFactory {

    // Cache control interceptor for API responses
    private static final Interceptor cacheControlInterceptor = new Interceptor() {
        // Rewrites the response after it returns from the network: proceed() passes the request on
        // down the chain, and the copy built from its builder carries Cache-Control: public,
        // max-age=600, that is 600 s = 10 minutes.
        @Override
        public Response intercept(Chain chain) throws IOException {
            Response originalResponse = chain.proceed(chain.request());
            // header() replaces any Cache-Control the server sent, so a server's no-cache or
            // shorter max-age is overridden and the response is stored as fresh for 10 minutes.
            return originalResponse.newBuilder()
                    .header("Cache-Control", "public, max-age=" + 600) // 10 min cache
                    .build();
        }
    };

    public static ApiServices searchService() {
        // No client() is set here, so Retrofit builds its own default OkHttpClient: no debug
        // logging, OkHttp's default timeouts, and connection retry left on.
        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(AppConfig.apiUrl("https://sgapig.example/searchap/prod/search/"))
                .build();
        // create() returns a dynamic proxy that turns the ApiServices annotations into calls
        // against this base URL; the proxy is not cached, so each call of this factory method
        // builds a fresh Retrofit.
        return retrofit.create(ApiServices.class);
    }

    public static ApiServices biblimetaService() {
        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .client(createClient())
                .baseUrl(AppConfig.apiUrl("https://sls.example/biblimeta/prod/"))
                .build();
        return retrofit.create(ApiServices.class);
    }

    public static ApiServices userMetaService() {
        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .client(createClient())
                .baseUrl(AppConfig.apiUrl("https://sls.example/usrmeta/prod/"))
                .build();
        return retrofit.create(ApiServices.class);
    }

    public static ApiServices magArticlesService() {
        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(AppConfig.apiUrl("https://magarticles.example/"))
                .client(createClient())
                .build();
        return retrofit.create(ApiServices.class);
    }

    /**
     * Also uses Retrofit's default client, so neither the 150 s timeouts nor the debug logging
     * apply to calls against this host.
     */
    public static ApiServices googleApisService() {
        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(AppConfig.apiUrl("https://www.googleapis.com/"))
                .build();
        return retrofit.create(ApiServices.class);
    }

    public static ApiServices magSearchService() {
        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(AppConfig.apiUrl("https://sgapig.example/magsearch/prod/mag/"))
                .build();
        return retrofit.create(ApiServices.class);
    }

    public static ApiServices adsService() {
        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .client(createClient())
                .baseUrl(AppConfig.apiUrl("https://ads.example/"))
                .build();
        return retrofit.create(ApiServices.class);
    }

    public static ApiServices communityService() {
        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(AppConfig.apiUrl("https://community.example:8081/"))
                .client(createClient())
                .build();
        return retrofit.create(ApiServices.class);
    }

    public static ApiServices getAdsService() {
        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .client(createClient())
                .baseUrl(AppConfig.apiUrl("https://getads.example/"))
                .build();
        return retrofit.create(ApiServices.class);
    }

    public static ApiServices devService() {
        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(AppConfig.apiUrl("https://dev.example/"))
                .client(createClient())
                .build();
        return retrofit.create(ApiServices.class);
    }

    /**
     * Same host as devService but built on createCachedClient, so a repeated GET within 10 minutes
     * of a stored response can be answered from the disk cache without a network round trip.
     */
    public static ApiServices devCachedService() {
        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(AppConfig.apiUrl("https://dev.example/"))
                .client(createCachedClient())
                .build();
        return retrofit.create(ApiServices.class);
    }

    public static ApiServices servicesV4BibliothecaService() {
        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(AppConfig.apiUrl("http://services.example/services/mobile/v4/bibliotheca/"))
                .client(createClient())
                .build();
        return retrofit.create(ApiServices.class);
    }

    // One cache (10MB) for every cached client: a cache directory must have a single Cache
    private static Cache cache;

    // Client with a response cache and a cache-control network interceptor
    private static synchronized OkHttpClient createCachedClient() {
        // The cache is created lazily on first use under the method's synchronized lock, so two
        // threads reaching cached services at once cannot open two Cache instances on the same
        // directory.
        if (cache == null) {
            // The maximum size is 10 * 1024 * 1024 = 10,485,760 bytes; OkHttp evicts the least
            // recently used entries beyond that.
            cache = new Cache(FacebookSdk.getCacheDir(), 10 * 1024 * 1024);
        }

        OkHttpClient.Builder okClientBuilder = new OkHttpClient.Builder();
        // When AppConfig.isDebug is set, full request and response bodies are logged; as an
        // application interceptor it sees each call once, including responses served from the
        // cache.
        if (AppConfig.isDebug) {
            HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
            httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            okClientBuilder.addInterceptor(httpLoggingInterceptor);
        }
        // With retry off, a failed connection attempt reaches the caller as an IOException instead
        // of being retried silently on another route.
        okClientBuilder.retryOnConnectionFailure(false);
        // Connect and read each allow up to 150 s; the write timeout stays at OkHttp's default.
        okClientBuilder.connectTimeout(150, TimeUnit.SECONDS);
        okClientBuilder.readTimeout(150, TimeUnit.SECONDS);
        // Registered as a network interceptor, so it runs between the cache and the server: the
        // cache stores the rewritten header, and cache hits skip this interceptor entirely.
        okClientBuilder.networkInterceptors().add(cacheControlInterceptor);
        // Every cached client gets the same Cache object, so all cached services share one 10 MB
        // budget and one set of entries.
        okClientBuilder.cache(cache);
        return okClientBuilder.build();
    }

    public static ApiServices magServicesService() {
        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .client(createClient())
                .baseUrl(AppConfig.apiUrl("https://sls.example/magservices/prod/"))
                .build();
        return retrofit.create(ApiServices.class);
    }

    public static ApiServices devClService() {
        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(AppConfig.apiUrl("https://dev.example/services/mobile/v4/cl/"))
                .client(createClient())
                .build();
        return retrofit.create(ApiServices.class);
    }

    public static ApiServices magArticlesBaseService() {
        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(AppConfig.apiUrl("https://magarticles.example"))
                .client(createClient())
                .build();
        return retrofit.create(ApiServices.class);
    }

    public static ApiServices newsFeedsService() {
        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(AppConfig.apiUrl("https://newsfeeds.example/"))
                .build();
        return retrofit.create(ApiServices.class);
    }

    public static ApiServices magSearchClientService() {
        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(AppConfig.apiUrl("https://sgapig.example/magsearch/prod/mag/"))
                .client(createClient())
                .build();
        return retrofit.create(ApiServices.class);
    }

    public static ApiServices nlGfpService() {
        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .client(createClient())
                .baseUrl(AppConfig.apiUrl("https://services.example/services/mobile/v4/nl/gfp/"))
                .build();
        return retrofit.create(ApiServices.class);
    }

    public static ApiServices communityFeedService() {
        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(AppConfig.apiUrl("https://community.example:8081/"))
                .client(createClient())
                .build();
        return retrofit.create(ApiServices.class);
    }

    public static ApiServices lambservicesService() {
        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(AppConfig.apiUrl("https://sls.example/lambservices/"))
                .client(createClient())
                .build();
        return retrofit.create(ApiServices.class);
    }

    /**
     * Cached counterpart of devClService: same base path, but responses go through the shared
     * cache with the forced 10 minute lifetime.
     */
    public static ApiServices devCachedClService() {
        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .client(createCachedClient())
                .baseUrl(AppConfig.apiUrl("https://dev.example/services/mobile/v4/cl/"))
                .build();
        return retrofit.create(ApiServices.class);
    }

    public static ApiServices cdnLiveService() {
        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(AppConfig.apiUrl("https://cdnlive.example/"))
                .client(createClient())
                .build();
        return retrofit.create(ApiServices.class);
    }

    public static ApiServices liveService() {
        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(AppConfig.apiUrl("https://live.example/"))
                .build();
        return retrofit.create(ApiServices.class);
    }

    /**
     * Builds a fresh client per call with no cache and no header rewriting; its logging, retry and
     * timeout settings mirror createCachedClient, so changing one without the other makes cached
     * and uncached services behave differently.
     */
    private static OkHttpClient createClient() {
        OkHttpClient.Builder okClientBuilder = new OkHttpClient.Builder();
        if (AppConfig.isDebug) {
            HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
            httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            okClientBuilder.addInterceptor(httpLoggingInterceptor);
        }
        okClientBuilder.retryOnConnectionFailure(false);
        okClientBuilder.connectTimeout(150, TimeUnit.SECONDS);
        okClientBuilder.readTimeout(150, TimeUnit.SECONDS);
        return okClientBuilder.build();
    }

    public static ApiServices maglistsService() {
        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .client(createClient())
                .baseUrl(AppConfig.apiUrl(" https://sls.example/maglists/prod/"))
                .build();
        return retrofit.create(ApiServices.class);
    }

    public static ApiServices maglistsCachedService() {
        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .client(createCachedClient())
                .baseUrl(AppConfig.apiUrl("https://sls.example/maglists/prod/"))
                .build();
        return retrofit.create(ApiServices.class);
    }

    public static ApiServices magServicesClientService() {
        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .client(createClient())
                .baseUrl(AppConfig.apiUrl("https://sls.example/magservices/prod/"))
                .build();
        return retrofit.create(ApiServices.class);
    }

    public static ApiServices magServicesCachedService() {
        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .client(createCachedClient())
                .baseUrl(AppConfig.apiUrl("https://sls.example/magservices/prod/"))
                .build();
        return retrofit.create(ApiServices.class);
    }

    public static ApiServices maglistsCachedClientService() {
        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .client(createCachedClient())
                .baseUrl(AppConfig.apiUrl("https://sls.example/maglists/prod/"))
                .build();
        return retrofit.create(ApiServices.class);
    }

    /**
     * Despite its name, this points at the same maglists base URL as maglistsService and uses the
     * plain client.
     */
    public static ApiServices getStoresService() {
        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .client(createClient())
                .baseUrl(AppConfig.apiUrl("https://sls.example/maglists/prod/"))
                .build();
        return retrofit.create(ApiServices.class);
    }

    public static ApiServices servicesRootService() {
        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .client(createClient())
                .baseUrl(AppConfig.apiUrl("https://services.example/"))
                .build();
        return retrofit.create(ApiServices.class);
    }

    /**
     * Same base URL as servicesRootService but without client(), so it runs on Retrofit's default
     * client and its default timeouts.
     */
    public static ApiServices servicesRootPlainService() {
        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(AppConfig.apiUrl("https://services.example/"))
                .build();
        return retrofit.create(ApiServices.class);
    }

    /**
     * Same host and port as communityService and communityFeedService, built the same way; each
     * call still gets its own client.
     */
    public static ApiServices communityServiceAlt() {
        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(AppConfig.apiUrl("https://community.example:8081/"))
                .client(createClient())
                .build();
        return retrofit.create(ApiServices.class);
    }
}
