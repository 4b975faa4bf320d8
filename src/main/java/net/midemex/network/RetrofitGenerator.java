/*
 * Builds Retrofit service proxies for three web-service hosts and caches one proxy per host in
 * static fields. The getters call createService lazily. createService derives a fresh OkHttpClient
 * from the shared base builder and attaches it to one of two shared Retrofit builders: one decodes
 * XML or JSON, the other JSON only. The passenger-app getter reads an API key from ConfigService
 * and, when the key is present, adds interceptors that stamp fixed headers on every request.
 * Because each cache is filled once, the first getter call decides the timeout or headers used
 * from then on.
 */
package net.midemex.network;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.midemex.service.ConfigService;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.strategy.Strategy;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

public class RetrofitGenerator {
    /**
     * Null until the matching getter first runs; being public, setting it back to null makes the
     * next getter call build a new proxy.
     */
    public static BaseInterfaceApi baseInterfaceApi;
    public static BaseInterfaceApi repoInterfaceApi;

    public static BaseInterfaceWsAppPassageiroApi wsAppPassageiroInterfaceApi;

    /**
     * Read only when a proxy is created, so changing a URL after its cache is filled has no effect
     * until that cached field is cleared.
     */
    public static String BASE_URL = "https://api.fleet.example/WsCentral/";
    public static String REPO_URL = "https://repositorio.fleet.example/WsCentral/";
    public static String WS_APP_PASSAGEIRO_URL = "https://apiapp.fleet.example/WsAppPassageiro/";

    private static final Strategy strategy = new AnnotationStrategy();
    private static final Serializer serializer = new Persister(strategy);
    /**
     * Shared by every createService call; each call builds its client from a copy, so the timeouts
     * and interceptors set for one client stay off the others.
     */
    private static final OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();

    /**
     * Retrofit asks converter factories in the order they were added, so the Simple XML converter
     * gets the first chance at each type and Gson comes after it. This builder is shared: each
     * call overwrites its base URL and client before building.
     */
    private static final Retrofit.Builder retrofitBuilder = new Retrofit.Builder()
            .addConverterFactory(SimpleXmlConverterFactory.create(serializer))
            .addConverterFactory(GsonConverterFactory.create());

    private static final Retrofit.Builder retrofitBuilderJson = new Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create());

    /**
     * Defaults to a 120-second timeout.
     */
    public static <S> S createService(Class<S> serviceClass, String url) {
        return createService(serviceClass,url,120);
    }

    public static <S> S createService(Class<S> serviceClass, String url, int timeout) {

        // The one timeout value is applied to connect, write and read each.
        final OkHttpClient client = okHttpClientBuilder.build().newBuilder()
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .writeTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS)
                .build();

        Retrofit retrofit = retrofitBuilder
                .baseUrl(url)
                .client(client)
                .build();

        return retrofit.create(serviceClass);
    }

    /**
     * Sets no timeouts, so the client keeps whatever the base builder holds. A null list means no
     * interceptors; otherwise they are added in list order.
     */
    public static <S> S createService(Class<S> serviceClass, String url, List<Interceptor> interceptors) {

        final OkHttpClient.Builder builder = okHttpClientBuilder.build().newBuilder();
        if(interceptors != null){
            for (Interceptor interceptor : interceptors){
                builder.addInterceptor(interceptor);
            }
        }

        final OkHttpClient client = builder.build();

        Retrofit retrofit = retrofitBuilderJson
                .baseUrl(url)
                .client(client)
                .build();

        return retrofit.create(serviceClass);
    }

    public static BaseInterfaceApi getBaseInterfaceApi() {
        // Once cached, later calls return the same proxy, and the timeout overload below shares
        // this field. For example, after getBaseInterfaceApi() runs, getBaseInterfaceApi(30) still
        // returns the 120-second client.
        if(baseInterfaceApi == null){
            baseInterfaceApi = RetrofitGenerator.createService(BaseInterfaceApi.class, BASE_URL);
        }
        return baseInterfaceApi;
    }


    public static BaseInterfaceApi getBaseInterfaceApi(int timeout) {
        if(baseInterfaceApi == null){
            baseInterfaceApi = RetrofitGenerator.createService(BaseInterfaceApi.class, BASE_URL, timeout);
        }
        return baseInterfaceApi;
    }

    public static BaseInterfaceApi getRepoInterfaceApi() {
        if(repoInterfaceApi == null){
            repoInterfaceApi = RetrofitGenerator.createService(BaseInterfaceApi.class, REPO_URL);
        }
        return repoInterfaceApi;
    }

    /**
     * Shares repoInterfaceApi with the overload above, so its timeout only counts when it is the
     * first of the two to run.
     */
    public static BaseInterfaceApi getRepoInterfaceApi(int timeout) {
        if(repoInterfaceApi == null){
            repoInterfaceApi = RetrofitGenerator.createService(BaseInterfaceApi.class, REPO_URL, timeout);
        }
        return repoInterfaceApi;
    }

    public static BaseInterfaceWsAppPassageiroApi getWsAppPassageiroInterfaceApi(ConfigService configService) {

        // Built on every call, but only used when the cache below is still empty.
        List<Interceptor> interceptors  = new ArrayList<Interceptor>();

        String chaveApi = configService.getConfigWithName("chave_api_ws_app_passageiro");

        // With a null or empty key, none of the three headers are added.
        if(chaveApi != null && !chaveApi.isEmpty()){
            // header() replaces any existing value of the same name rather than appending a second
            // one.
            Interceptor xApiKeyInterceptor = chain -> {
                Request originalRequest = chain.request();
                Request.Builder builder = originalRequest.newBuilder()
                        .header("X-API-KEY", chaveApi);
                Request newRequest = builder.build();
                return chain.proceed(newRequest);
            };
            interceptors.add(xApiKeyInterceptor);

            Interceptor xFilialInterceptor = chain -> {
                Request originalRequest = chain.request();
                Request.Builder builder = originalRequest.newBuilder()
                        .header("X-FILIAL", "272");
                Request newRequest = builder.build();
                return chain.proceed(newRequest);
            };
            interceptors.add(xFilialInterceptor);

            Interceptor xAppInterceptor = chain -> {
                Request originalRequest = chain.request();
                Request.Builder builder = originalRequest.newBuilder()
                        .header("X-APP", "YOUR_X_APP_ID");
                Request newRequest = builder.build();
                return chain.proceed(newRequest);
            };
            interceptors.add(xAppInterceptor);
        }

        // Interceptors are fixed at first creation: a key that appears in config later does not
        // reach an already cached proxy.
        if(wsAppPassageiroInterfaceApi == null){
            wsAppPassageiroInterfaceApi = RetrofitGenerator.createService(BaseInterfaceWsAppPassageiroApi.class, WS_APP_PASSAGEIRO_URL, interceptors);
        }
        return wsAppPassageiroInterfaceApi;
    }
}
