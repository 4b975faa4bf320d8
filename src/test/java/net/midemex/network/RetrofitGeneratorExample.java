/*
 * Starts a local MockWebServer and points RetrofitGenerator's three static URLs at paths on it. It
 * then prints whether each getter hands back the same client twice, including the passenger client
 * built from a ConfigService that holds a key. Last, it queues one XML reply, calls it through
 * createService, and prints the parsed value and the request line the server saw.
 */
package net.midemex.network;

import java.util.Collections;

import net.midemex.service.ConfigService;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * Example: points the three URL fields at a MockWebServer on this machine, gets the cached
 * clients, and calls the server through createService with a small interface of its own.
 */
public class RetrofitGeneratorExample {
    interface StatusApi {
        @GET("status")
        Call<Status> status();
    }

    @Root(name = "status")
    public static class Status {
        @Element
        public String state;
    }

    public static void main(String[] args) throws Exception {
        MockWebServer server = new MockWebServer();
        server.start();
        // The URLs are set before any getter runs, since each getter returns the client it built
        // on its first call.
        RetrofitGenerator.BASE_URL = server.url("/WsCentral/").toString();
        RetrofitGenerator.REPO_URL = server.url("/repo/WsCentral/").toString();
        RetrofitGenerator.WS_APP_PASSAGEIRO_URL = server.url("/WsAppPassageiro/").toString();

        System.out.println("central client cached: "
                + (RetrofitGenerator.getBaseInterfaceApi() == RetrofitGenerator.getBaseInterfaceApi(30)));
        System.out.println("repository client cached: "
                + (RetrofitGenerator.getRepoInterfaceApi() == RetrofitGenerator.getRepoInterfaceApi(30)));
        ConfigService config = new ConfigService(Collections.singletonMap("chave_api_ws_app_passageiro", "example-key"));
        System.out.println("passenger client cached: " + (RetrofitGenerator.getWsAppPassageiroInterfaceApi(config)
                == RetrofitGenerator.getWsAppPassageiroInterfaceApi(config)));

        // The reply is queued before the call because the server answers requests in queue order.
        // The relative path "status" resolves against BASE_URL to /WsCentral/status.
        server.enqueue(new MockResponse().setBody("<status><state>online</state></status>"));
        StatusApi api = RetrofitGenerator.createService(StatusApi.class, RetrofitGenerator.BASE_URL);
        System.out.println("parsed state: " + api.status().execute().body().state);
        RecordedRequest request = server.takeRequest();
        System.out.println("server received: " + request.getRequestLine());
        server.shutdown();
    }
}
