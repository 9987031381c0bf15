package io.dorvenor.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class APITest {
    // The service's answers: the status and body that a test sets; the last request as it came.
    private static volatile int status;
    private static volatile String answer;
    private static volatile String method, uri, authorization, body;

    static {
        try {
            final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                method = exchange.getRequestMethod();
                uri = exchange.getRequestURI().toString();
                authorization = exchange.getRequestHeaders().getFirst("Authorization");
                body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                final byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(status, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            server.start();
            System.setProperty("iab.url", "http://127.0.0.1:" + server.getAddress().getPort());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private final API api = new API(RuntimeEnvironment.getApplication(), "app-7", "secret-7");
    private final TransactionDetails td = new TransactionDetails("coins", "token-1");

    private static void serve(int status, String answer) {
        APITest.status = status;
        APITest.answer = answer;
    }

    private int check(int status, String answer) {
        serve(status, answer);
        return api.checkPurchase(td, false, MarketName.GOOGLE_PLAY);
    }

    @Test
    public void signsRequestsWithApplicationIdAndSecret() throws Exception {
        check(200, "{\"purchaseState\":\"valid\"}");
        assertTrue(authorization.startsWith("bearer "));
        final String[] jwt = authorization.substring(7).split("\\.");
        final Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("secret-7".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        final byte[] signature = mac.doFinal((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.UTF_8));
        assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(signature), jwt[2]);
        final byte[] payload = Base64.getUrlDecoder().decode(jwt[1]);
        assertEquals("app-7", new JSONObject(new String(payload, StandardCharsets.UTF_8)).getString("aid"));
    }

    @Test
    public void checksPurchase() {
        assertEquals(0, check(200, "{\"purchaseState\":\"valid\"}"));
        assertEquals("POST /v1/billing/check/purchase", method + " " + uri);
        assertEquals("{\"product_id\":\"coins\",\"purchase_token\":\"token-1\",\"market_name\":\"google_play\"}", body);
    }

    @Test
    public void checksSubscription() {
        serve(200, "{\"purchaseState\":\"unknown\"}");
        assertEquals(0, api.checkPurchase(td, true, MarketName.GOOGLE_PLAY));
        assertEquals("/v1/billing/check/subscription", uri);
        assertTrue(body.startsWith("{\"subscription_id\":\"coins\","));
    }

    @Test
    public void checkPurchaseResultCodes() {
        assertEquals(5, check(200, "{\"purchaseState\":\"invalid\"}"));
        assertEquals(3, check(200, "{\"purchaseState\":\"pending\"}"));
        assertEquals(3, check(200, "{}"));
        assertEquals(2, check(200, "not json"));
        assertEquals(1, check(402, "{}"));
        assertEquals(4, check(500, "{}"));
    }

    @Test
    public void sendsProduct() throws Exception {
        serve(200, "{}");
        api.sendProduct(new JSONObject().put("product_id", "coins"), "google_play");
        assertEquals("POST /v1/billing/products", method + " " + uri);
        assertEquals("{\"product_id\":\"coins\",\"market_name\":\"google_play\"}", body);
        method = null;
        api.sendProduct(null, "google_play");
        assertNull(method);
    }

    @Test
    public void getRequestEncodesParametersAndFailsOnStatus() throws Exception {
        serve(200, "{\"result\":\"success\"}");
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("q", "a b&c");
        assertEquals(answer, api.makeGetRequest(APIUrls.URL_PRODUCTS, params));
        assertEquals("GET /v1/billing/products?q=a+b%26c", method + " " + uri);
        serve(404, "{}");
        try {
            api.makeGetRequest(APIUrls.URL_PRODUCTS, params);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().startsWith("status: 404"));
        }
    }

    @Test
    public void isResultSuccess() throws Exception {
        assertTrue(API.isResultSuccess(new JSONObject("{\"result\":\"SUCCESS\"}")));
        assertFalse(API.isResultSuccess(new JSONObject("{\"result\":\"error\"}")));
        assertFalse(API.isResultSuccess(new JSONObject()));
        assertFalse(API.isResultSuccess(null));
    }

    @Test
    public void connectionAvailable() {
        final Context context = RuntimeEnvironment.getApplication();
        assertTrue(API.connectionAvailable(context));
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(API.connectionAvailable(context));
    }
}
