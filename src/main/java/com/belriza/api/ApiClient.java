package com.belriza.api;

import android.annotation.TargetApi;
import android.util.Log;

import com.belriza.api.model.CampaignInfo;
import com.belriza.api.model.CreateSessionResponse;
import com.belriza.api.model.DeviceInfo;
import com.belriza.api.model.InitResponse;
import com.belriza.api.model.ServerResponse;
import com.belriza.sdk.Config;
import com.belriza.sdk.VoxelAppConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLProtocolException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a library to communicate with the Voxel API over HTTP(s) using JSON.
 * Usually you'll just want to create it like so: {@code new ApiClient()}.
 */

@TargetApi(3)
public class ApiClient implements ApiKeystore {
	public static final String TAG = ApiClient.class.getSimpleName();

	public static final String DEFAULT_HOST = "api.example";
	public static final int DEFAULT_CONNECTION_TIMEOUT = 3000;
	// paths
    public static final String INIT_PATH = "/client_devices.json";
    public static final String TEST_COMPLETE_PATH = "/client_devices/test_complete";
    public static final String CREATE_SESSION_PATH = "/app_sessions.json";
    public static final String REQUEST_AD_PATH = "/ad_server/request_ad.json";
  
	// configuration
	private String host;
	private int port;
	private String token;
	private String secretKey;
	private boolean useSSL;
	private Map<String, Object> defaultParams;
	private DefaultHttpClient client;
	private ClientConnectionManager connectionManager;

    public enum HTTPMethod {
        GET, PUT, POST, DELETE
    }

    private static final int BUFFER_SIZE = 16384;

    /**
     * Constructor for use with the default host, {@link #DEFAULT_HOST}.
     */
    public ApiClient() {
        this(DEFAULT_HOST, true);
    }

    /**
     * Constructor allowing specification of host and whether SSL is used.
     *
     * @param host   hostname for Voxel service
     * @param useSSL whether HTTPS is used
     */
    public ApiClient(String host, boolean useSSL) {
        this(host, (useSSL ? 443 : 80), useSSL);
    }

    /**
     * Constructor allowing specification of the host, port, and SSL usage.
     *
     * @param host   hostname for Voxel service
     * @param port   port number on which to contact the host
     * @param useSSL whether HTTPS is used
     */
    public ApiClient(String host, int port, boolean useSSL) {
        this.host = host;
        this.port = port;
        this.useSSL = useSSL;
        // Synchronized because the setters below can write default parameters while requests on
        // other threads copy them.
        defaultParams = Collections.synchronizedMap(new HashMap<String, Object>());
        initHttpClient();
    }

    /**
     * Gets the current host.
     *
     * @return a host name
     */
    public String getHost() {
        return host;
    }

    /**
     * Gets the port number used to contact the host.
     *
     * @return a port number
     */
    public int getPort() {
        return port;
    }

    /**
     * Gets whether SSL is used to contact the host.
     *
     * @return true if SSL used, false otherwise
     */
    public boolean isUseSSL() {
        return useSSL;
    }

    @Override
    public String getToken() {
        return token;
    }

    /**
     * Set the token
     *
     * @param token
     */
    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public String getSecretKey() {
        return secretKey;
    }

    /**
     * Set the secretKey
     *
     * @param secretKey
     */
    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    /**
     * Sets additional device information.
     *
     * @param deviceInfo device information to use on service calls
     */
    public void setDeviceInfo(DeviceInfo deviceInfo) {
        // These keys go out with every request through sendRequest, merged under any per-call
        // params.
        defaultParams.put("device_id", deviceInfo.getDeviceId());
        defaultParams.put("device_id_type", deviceInfo.getDeviceIdType());
    }

    /**
     * Sets the bundle id.
     *
     * @param bundleId the bundle id to use on service calls (ex: com.example.yourapp)
     */
    public void setBundleId(String bundleId) {
        defaultParams.put("bundle_id", bundleId);
    }

    /**
     * Sets the connectivity type.
     *
     * @param connectivityType the network connectivity type
     */
    public void setConnectivity(String connectivityType) {
        defaultParams.put("connectivity", connectivityType);
    }

