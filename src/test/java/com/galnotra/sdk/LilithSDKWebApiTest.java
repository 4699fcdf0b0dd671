/*
 * Robolectric tests that drive the web bridge end to end. Each test installs LilithSDKWebApi's
 * client on a WebView showing a page under the trusted origin and feeds it jsbridge URLs through
 * shouldOverrideUrlLoading. It then idles the main looper so the posted reply script runs, and
 * parses the last evaluated JavaScript. The tests check which URLs the bridge consumes or hands to
 * a wrapped client, and the JSON that login, pay and query_skus answer with. They also check that
 * answers stop once the page leaves the trusted origin, and the observer's failure and paid
 * replies.
 */
package com.galnotra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.util.Pair;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galnotra.sdk.base.model.SkuItem;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.constant.PayType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LilithSDKWebApiTest {
    private static final String BRIDGE = "jsbridge://com.galnotra.sdk/";

    private Activity activity;
    private WebView webView;
    private WebViewClient client;

    /**
     * Records each call that reaches it, to show which URLs the bridge passes on to a wrapped
     * client.
     */
    static class RecordingClient extends WebViewClient {
        final List<String> seen = new ArrayList<>();

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            seen.add("load " + url);
            // false lets the WebView load the URL itself.
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            seen.add("finished " + url);
        }
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        webView = new WebView(activity);
        activity.setContentView(webView);
        LilithSDKWebApi.getInstance().addTrustedOrigin("https://example.org");
        // The page must be under the trusted origin; bridgeRefusesMalformedAndUnknownCalls shows
        // that answers and calls are refused once it is not.
        webView.loadUrl("https://example.org/shop.html");
    }

    private void start(WebViewClient wrap) {
        LilithSDKWebApi.getInstance().start(activity, webView, wrap);
        // Reads back the client that start actually set on the WebView, which is the bridge's, not
        // the one passed in.
        client = shadowOf(webView).getWebViewClient();
    }

    /**
     * Returns whether the bridge consumed the URL; callback_id is always 7, which answer() checks.
     */
    private boolean send(String path, String params) {
        return client.shouldOverrideUrlLoading(webView,
                BRIDGE + path + "?params=" + Uri.encode(params) + "&callback_id=7");
    }

    private JSONObject answer() throws Exception {
        // Runs the task JsResponse posted; without this no script has been evaluated yet.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the last script is kept, so several pending replies leave just the last one to
        // check.
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("jsbridge.onResponse(") && js.endsWith(")"));
        // Strips the 20-character "jsbridge.onResponse(" prefix and the closing parenthesis to get
        // the JSON argument.
        JSONObject response = new JSONObject(js.substring("jsbridge.onResponse(".length(), js.length() - 1));
        assertEquals("7", response.getString("callback_id"));
        return response;
    }

    @Test
    public void startTakesBridgeUrlsAndHandsOnTheRest() {
        RecordingClient wrapped = new RecordingClient();
        start(wrapped);

        assertTrue(send("lilith/login", "{}"));
        // Non-bridge URLs return false and go on to the wrapped client.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.org/page"));
        client.onPageFinished(webView, "https://example.org/page");

        // Only the ordinary page appears, so the bridge URL was consumed and not passed on.
        assertEquals(List.of("load https://example.org/page", "finished https://example.org/page"), wrapped.seen);
    }

    @Test
    public void loginAnswersWithTheGuestUser() throws Exception {
        // null means there is no client to wrap; bridge URLs are still served.
        start(null);
        assertTrue(send("lilith/login", "{\"requestId\":\"r1\"}"));

        JSONObject response = answer();
        assertEquals("login", response.getString("name"));
        assertEquals("r1", response.getString("request_id"));
        JSONObject params = response.getJSONObject("params");
        // appUid arrives as a string holding a nonzero number.
        assertNotEquals(0L, Long.parseLong(params.getString("appUid")));
        assertFalse(params.getString("appToken").isEmpty());
        assertEquals(LoginType.GUEST.getLoginType(), params.getJSONObject("loginType").getInt("loginTypeValue"));
        assertFalse(params.has("error"));
    }

    @Test
    public void payAnswersNotPaid() throws Exception {
        start(null);
        assertTrue(send("lilith/pay", "{\"productId\":\"gems_100\",\"requestId\":\"r2\"}"));

        JSONObject response = answer();
        assertEquals("pay", response.getString("name"));
        assertEquals("r2", response.getString("request_id"));
        JSONObject params = response.getJSONObject("params");
        assertEquals("gems_100", params.getString("productId"));
        // The test expects pay to answer unpaid here: amount 0 and the "Pay failed" error.
        assertEquals(0, params.getInt("payValue"));
        assertEquals("Pay failed", params.getJSONObject("error").getString("message"));
    }

    @Test
    public void querySkusAnswersTheStockedItems() throws Exception {
        // Items go into the shared SDKService. The ids used by querySkusListsProductsTheStoreLacks
        // differ, so that test's result does not depend on run order.
        SDKService.getInstance().addSkuItem(new SkuItem("gems_10", "inapp", "$0.99", "Gems", "Ten gems"));
        SDKService.getInstance().addSkuItem(new SkuItem("vip", "subs", "$4.99", "VIP", "Monthly VIP"));
        start(null);
        assertTrue(send("lilith/query_skus", "{\"productIds\":[\"gems_10\",\"vip\"]}"));

        JSONObject response = answer();
        assertEquals("query_skus", response.getString("name"));
        // The params have no requestId, so the reply carries "".
        assertEquals("", response.getString("request_id"));
        JSONArray skus = response.getJSONObject("params").getJSONArray("skuList");
        assertEquals(2, skus.length());
        // skuList keeps the order of the items received: gems_10 first, then vip.
        JSONObject gems = skus.getJSONObject(0);
        assertEquals("gems_10", gems.getString("productId"));
        assertEquals("Gems", gems.getString("title"));
        assertEquals("Ten gems", gems.getString("description"));
        assertEquals("$0.99", gems.getString("formatPrice"));
        assertEquals(0, gems.getInt("itemType"));
        assertEquals("vip", skus.getJSONObject(1).getString("productId"));
        assertEquals(1, skus.getJSONObject(1).getInt("itemType"));
    }

    @Test
    public void bridgeRefusesMalformedAndUnknownCalls() throws Exception {
        RecordingClient wrapped = new RecordingClient();
        start(wrapped);

        // A path without a method, an unknown method and another namespace are all refused. Each
        // is passed to the wrapped client (three entries seen) and gets no answer.
        assertFalse(send("lilith", "{}"));
        assertFalse(send("lilith/unknown", "{}"));
        assertFalse(send("other/login", "{}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
        assertEquals(3, wrapped.seen.size());

        // Accepted, and its reply is posted. The page then moves to a host that only starts with
        // the trusted origin's text, which the test expects to be treated as untrusted.
        assertTrue(send("lilith/login", "{}"));
        webView.loadUrl("https://example.org.other.net/shop.html");
        // The posted reply runs after the move, checks the page at that point, and is dropped.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
        // Calls are refused too while the page is untrusted.
        assertFalse(send("lilith/login", "{}"));
        webView.loadUrl("https://example.org/shop.html");

        // Params that are not JSON still reach login, which answers with request id "".
        assertTrue(send("lilith/login", "not json"));
        JSONObject response = answer();
        assertEquals("login", response.getString("name"));
        assertEquals("", response.getString("request_id"));
    }

    @Test
    public void querySkusListsProductsTheStoreLacks() throws Exception {
        start(null);
        assertTrue(send("lilith/query_skus", "{\"productIds\":[\"nothing\",\"none\"],\"requestId\":\"r3\"}"));

        JSONObject response = answer();
        assertEquals("r3", response.getString("request_id"));
        JSONObject params = response.getJSONObject("params");
        assertFalse(params.has("skuList"));
        assertEquals(new JSONArray(List.of("nothing", "none")).toString(),
                params.getJSONArray("invalidProductIds").toString());
    }

    @Test
    public void observerAnswersLoginFailureAndPaidPurchase() throws Exception {
        // One-slot array so the anonymous subclass can hand out the handler it created.
        final LilithSDKJSInterface[] made = new LilithSDKJSInterface[1];
        LilithSDKWebApi api = new LilithSDKWebApi() {
            @Override
            protected List<Pair<JsHandler, String>> createHandlers(Activity activity, WebView webView) {
                List<Pair<JsHandler, String>> list = super.createHandlers(activity, webView);
                // Assumes the LilithSDKJSInterface is the first handler created.
                made[0] = (LilithSDKJSInterface) list.get(0).first;
                return list;
            }
        };
        api.addTrustedOrigin("https://example.org");
        api.start(activity, webView);
        client = shadowOf(webView).getWebViewClient();
        // Stores the callback and request id r4 on the interface, which the observer below answers
        // through.
        assertTrue(send("lilith/pay", "{\"productId\":\"gems_100\",\"requestId\":\"r4\"}"));
        // A second observer on the same interface, called directly so the test chooses the events.
        SDKObserver observer = new LilithSDKJSInterface.LoginPayObserver(made[0]);

        observer.onLoginFailed(LoginType.GUEST, 42);
        // answer() returns the last evaluated script, so this is the failure reply even if other
        // replies were posted before it.
        JSONObject failed = answer();
        assertEquals("login", failed.getString("name"));
        assertEquals(42, failed.getJSONObject("params").getJSONObject("error").getInt("code"));

        observer.onPayFinish(true, 100, "gems_100", PayType.GOOGLE);
        JSONObject paid = answer();
        // Still r4: the failure reply came from an event, not a call, so the stored id was not
        // replaced.
        assertEquals("r4", paid.getString("request_id"));
        assertEquals(100, paid.getJSONObject("params").getInt("payValue"));
        // paySuccess is true, so there is no error object.
        assertFalse(paid.getJSONObject("params").has("error"));
    }
}
