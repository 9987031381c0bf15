package io.dorvenor.iab;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The library's example: an app's part, run by Robolectric against the service at -Diab.url.
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final API api = new API(context, "example-app", "example-secret");
        System.out.println("connection: " + API.connectionAvailable(context));

        final String market = MarketName.GOOGLE_PLAY.getAPIName();
        api.sendProduct(new JSONObject().put("product_id", "coins_100").put("price", "0.99"), market);
        api.sendProduct(new JSONObject().put("product_id", "premium").put("price", "4.99"), market);

        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("market_name", market);
        try {
            final String products = api.makeGetRequest(APIUrls.URL_PRODUCTS, params);
            System.out.println("products: " + products);
            System.out.println("success: " + API.isResultSuccess(new JSONObject(products)));
        } catch (final IOException e) {
            System.out.println("products: " + e.getMessage());
        }

        final TransactionDetails purchase = new TransactionDetails("coins_100", "purchase-token-1");
        System.out.println("purchase: " + api.checkPurchase(purchase, false, MarketName.GOOGLE_PLAY));
        final TransactionDetails subscription = new TransactionDetails("premium", "purchase-token-2");
        System.out.println("subscription: " + api.checkPurchase(subscription, true, MarketName.GOOGLE_PLAY));
    }
}
