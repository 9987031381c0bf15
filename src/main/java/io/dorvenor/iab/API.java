/*
 * Wraps the billing service's JSON-over-HTTP calls. The constructor signs a JWT once and keeps it
 * as the Authorization header for every later request. sendProduct and checkPurchase build JSON
 * bodies and post them through makePostRequest. Both overloads of that method, and makeGetRequest,
 * pass their request to makeJSONRequest, which runs it and returns the body only on HTTP 200. Any
 * other status becomes an IOException whose message starts with "status: " and the code, and
 * checkPurchase parses that back into its integer result.
 */
package io.dorvenor.iab;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.auth0.jwt.Algorithm;
import com.auth0.jwt.JWTSigner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class API {
    static final int API_VERSION = 1;
    /**
     * Holds "bearer " plus the signed token; it is built once in the constructor and sent
     * unchanged on every request, so new credentials need a new instance.
     */
    private final String mJWT;

    public API(Context ctx, String applicationId,
               String applicationSecret) {
        // The token is signed here, so a null applicationSecret throws from the constructor rather
        // than on the first request.
        mJWT = "bearer " + generateJWT(applicationId, applicationSecret);
        Log.d("API", "initialized");
    }

    /**
     * Signs a token whose claims map holds only "aid" set to the application id, using HS256 keyed
     * with the secret's bytes in the platform default charset.
     */
    private String generateJWT(String applicationId, String applicationSecret) {
        byte[] secret = applicationSecret.getBytes();
        final Map<String, Object> claims = new TreeMap<String, Object>();
        claims.put("aid", applicationId);
        final JWTSigner.Options options = new JWTSigner.Options();
        options.setAlgorithm(Algorithm.HS256);
        return new JWTSigner(secret).sign(claims, options);
    }

    /**
     * Check whether a data connection is available
     *
     * @param context Any context from the caller
     * @return Whether a connection is present
     */
    public static boolean connectionAvailable(final Context context) {
        try {
            final ConnectivityManager conMgr = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo info = conMgr.getActiveNetworkInfo();
            // A null active network means no connection, so this is true only when one exists and
            // reports itself connected.
            return info != null && info.isConnected();
        } catch (SecurityException e) {
            Log.e("Dorvenor", "Please add <uses-permission android:name=\"android.permission.ACCESS_NETWORK_STATE\"/> to your app manifest");
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Adds market_name to the caller's object in place before posting it. Null input is ignored,
     * the server reply is discarded, and network or JSON errors are only logged, so the caller
     * gets no failure signal.
     */
    protected void sendProduct(final JSONObject product, final String marketName) {
        if (product == null){
            return;
        }
        Log.i("Dorvenor API", "Sending product details");
        try {
            product.put("market_name", marketName);
            makePostRequest(APIUrls.URL_PRODUCTS, product);
        } catch (IOException | JSONException e) {
            Log.e("Dorvenor API", "Failed to send product details");
        }
    }

    /**
     * Returns 0 when the server reports the purchase valid or unknown, and 5 when invalid. It
     * returns 1 for HTTP 402, 2 when the request can't be built or the reply isn't JSON, 3 when
     * purchaseState is missing or unrecognised, and 4 for other statuses or I/O failures.
     */
    protected int checkPurchase(TransactionDetails td, boolean subscription, MarketName mMarketName) {
        Log.i("Dorvenor API", "Checking purchase validity");
        final JSONObject request = new JSONObject();
        final String url;
        try {
            // The same flag picks both the id key and the URL below, so subscription_id always
            // goes to the subscription endpoint and product_id to the purchase endpoint.
            request.put(subscription ? "subscription_id" : "product_id",
                    td.productId);
            request.put("purchase_token", td.purchaseToken);
            request.put("market_name", mMarketName.getAPIName());
            url = subscription ? APIUrls.URL_SUBSCRIPTION :
                    APIUrls.URL_PURCHASE;
        } catch (final JSONException e) {
            e.printStackTrace();
            return 2;
        }
        try {
            final String responseString = makePostRequest(url, request);
            JSONObject response = null;
            try {
                response = new JSONObject(responseString);
            } catch (final JSONException e) {
                e.printStackTrace();
                Log.e("API", "Response is not in a valid json format\n" +
                        responseString);
                return 2;
            }
            try {
                final String purchaseState = response.getString("purchaseState");
                Log.i("API", "purchase state is " + purchaseState);
                // An unknown state returns 0 just like valid, so a purchase the server cannot
                // confirm is still reported as accepted.
                if ("valid".equals(purchaseState) ||
                        "unknown".equals(purchaseState)) {
                    return 0;
                } else if ("invalid".equals(purchaseState)) {
                    return 5;
                } else {
                    Log.e("API", "Invalid response format");
                    return 3;
                }
            } catch (final JSONException e) {
                Log.e("API", "Invalid response format");
                e.printStackTrace();
                return 3;
            }
        } catch (final IOException e) {
            e.printStackTrace();
            final String message = e.getMessage();
            // Reads the code from the message format makeJSONRequest throws, e.g. "status: 402
            // Payment Required" gives substring(8, 11) = "402", which maps to 1. Messages without
            // this prefix, such as connection failures, fall through to 4.
            if (message != null && message.startsWith("status: ")) {
                final int len = "status: ".length();
                final int statusCode = Integer.parseInt(message.substring(len,
                        len + 3));
                switch (statusCode) {
                    case 402:
                        return 1;
                    default:
                        return 4;
                }
            }
        }

        return 4;
    }

    /**
     * Serialises the object as a UTF-8 JSON body; if building the entity throws, the error is only
     * printed and the POST is sent with no entity set.
     */
    private String makePostRequest(final String url, final JSONObject request) throws IOException {
        final HttpPost httpPost = new HttpPost(url);
        try {
            final String jsonString = request.toString();
            final StringEntity se = new StringEntity(jsonString, "UTF-8");
            httpPost.setEntity(se);
        } catch (final IOException e) {
            e.printStackTrace();
        }
        return makeJSONRequest(httpPost);
    }

    /**
     * Array-bodied counterpart of the overload above, with the same error handling.
     */
    private String makePostRequest(final String url, final JSONArray request)
            throws IOException {
        final HttpPost httpPost = new HttpPost(url);
        try {
            final String jsonString = request.toString();
            final StringEntity se = new StringEntity(jsonString, "UTF-8");
            httpPost.setEntity(se);
        } catch (final IOException e) {
            e.printStackTrace();
        }
        return makeJSONRequest(httpPost);
    }

    /**
     * Appends each pair as key=value& with only the value URL-encoded, then drops the trailing &;
     * e.g. {q: "a b"} on /x gives /x?q=a+b. Pair order follows HashMap iteration, and a null or
     * empty map sends the bare URL.
     */
    protected String makeGetRequest(final String url, final HashMap<String, String> getParams)
            throws IOException {
        final StringBuilder getUrl = new StringBuilder(url);
        if (getParams != null && getParams.size() > 0) {
            try {
                getUrl.append("?");
                for (final String key : getParams.keySet()) {
                    getUrl.append(key)
                            .append("=")
                            .append(URLEncoder.encode(getParams.get(key), "utf-8"))
                            .append("&");
                }
                getUrl.deleteCharAt(getUrl.length() - 1);
            } catch (final UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        final HttpGet httpGet = new HttpGet(getUrl.toString());
        return makeJSONRequest(httpGet);
    }

    private String makeJSONRequest(final HttpRequestBase request)
            throws IOException {
        // A fresh client is created for every call with keep-alive switched off, so no connection
        // is reused between requests.
        final HttpClient httpclient = new DefaultHttpClient();
        httpclient.getParams().setParameter("keepAlive", false);
        request.setHeader("Accept", "application/json");
        request.setHeader("Content-type", "application/json; charset=UTF-8");
        // Every request, GET or POST, carries the JSON headers and the stored bearer token.
        request.setHeader("Authorization", mJWT);

        Log.d("API", "Making a " + request.getMethod() + " request to " + request.getURI().toString());

        final HttpResponse response = httpclient.execute(request);
        final StatusLine statusLine = response.getStatusLine();
        Log.d("API", "Response status line is " + statusLine);
        // Only an exact 200 counts as success; any other status, including other 2xx codes,
        // becomes an IOException.
        if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            response.getEntity().writeTo(out);
            // toString() decodes the body with the platform default charset.
            final String result = out.toString();
            out.close();
            return result;

        } else {
            // The failed reply's body is closed unread, and the message begins "status: " plus the
            // code, the format checkPurchase parses.
            response.getEntity().getContent().close();
            throw new IOException("status: " + statusLine.getStatusCode() + " " + statusLine.getReasonPhrase());
        }
    }

    /**
     * A null response, a missing result key, or any value other than success (case ignored) gives
     * false; a JSONException also gives false.
     */
    public static boolean isResultSuccess(final JSONObject response) {
        try {
            return response != null
                    && response.has("result")
                    && response.getString("result")
                    .equalsIgnoreCase("success");
        } catch (final JSONException e) {
            return false;
        }
    }
}
