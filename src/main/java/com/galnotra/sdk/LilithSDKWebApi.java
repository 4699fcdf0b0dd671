package com.galnotra.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galnotra.sdk.base.js.JSCall;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class LilithSDKWebApi {
    private static final String TAG = "LilithSDKWebApi";

    /**
     * Scheme and host that mark a navigation as a bridge call; both must match exactly, or the URL
     * goes on to the normal navigation handling.
     */
    private static final String SCHEME = "jsbridge";
    private static final String HOST = "com.galnotra.sdk";

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built object to
     * other threads.
     */
    private static volatile LilithSDKWebApi instance;

    /**
     * Exact origin strings compared against the form built in isTrustedPage: scheme, "://", host
     * and a port only when the page URL names one. Empty by default, so no page can use the bridge
     * until an origin is added.
     */
    private final Set<String> trustedOrigins = new HashSet<>();

    /**
     * Lazily creates the single shared instance; the second null check inside the lock stops two
     * threads that both passed the first check from each creating one.
     */
    public static LilithSDKWebApi getInstance() {
        if (instance == null) {
            synchronized (LilithSDKWebApi.class) {
                if (instance == null) {
                    instance = new LilithSDKWebApi();
                }
            }
        }
        return instance;
    }

    /**
     * Protected so subclasses can change createHandlers; getInstance itself always builds this
     * base class.
     */
    protected LilithSDKWebApi() {
    }

    /** Lets pages of this origin, such as "https://example.org", call the bridge and get its answers. */
    public void addTrustedOrigin(String origin) {
        trustedOrigins.add(origin);
    }

    public void start(Activity activity, WebView webView) {
        start(activity, webView, null);
    }

    /**
     * wrap, which may be null, keeps receiving all page callbacks, so a caller's own WebViewClient
     * still works once the bridge client replaces it.
     */
    public void start(Activity activity, WebView webView, WebViewClient wrap) {
        if (webView == null) {
            return;
        }
        // A new client and handler map are made on each call, so calling start twice on one
        // WebView drops the earlier registrations.
        JsBridgeWebViewClient jsBridgeWebViewClient = new JsBridgeWebViewClient(wrap);
        jsBridgeWebViewClient.webView = webView;
        // Handlers are registered before the client is installed, so the first bridge URL can
        // already find its method.
        List<Pair<JsHandler, String>> jsHandlers = createHandlers(activity, webView);
        for (Pair<JsHandler, String> pair : jsHandlers) {
            jsBridgeWebViewClient.register(pair.first, pair.second);
        }
        // Replaces whatever client the WebView had; only the client passed as wrap is kept.
        webView.setWebViewClient(jsBridgeWebViewClient);
    }

    protected List<Pair<JsHandler, String>> createHandlers(Activity activity, WebView webView) {
        List<Pair<JsHandler, String>> list = new ArrayList<>();
        list.add(new Pair<JsHandler, String>(new LilithSDKJSInterface(activity, webView), "lilith"));
        return list;
    }

    /**
     * Pairs a reflected method with the object it is invoked on, because methods of several
     * handlers share one map.
     */
    static class JsMethodEntry {
        Method method;
        JsHandler handler;

        private JsMethodEntry() {
        }
    }

    /**
     * Inner class, so it reads trustedOrigins of the enclosing instance at call time; origins
     * added after start still apply.
     */
    final class JsBridgeWebViewClient extends WebViewClient {
        /**
         * May be null; each forwarding method below then falls back to the WebViewClient default.
         */
        private WebViewClient clientDelegate;
        /**
         * Set by start before the client is installed; isTrustedPage reads its current URL, so it
         * must not be null when a bridge URL arrives.
         */
        WebView webView;
        /**
         * Handler name to (call name to entry); filled by register and read by handleUrl.
         */
        public final Map<String, Map<String, JsMethodEntry>> handlerMap;

        private JsBridgeWebViewClient(WebViewClient clientDelegate) {
            this.clientDelegate = clientDelegate;
            this.handlerMap = new HashMap<>();
        }

        boolean isTrustedPage() {
            String pageUrl = webView.getUrl();
            if (TextUtils.isEmpty(pageUrl)) {
                return false;
            }
            Uri page = Uri.parse(pageUrl);
            // A URL that spells out a port, even the default one such as ":443", keeps it here, so
            // it only matches an origin stored with that same port.
            String origin = page.getScheme() + "://" + page.getHost() + (page.getPort() == -1 ? "" : ":" + page.getPort());
            return trustedOrigins.contains(origin);
        }

        /**
         * Returns the bridge name of a method, or null when the method cannot be called from the
         * page.
         */
        private String getCallName(Method method) {
            if (method == null) {
                return null;
            }
            Class<?> returnType = method.getReturnType();
            // Only void instance methods taking exactly two parameters, the first a JSONObject,
            // qualify; results go back through the callback, not the return value.
            if (!void.class.equals(returnType)) {
                return null;
            }

            int modifiers = method.getModifiers();
            if ((modifiers & Modifier.STATIC) == Modifier.STATIC) {
                return null;
            }

            Class<?>[] parameterTypes = method.getParameterTypes();
            if (parameterTypes == null || parameterTypes.length != 2) {
                return null;
            }
            if (!JSONObject.class.isAssignableFrom(parameterTypes[0])) {
                return null;
            }
            if (!JsHandler.Callback.class.isAssignableFrom(JsHandler.Callback.class)) {
                return null;
            }

            // A method must also carry the JSCall annotation to be exposed; unannotated methods of
            // a handler stay unreachable.
            JSCall jsCall = method.getAnnotation(JSCall.class);
            if (jsCall == null) {
                return null;
            }

            // The annotation's name is used as the call name; the method's own name is only the
            // fallback.
            if (jsCall.name() != null) {
                return jsCall.name();
            }
            return method.getName();
        }

        /**
         * Null handler or name is ignored. Registering a second handler under an existing name
         * merges into its map, and a later method with the same call name replaces the earlier
         * entry.
         */
        public void register(JsHandler handler, String handlerName) {
            if (handler == null || handlerName == null) {
                return;
            }
            Map<String, JsMethodEntry> map;
            if (handlerMap.containsKey(handlerName)) {
                map = handlerMap.get(handlerName);
            } else {
                map = new HashMap<>();
                handlerMap.put(handlerName, map);
            }
            // getDeclaredMethods returns the class's own methods of any visibility but none
            // inherited from superclasses.
            Method[] methods = handler.getClass().getDeclaredMethods();
            if (methods == null || methods.length <= 0) {
                return;
            }
            String callName;
            JsMethodEntry methodEntry;
            for (Method method : methods) {
                callName = getCallName(method);
                if (callName == null) {
                    continue;
                }
                methodEntry = new JsMethodEntry();
                methodEntry.handler = handler;
                methodEntry.method = method;
                // Lets private or package-private annotated methods be invoked through reflection.
                method.setAccessible(true);
                map.put(callName, methodEntry);
            }
        }

        /**
         * Exceptions thrown inside the handler method arrive wrapped in InvocationTargetException
         * and are only printed, so a failing call does not stop the WebView.
         */
        private void invoke(JsMethodEntry entry, JSONObject params, JsHandler.Callback callback) {
            if (entry == null || entry.method == null || entry.handler == null){
                return ;
            }
            try {
                entry.method.invoke(entry.handler, params, callback);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns true only when the URL was a bridge call that reached a registered method; every
         * false result lets the caller pass the navigation on.
         */
        private boolean handleUrl(String url) {
            if (TextUtils.isEmpty(url)) {
                return false;
            }
            Uri uri = Uri.parse(url);
            // The scheme check comes first so ordinary links never reach the origin check or the
            // log lines below.
            if (!SCHEME.equals(uri.getScheme()) || !HOST.equals(uri.getHost())) {
                return false;
            }
            // A bridge URL from an untrusted page is logged and not run; returning false sends it
            // on to the delegate or default.
            if (!isTrustedPage()) {
                Log.d(TAG, String.format(Locale.US, "js bridge untrusted page, %s", webView.getUrl()));
                return false;
            }

            List<String> pathSegments = uri.getPathSegments();
            if (pathSegments == null || pathSegments.size() <= 1) {
                Log.d(TAG, String.format(Locale.US, "js bridge format error, %s", url));
                return false;
            }
            String handlerName = pathSegments.get(0);
            if (handlerMap.containsKey(handlerName)) {
                Map<String, JsMethodEntry> map = handlerMap.get(handlerName);
                String name = pathSegments.get(1);
                if (map.containsKey(name)) {
                    // getQueryParameter decodes the value, so the page must URL-encode the JSON. A
                    // missing or malformed value leaves params null, and the method still runs
                    // with null.
                    String paramString = uri.getQueryParameter("params");
                    JSONObject params = null;
                    if (paramString != null) {
                        try {
                            params = new JSONObject(paramString);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // With no callback_id the handler gets a null callback; otherwise the reply
                    // object keeps this client and the id for answering the page.
                    JsHandler.Callback callback = null;
                    String callbackId = uri.getQueryParameter("callback_id");
                    if (callbackId != null) {
                        callback = new JsResponse(this, callbackId);
                    }

                    JsMethodEntry methodEntry = map.get(name);
                    invoke(methodEntry, params, callback);
                    // True tells the WebView the navigation was handled, so the bridge URL is
                    // never loaded as a page.
                    return true;
                }
            }
            // Reached for an unknown handler name as well as an unknown call name within a known
            // handler.
            Log.d(TAG, String.format(Locale.US, "js bridge unknown path, %s", url));
            return false;
        }

        /**
         * Request variant used on newer platforms; a request without a URL is treated as not a
         * bridge call.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private boolean handleRequest(WebResourceRequest request) {
            if (request == null) {
                return false;
            }
            if (request.getUrl() == null) {
                return false;
            }
            return handleUrl(request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The bridge check runs first; only URLs it did not handle reach the delegate, so a
            // delegate never sees a successful bridge call.
            return handleUrl(url) || ((this.clientDelegate == null) ? (super.shouldOverrideUrlLoading(view, url)) : (this.clientDelegate.shouldOverrideUrlLoading(view, url)));
        }

        /**
         * Same order as the string variant: a bridge call wins, otherwise the delegate or default
         * decides.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleRequest(request) || ((this.clientDelegate == null) ? (super.shouldOverrideUrlLoading(view, request)) : (this.clientDelegate.shouldOverrideUrlLoading(view, request)));
        }

        /**
         * From here to the end each callback only forwards, to clientDelegate when present or to
         * the WebViewClient default; the bridge adds nothing to them.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (this.clientDelegate == null) {
                super.onPageStarted(view, url, favicon);
            } else {
                this.clientDelegate.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (this.clientDelegate == null) {
                super.onPageFinished(view, url);
            } else {
                this.clientDelegate.onPageFinished(view, url);
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            if (this.clientDelegate == null) {
                super.onLoadResource(view, url);
            } else {
                this.clientDelegate.onLoadResource(view, url);
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onPageCommitVisible(WebView view, String url) {
            if (this.clientDelegate == null) {
                super.onPageCommitVisible(view, url);
            } else {
                this.clientDelegate.onPageCommitVisible(view, url);
            }
        }

        /**
         * Resource requests are never checked for bridge URLs; only navigations through
         * shouldOverrideUrlLoading are.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return (this.clientDelegate == null) ? (super.shouldInterceptRequest(view, url)) : (this.clientDelegate.shouldInterceptRequest(view, url));
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return (this.clientDelegate == null) ? (super.shouldInterceptRequest(view, request)) : (this.clientDelegate.shouldInterceptRequest(view, request));
        }

        @Override
        public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
            if (this.clientDelegate == null) {
                super.onTooManyRedirects(view, cancelMsg, continueMsg);
            } else {
                this.clientDelegate.onTooManyRedirects(view, cancelMsg, continueMsg);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String url) {
            if (this.clientDelegate == null) {
                super.onReceivedError(view, errorCode, description, url);
            } else {
                this.clientDelegate.onReceivedError(view, errorCode, description, url);
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (this.clientDelegate == null) {
                super.onReceivedError(view, request, error);
            } else {
                this.clientDelegate.onReceivedError(view, request, error);
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            if (this.clientDelegate == null) {
                super.onReceivedHttpError(view, request, errorResponse);
            } else {
                this.clientDelegate.onReceivedHttpError(view, request, errorResponse);
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            if (this.clientDelegate == null) {
                super.onFormResubmission(view, dontResend, resend);
            } else {
                this.clientDelegate.onFormResubmission(view, dontResend, resend);
            }
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            if (this.clientDelegate == null) {
                super.doUpdateVisitedHistory(view, url, isReload);
            } else {
                this.clientDelegate.doUpdateVisitedHistory(view, url, isReload);
            }
        }

        /**
         * The TLS error decision belongs wholly to the delegate; without one the platform default
         * applies.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            if (this.clientDelegate == null) {
                super.onReceivedSslError(view, handler, error);
            } else {
                this.clientDelegate.onReceivedSslError(view, handler, error);
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
            if (this.clientDelegate == null) {
                super.onReceivedClientCertRequest(view, request);
            } else {
                this.clientDelegate.onReceivedClientCertRequest(view, request);
            }
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            if (this.clientDelegate == null) {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            } else {
                this.clientDelegate.onReceivedHttpAuthRequest(view, handler, host, realm);
            }
        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            return (this.clientDelegate == null) ? (super.shouldOverrideKeyEvent(view, event)) : (this.clientDelegate.shouldOverrideKeyEvent(view, event));
        }

        @Override
        public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
            if (this.clientDelegate == null) {
                super.onUnhandledKeyEvent(view, event);
            } else {
                this.clientDelegate.onUnhandledKeyEvent(view, event);
            }
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            if (this.clientDelegate == null) {
                super.onScaleChanged(view, oldScale, newScale);
            } else {
                this.clientDelegate.onScaleChanged(view, oldScale, newScale);
            }
        }

        @Override
        public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
            if (this.clientDelegate == null) {
                super.onReceivedLoginRequest(view, realm, account, args);
            } else {
                this.clientDelegate.onReceivedLoginRequest(view, realm, account, args);
            }
        }

        /**
         * The result, whether the app handled the renderer crash, comes straight from the delegate
         * or the default.
         */
        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            return (this.clientDelegate == null) ? (super.onRenderProcessGone(view, detail)) : (this.clientDelegate.onRenderProcessGone(view, detail));
        }
    }
}