    public CreateSessionResponse createSession(VoxelAppConfig config) throws IOException {
        Map<String, Object> params = new HashMap<String, Object>();
        if (config.hasCampaignId()) {
            params.put("campaign_id", config.getCampaignId());
        }
        if (config.getAppId() != null) {
            params.put("app_id", config.getAppId());
        }
        if (config.getEndUserId() != null) {
            params.put("end_user_id", config.getEndUserId());
        }
        if (config.getDatacenters() != null) {
            // Sent as one comma-joined string, e.g. ["us","eu"] becomes "us,eu".
            params.put("datacenter", getStringFromList(config.getDatacenters()));
        }
        if (config.hasSaveAppData()) {
            params.put("save_app_data", config.getSaveAppData());
        }
        if (config.hasRecordTouchEvent()) {
            params.put("record_touch_event", config.getRecordTouchEvent());
        }
        if (config.hasDisplayPlayback()) {
            params.put("display_playback", config.getDisplayPlayback());
        }
        return new CreateSessionResponse(callJSONAPI(HTTPMethod.POST, CREATE_SESSION_PATH, params));
    }

    public void updateSessionMetrics(long sessionId, String sessionToken, boolean success, Map<String,Object> metrics) throws IOException {
        // Copied so the caller's metrics map is not modified; a null metrics map throws here.
        Map<String, Object> params = new HashMap<String, Object>(metrics);
        params.put("session_token", sessionToken);
        // Sent as the strings "true"/"false", not as a boolean.
        params.put("success", success ? "true" : "false");
        String path = "/app_sessions/" + sessionId + "/update_metric";
        callJSONAPI(HTTPMethod.PUT, path, params);
    }

