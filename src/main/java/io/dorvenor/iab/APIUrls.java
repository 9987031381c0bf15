/*
 * Builds the billing endpoint URLs from a base address with /v1 appended. The iab.url system
 * property can override that base, and it is read once when the class loads.
 */
package io.dorvenor.iab;

public class APIUrls {
    // App
    private static final String URL_BASE = System.getProperty("iab.url", "https://api.iab-service.example");
    // API
    private static final String API_BASE = URL_BASE + "/v1";
    // Billing
    static final String URL_PURCHASE = API_BASE + "/billing/check/purchase";
    static final String URL_SUBSCRIPTION = API_BASE + "/billing/check/subscription";
    static final String URL_PRODUCTS = API_BASE + "/billing/products";
}
