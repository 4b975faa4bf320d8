package net.midemex.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;

import net.midemex.service.ConfigService;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.GET;

/**
 * Tests RetrofitGenerator against a MockWebServer that is restarted for each test at a "/ws/" base
 * URL. Each test writes the static URL fields and nulls the static cache field before calling a
 * getter, so the first getter call after the reset decides the client that later calls receive.
 * Clients are inspected by reflection: retrofit() pulls the Retrofit out of the service proxy, and
 * client() gets its OkHttpClient. send() fires a bare GET at the base URL through that client, so
 * interceptors run without needing any endpoint.
 */
public class RetrofitGeneratorTest {
    interface Echo {
        @GET("item")
        Call<Item> get();
    }

    @Root(name = "item")
    public static class Item {
        @Element
        public String name;
    }

    private final MockWebServer server = new MockWebServer();
    private String url;

    @Before
    public void setUp() throws Exception {
        server.start();
        url = server.url("/ws/").toString();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void createServiceParsesXmlFirstAndSetsTimeouts() throws Exception {
        Echo echo = RetrofitGenerator.createService(Echo.class, url);
        server.enqueue(new MockResponse().setBody("<item><name>x</name></item>"));
        assertEquals("x", echo.get().execute().body().name);
        assertEquals("/ws/item", server.takeRequest().getPath());
        // Timeouts are passed in seconds and read back in milliseconds: no argument gives 120 s,
        // and 5 gives 5_000 ms on connect, write and read.
        assertTimeouts(120_000, client(echo));
        assertTimeouts(5_000, client(RetrofitGenerator.createService(Echo.class, url, 5)));
    }

    @Test
    public void createServiceWithInterceptorsUsesGsonAndRunsThem() throws Exception {
        Interceptor tag = chain -> chain.proceed(chain.request().newBuilder().header("X-Tag", "t").build());
        Echo echo = RetrofitGenerator.createService(Echo.class, url, Collections.singletonList(tag));
        // This overload decodes a JSON body here, where the two-argument overload decoded XML. The
        // X-Tag header shows that the given interceptor ran.
        server.enqueue(new MockResponse().setBody("{\"name\":\"j\"}"));
        assertEquals("j", echo.get().execute().body().name);
        assertEquals("t", server.takeRequest().getHeader("X-Tag"));
        // A null interceptor list is accepted and still yields a working client.
        assertEquals("/ws/", send(RetrofitGenerator.createService(Echo.class, url, null)).getPath());
    }

    @Test
    public void baseClientIsMadeOnceAtBaseUrl() throws Exception {
        RetrofitGenerator.BASE_URL = server.url("/central/").toString();
        RetrofitGenerator.baseInterfaceApi = null;
        // After the reset, the no-argument call builds the client, so the later call with 7 gets
        // the same object with 120 s timeouts. The second reset flips the order, and 7 s sticks.
        assertCached("/central/", 120_000, RetrofitGenerator.getBaseInterfaceApi(), RetrofitGenerator.getBaseInterfaceApi(7));
        RetrofitGenerator.baseInterfaceApi = null;
        assertCached("/central/", 7_000, RetrofitGenerator.getBaseInterfaceApi(7), RetrofitGenerator.getBaseInterfaceApi());
    }

    @Test
    public void repoClientIsMadeOnceAtRepoUrl() throws Exception {
        RetrofitGenerator.REPO_URL = server.url("/repo/").toString();
        RetrofitGenerator.repoInterfaceApi = null;
        assertCached("/repo/", 120_000, RetrofitGenerator.getRepoInterfaceApi(), RetrofitGenerator.getRepoInterfaceApi(7));
        RetrofitGenerator.repoInterfaceApi = null;
        assertCached("/repo/", 7_000, RetrofitGenerator.getRepoInterfaceApi(7), RetrofitGenerator.getRepoInterfaceApi());
    }

    @Test
    public void passengerClientSendsKeyHeadersOnlyWithAKey() throws Exception {
        RetrofitGenerator.WS_APP_PASSAGEIRO_URL = url;
        RecordedRequest request = send(passengerClient(Collections.singletonMap("chave_api_ws_app_passageiro", "k1")));
        assertEquals("/ws/", request.getPath());
        assertEquals("k1", request.getHeader("X-API-KEY"));
        assertEquals("272", request.getHeader("X-FILIAL"));
        assertEquals("YOUR_X_APP_ID", request.getHeader("X-APP"));
        // With no config entry or with an empty value, none of the three headers is sent.
        for (RecordedRequest without : new RecordedRequest[] {
                send(passengerClient(Collections.emptyMap())),
                send(passengerClient(Collections.singletonMap("chave_api_ws_app_passageiro", "")))}) {
            assertNull(without.getHeader("X-API-KEY"));
            assertNull(without.getHeader("X-FILIAL"));
            assertNull(without.getHeader("X-APP"));
        }
    }

    @Test
    public void passengerKeyStaysOffClientsBuiltAfterIt() throws Exception {
        RetrofitGenerator.WS_APP_PASSAGEIRO_URL = url;
        // Building a passenger client with a key must not leave its header on a client that
        // createService builds later.
        passengerClient(Collections.singletonMap("chave_api_ws_app_passageiro", "k1"));
        assertNull(send(RetrofitGenerator.createService(Echo.class, url)).getHeader("X-API-KEY"));
    }

    private static BaseInterfaceWsAppPassageiroApi passengerClient(Map<String, String> configs) {
        // The cache is cleared first so that each call builds a new client from these configs.
        RetrofitGenerator.wsAppPassageiroInterfaceApi = null;
        return RetrofitGenerator.getWsAppPassageiroInterfaceApi(new ConfigService(configs));
    }

    /** The first client is returned again, with the timeouts it was made with. */
    private void assertCached(String path, int millis, BaseInterfaceApi api, BaseInterfaceApi again) throws Exception {
        // assertSame checks identity, so a second client that is merely equal would fail.
        assertSame(api, again);
        assertTimeouts(millis, client(api));
        assertEquals(path, send(api).getPath());
    }

    private static void assertTimeouts(int millis, OkHttpClient client) {
        assertEquals(millis, client.connectTimeoutMillis());
        assertEquals(millis, client.writeTimeoutMillis());
        assertEquals(millis, client.readTimeoutMillis());
    }

    /** The service interfaces have no endpoints, so the Retrofit behind the proxy is read by reflection. */
    private static Retrofit retrofit(Object api) throws Exception {
        Object handler = Proxy.getInvocationHandler(api);
        // Retrofit's proxy handler is an inner-class instance, and this$0 is its synthetic field
        // referring to the enclosing Retrofit, hence setAccessible.
        Field enclosing = handler.getClass().getDeclaredField("this$0");
        enclosing.setAccessible(true);
        return (Retrofit) enclosing.get(handler);
    }

    private static OkHttpClient client(Object api) throws Exception {
        return (OkHttpClient) retrofit(api).callFactory();
    }

    private RecordedRequest send(Object api) throws Exception {
        // An empty reply is queued first so that the call gets an answer.
        server.enqueue(new MockResponse());
        // The response is closed to release its connection; takeRequest then blocks until the
        // server has recorded the request.
        client(api).newCall(new Request.Builder().url(retrofit(api).baseUrl()).build()).execute().close();
        return server.takeRequest();
    }
}