    /**
     * Describe the current device and environment.
     *
     * @param deviceInfo The current device information
     * @return an initialized InitResponse
     */
    public InitResponse init(DeviceInfo deviceInfo, String version, DeviceInfo.Orientation currentOrientation) throws IOException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("platform", deviceInfo.getPlatform());
        params.put("platform_version", deviceInfo.getPlatformVersion());
        params.put("device_manufacturer", deviceInfo.getManufacturer());
        params.put("device_model", deviceInfo.getModel());
        params.put("device_name", deviceInfo.getName());
        params.put("screen_width", deviceInfo.getScreenWidth());
        params.put("screen_height", deviceInfo.getScreenHeight());
        params.put("form_factor", deviceInfo.getFormFactor().getServerValue());
        params.put("version", version);
        params.put("locale", deviceInfo.getLocale());
        params.put("orientation", currentOrientation.toString().toLowerCase(Locale.ENGLISH));
        params.put("store", Config.getStore());
        // A system property, when set, forces the campaign id sent on init.
        String override = System.getProperty("voxel.override_campaign_id");
        if (override != null) {
            params.put("campaign_id", override);
        }
        return new InitResponse(callJSONAPI(HTTPMethod.POST, INIT_PATH, params));
    }

    /**
     * Tell server if we can connect successfully to it.
     *
     * @param canConnect true or false
     * @param latency    Map of data points and the timing in milliseconds
     */
    public void latencyComplete(boolean canConnect, Map<String, Integer> latency) throws IOException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("can_connect", canConnect);
        params.put("latency", latency);
        callJSONAPI(HTTPMethod.PUT, TEST_COMPLETE_PATH, params);
    }

    /**
     * Requests an advertisement from the server.
     *
     * @return {@link CampaignInfo}
     */
    public CampaignInfo requestAd() throws IOException {
        return requestAd(null);

    }

    /**
     * Requests an advertisement from the server.
     *
     * @param advParams optional parameters
     * @return {@link CampaignInfo}
     */
    public CampaignInfo requestAd(Map<String, Object> advParams) throws IOException {
        Map<String, Object> params;
        if (advParams == null) {
            params = new HashMap<String, Object>();
        } else {
            // The caller's map is used directly, so the "store" entry below is added to it.
            params = advParams;
        }

        params.put("store", Config.getStore());
        ServerResponse response = callJSONAPI(HTTPMethod.GET, REQUEST_AD_PATH, params);
        if (response.isSuccess() && response.getData() != null) {
            CampaignInfo ci = new CampaignInfo(response.getData());
            if (ci.isValid()) {
                return ci;
            }
        }
        // Reached both on a failed status and on a successful response whose campaign is missing
        // or invalid; the caller receives null.
        Log.w(TAG, "Could not retrieve ad, status code " + response.getStatusCode());
        return null;
    }

    /**
     * Report to the server that an event occurred.
     *
     * @param data object representing the event
     */
    public void reportEvent(Map<String, Object> data) {
        try {
            HttpResponse response = sendRequest(HTTPMethod.POST, "/ad_server/report", data, true);
            if (response.getEntity() != null) {
                // The body must be consumed so the pooled connection is released; otherwise the
                // per-route limit of 5 can be exhausted.
                response.getEntity().consumeContent(); // release connection back to pool
            }
        } catch (IOException e) {
            // Report failures are logged and dropped, never thrown.
            Log.v(TAG, "Failed to report " + data);
        }

    }

    /**
     * Log information about an event associated with an open session.
     *
     * @param sessionId    ID of the open session
     * @param sessionToken token that uniquely identifies the session
     * @param eventData    opaque event data
     */
    public void logSessionEvent(long sessionId, String sessionToken, Map<String, Object> eventData) {
        // validate input
        if (eventData == null) {
            return;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("session_token", sessionToken);
        params.put("data", eventData);
        String path = String.format(Locale.ENGLISH, "/app_sessions/%d/log_event", sessionId);
        try {
            // Only IOException is swallowed here; the response itself is ignored.
            callJSONAPI(HTTPMethod.PUT, path, params);
        } catch (IOException e) {
            // just let it fall on the floor
        }
    }

    /**
     * Calls the Voxel API using JSON.
     *
     * @param method the HTTP method
     * @param path   Path of API method; for example, "/client_devices.json"
     * @param params Query parameters.
     * @return ServerResponse
     * @throws IOException when a network exception occurs
     */
    public ServerResponse callJSONAPI(HTTPMethod method, String path, Map<String, Object> params) throws IOException {
        return callJSONAPI(method, path, params, true);
    }

    /**
     * Calls the Voxel API using JSON.
     *
     * @param method the HTTP method
     * @param path   Path of API method; for example, "/client_devices.json"
     * @param params Query parameters.
     * @param sign   whether we generate a signature
     * @return ServerResponse
     * @throws IOException when a network exception occurs
     */
    public ServerResponse callJSONAPI(HTTPMethod method, String path, Map<String, Object> params, boolean sign) throws IOException {
        // send the request
        HttpResponse response = sendRequest(method, path, params, sign);
        int statusCode = response.getStatusLine().getStatusCode();
        ServerResponse result;

        // parse error responses
        if (statusCode >= 400) {
            // The body of a 4xx/5xx response is not read, but it is consumed so the pooled
            // connection is released.
            if (response.getEntity() != null) {
                response.getEntity().consumeContent(); // release connection back to pool
            }
            result = new ServerResponse(statusCode, null);
        } else {
            // parse non-error responses
            HttpEntity entity = response.getEntity();
            if (entity == null) {
                result = new ServerResponse(statusCode, null);
            } else {
                StringBuffer buf = new StringBuffer();
                try {
                    // Decoded with the platform default charset.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
                    char[] content = new char[10240];
                    int numBytes;
                    while ((numBytes = reader.read(content)) >= 0) {
                        buf.append(content, 0, numBytes);
                    }
                } finally {
                    // Runs even if reading fails, so the connection still returns to the pool
                    // before the exception propagates.
                    entity.consumeContent(); // release connection back to the pool
                }

                // handle empty body
                if (buf.toString().length() <= 1) {
                    result = new ServerResponse(statusCode, null);
                } else {
                    try {
                        JSONObject responseJson = new JSONObject(buf.toString());
                        result = new ServerResponse(statusCode, responseJson);
                    } catch (JSONException e) {
                        Log.w(TAG, "Could not parse JSON: " + buf.toString(), e);
                        // 800 is not an HTTP status; it marks a body that could not be parsed as
                        // JSON.
                        result = new ServerResponse(800, null);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Creates and sends the HTTP request, returning the raw result.  Does not do any parsing of the result.
     *
     * @param method  the HTTP method
     * @param path    the path portion of the URL (exl: /ad_server/request_ad)
     * @param params  a map of parameters
     * @param doHmacd true if the request should include an HMAC signature
     * @return HTTP response
     * @throws java.io.IOException if an exception occurs
     */
    public HttpResponse sendRequest(HTTPMethod method, String path, Map<String, Object> params, boolean doHmacd) throws IOException {
        // generate the signature and send the request
        Map<String, Object> paramsCopy = new HashMap<String, Object>(defaultParams);
        if (params != null) {
            paramsCopy.putAll(params);
        }

        // Parameters travel only in the signed URL; no request body is set, even for POST and PUT.
        String url = AuthHelper.getSignedUrl(this, getURLBase(), path, paramsCopy);

        HttpRequestBase request;
        switch (method) {
            case GET:
                request = new HttpGet();
                break;
            case PUT:
                request = new HttpPut();
                break;
            case POST:
                request = new HttpPost();
                break;
            case DELETE:
                request = new HttpDelete();
                break;
            default:
                // Unreachable with the current enum; it keeps the compiler satisfied that request
                // is assigned.
                throw new IOException("Unsupported method: " + method);
        }

        request.setURI(URI.create(url));
        return client.execute(request);
    }

    public HttpClient getHttpClient() {
        return client;
    }

    protected String getURLBase() {
        return (useSSL ? "https" : "http") + "://" + host + ":" + port;
    }

    protected String getStringFromList(List<String> values) {
        // comma-delimited string of the values
        StringBuffer buf = new StringBuffer();
        String delimiter = "";
        for (Object entry : values) {
            buf.append(delimiter);
            buf.append(entry.toString());
            delimiter = ",";
        }
        return buf.toString();
    }

    /**
     * Initialize the HTTP client
     */
    private synchronized void initHttpClient() {
        // Create a basic set of HTTP parameters
        HttpParams httpParams = new BasicHttpParams();

        // Set the maximum connections per route
        ConnPerRouteBean connPerRouteBean = new ConnPerRouteBean(5);
        ConnManagerParams.setMaxConnectionsPerRoute(httpParams, connPerRouteBean);

        // Set connection and socket timeouts
        HttpConnectionParams.setConnectionTimeout(httpParams, DEFAULT_CONNECTION_TIMEOUT);
        // The 3000 ms timeout applies to both connecting and each socket read.
        HttpConnectionParams.setSoTimeout(httpParams, DEFAULT_CONNECTION_TIMEOUT);
        HttpConnectionParams.setSocketBufferSize(httpParams, BUFFER_SIZE);

        // Set the user agent to indicate this client
        HttpProtocolParams.setUserAgent(httpParams, "Voxel Android Client");

        // Register schemes for HTTP and HTTPS
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        Scheme scheme = new Scheme("http", PlainSocketFactory.getSocketFactory(), 80);
        schemeRegistry.register(scheme);
        SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
        sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        scheme = new Scheme("https", sslSocketFactory, 443);
        schemeRegistry.register(scheme);

        // We only want one connection manager
        if (connectionManager != null) {
            connectionManager.shutdown();
            Log.i(TAG, "Shutting down ClientConnectionManager.");
        }
        connectionManager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);

        // Create an HTTP client with the connection manager and parameters
        HttpClientParams.setAuthenticating(httpParams, true);
        HttpClientParams.setRedirecting(httpParams, true);
        HttpProtocolParams.setUseExpectContinue(httpParams, false);
        client = new DefaultHttpClient(connectionManager, httpParams);

        // Retry only on NoHttpResponseException, for fewer than 3 executions
        HttpRequestRetryHandler retryHandler = new HttpRequestRetryHandler() {
            @Override
            public boolean retryRequest(IOException e, int executionCount, HttpContext httpContext) {
                boolean shouldRetry = false;
                // executionCount starts at 1, so a NoHttpResponseException allows at most three
                // executions in total; every other exception, SSLProtocolException included, is
                // not retried.
                if (executionCount < 3) {
                    if (e instanceof NoHttpResponseException) {
                        Log.w(TAG, "ExecutionCount=" + executionCount + ", NoHttpResponseException in retry handler");
                        shouldRetry = true;
                    } else if (e instanceof SSLProtocolException) {
                        Log.w(TAG, "ExecutionCount=" + executionCount + ", SSLProtocolException in retry handler");
                    } else {
                        Log.w(TAG, "ExcecutionCount=" + executionCount + ", Exception in retry handler: " + e);
                    }
                }
                return shouldRetry;
            }
        };
        client.setHttpRequestRetryHandler(retryHandler);
    }
}
