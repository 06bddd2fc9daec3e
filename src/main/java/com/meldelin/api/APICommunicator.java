/*
 * Wraps a remote VPN service's HTTP API that answers in JSON. Each call opens a connection in
 * createHttpUrlEncodedConnection and configures it in apiGET or apiPOST. A POST then writes its
 * form body through postData, and the reply is read into a JSONObject by readJSONData and mapped
 * onto a model such as UserData, VPNServer or ServerCollection. The static calls (login, signup,
 * purchase notice, connect) need no instance, while the instance calls send the token held by the
 * object, except two that read it from the stored settings. Every call blocks and belongs on a
 * worker thread; failures are logged through Crashlytics and, where a value is returned, usually
 * end in null.
 */
package com.meldelin.api;

import android.Manifest;
import android.graphics.Bitmap;
import android.support.annotation.RequiresPermission;
import android.support.annotation.WorkerThread;
import android.util.Log;
import android.util.Pair;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.meldelin.R;
import com.meldelin.application.ApplicationManager;
import com.meldelin.application.SettingsManager;
import com.meldelin.helper.Base64Utils;
import com.meldelin.helper.ReflectionHelper;
import com.meldelin.models.AppUpdate;
import com.meldelin.models.DataPlan;
import com.meldelin.models.HtmlResponse;
import com.meldelin.models.NewsFeed;
import com.meldelin.models.PaymentMethods;
import com.meldelin.models.ServerCollection;
import com.meldelin.models.ServerType;
import com.meldelin.models.SignUpData;
import com.meldelin.models.SubscriptionData;
import com.meldelin.models.SubscriptionPackage;
import com.meldelin.models.UserData;
import com.meldelin.models.UserDataUsage;
import com.meldelin.models.UserLocation;
import com.meldelin.models.VPNCredentials;
import com.meldelin.models.VPNServer;
import com.crashlytics.android.Crashlytics;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APICommunicator {

    //~ Fields ====================================================================================================================================================
    private static final String TAG = "APICommunicator";

    // Web-Service Constants
    private static final String HEADER_SHOWSERVERS = "SHOWSERVERS";
    /**
     * Used both as a GET header name, in getSpecificServerInfo, and as a form field name in the
     * body built by connectToServer.
     */
    private static final String HEADER_SERVERID = "serverId";
    /**
     * Header name whose value apiGET derives from the app name string resource, uppercased with
     * spaces removed.
     */
    private static final String HEADER_WHITE_LABEL = "WHITELABEL";
    /**
     * The header names on the wire are what the server sees. CLIENT carries the version code, and
     * VERSION carries the value ANDROID.
     */
    private static final String HEADER_CLIENT = "CLIENT";
    private static final String HEADER_VERSION = "VERSION";
    /**
     * Sent as the token header on every apiGET request and as a form field name in
     * connectToServer; notifySubscriptionPurchase writes the same literal as a JSON key.
     */
    private static final String PROPERTY_APITOKEN = "USERAPITOKEN";


    /**
     * Every endpoint is written against the default API host; createHttpUrlEncodedConnection swaps
     * SettingsManager.DEFAULT_API_SERVER for the host in the current settings before opening, so a
     * configured server takes effect without editing these constants.
     */
    private static final String CONNECT_POST = "https://api.vpnprovider.example/users/usage/connect";
    private static final String ANDROID_WELCOME = "https://api.vpnprovider.example/users/welcome/android";
    private static final String NEWSLIST_ANDROID_GET = "https://api.vpnprovider.example/users/news/android";
    private static final String ANDROID_VERSION_GET = "https://api.vpnprovider.example/apps/version/android";
    private static final String SERVERS_ALL_GET = "https://api.vpnprovider.example/servers/list/all";
    private static final String USER_USAGE_GET = "https://api.vpnprovider.example/users/get/usage";
    private static final String LOGIN_POST = "https://api.vpnprovider.example/login";
    private static final String SERVERS_FREE_GET = "https://api.vpnprovider.example/servers/list/free";
    private static final String SERVERS_PREMIUM_GET = "https://api.vpnprovider.example/servers/list/premium";
    private static final String SIGNUP_POST = "https://api.vpnprovider.example/signup";
    private static final String SERVERS_PRIVATE_GET = "https://api.vpnprovider.example/servers/list/private";
    private static final String USER_SUBSCRIPTION_DATA = "https://api.vpnprovider.example/users/getSubscriptionData";
    private static final String USER_DATA_GET = "https://api.vpnprovider.example/users/getUserData";
    private static final String USER_LOCATION_GET = "https://api.vpnprovider.example/users/getUserLocation";
    private static final String SUBSCRIBED_POST = "https://api.vpnprovider.example/users/subscription";
    private static final String PAYMENT_OPTIONS_GET = "https://api.vpnprovider.example/users/billing/options";
    private static final String VERIFY_EMAIL_POST = "https://api.vpnprovider.example/verifySignupEmail";
    private static final String SERVER_SINGLE_GET = "https://api.vpnprovider.example/servers/list/single";
    private static final String USER_PAYMENT_HISTORY = "https://api.vpnprovider.example/users/get/paymentHistory";
    private static final String USER_SUBSCRIPTION_PURCHASE_GOOGLE = "https://api.vpnprovider.example/billing/payment/google";
    private static final String PREMIUM_SUBSCRIPTIONS_GET = "https://api.vpnprovider.example/users/getSubscriptionPlans";
    //~ Instance/static variables =================================================================================================================================
    private String apiToken;
    //~ Constructors ================================================================================================================================================
    public APICommunicator(String apiToken) {
        // The token given here is what the instance GET calls send; getDataUsageInformation and
        // getUserData ignore it and read the token from the stored settings instead.
        this.apiToken = apiToken;
    }

    //~ Methods ===================================================================================================================================================

    private static HttpURLConnection createHttpUrlEncodedConnection(String endPointUrl) {
        URL url = null;
        try {
            // The replace only changes URLs that contain the default server text; an endpoint
            // without it is opened unchanged. A malformed result, including an empty string, lands
            // in the catch below and yields null.
            url = new URL(endPointUrl.replace(SettingsManager.DEFAULT_API_SERVER, ApplicationManager.getInstance().getDefaultSettings().getApiServer()));
        } catch (MalformedURLException e) {
            e.printStackTrace();
            Crashlytics.log(Log.ERROR, TAG, "MalformedURLException: URL[" + endPointUrl + "]" + e.fillInStackTrace());
            // A null return is the failure signal that apiGET and apiPOST check for and pass on to
            // their callers.
            return null;
        }
        HttpURLConnection serverConnection = null;
        try {
            serverConnection = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
            Crashlytics.log(Log.ERROR, TAG, "IOException while creating encoded URL with APIToken: URL[" + endPointUrl + "]" + e.fillInStackTrace());
            return null;
        }
        // Both the connect and read limits are 5000 ms. A slower server surfaces as an IOException
        // later, in postData or readJSONData, rather than here.
        serverConnection.setReadTimeout(5000);
        serverConnection.setConnectTimeout(5000);
        serverConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        serverConnection.setRequestProperty("charset", "utf-8");
        // Caching is off so each poll of servers, usage or news reaches the server. Redirects are
        // not followed, so a 3xx reply is handed to readJSONData as it stands.
        serverConnection.setUseCaches(false);
        serverConnection.setInstanceFollowRedirects(false);

        return serverConnection;
    }

    /**
     * The information that the HttpClient will be doing with the server.
     */
    public enum TransferAction {
        /**
         * Chooses which of setDoInput and setDoOutput apiPOST enables. Every caller in this class
         * passes READ_WRITE, because each one both writes a body and reads or checks a reply.
         */
        READ_ONLY, WRITE_ONLY, READ_WRITE
    }

    /**
     * Prepares, but does not open, a POST connection. The caller must then write exactly
     * postDataLength bytes through postData and read the reply, in that order. Unlike apiGET, it
     * adds no token or client headers, so any credentials must travel in the body.
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    @WorkerThread
    private static HttpURLConnection apiPOST(String serverUrl, TransferAction accessMode, int postDataLength) {
        HttpURLConnection httpUrlConnection = createHttpUrlEncodedConnection(serverUrl);

        // check for resolvement of HttpUrlConnection
        if (httpUrlConnection == null) {
            Crashlytics.log(Log.ERROR, TAG, "apiPOST: httpUrlConnection is null");
            return null;
        }

        try {
            httpUrlConnection.setRequestMethod("POST");
        } catch (ProtocolException e) {
            e.printStackTrace();
            Crashlytics.log(Log.ERROR, TAG, "Unable to set Request method to POST: URL[" + serverUrl + "]\n" + e.fillInStackTrace());
            return null;
        }

        // The declared length must equal the byte count postData writes. Callers therefore pass
        // the length of the UTF-8 byte array and not the String length, which differ once a body
        // holds non-ASCII text.
        httpUrlConnection.setRequestProperty("Content-Length", Integer.toString(postDataLength));
        httpUrlConnection.setRequestProperty("Accept-Language", "UTF-8");
        // Output must be enabled before postData calls getOutputStream, or HttpURLConnection
        // refuses to open it. READ_ONLY therefore suits only a request without a body.
        switch (accessMode) {
            case READ_ONLY:
                httpUrlConnection.setDoInput(true);
                break;

            case WRITE_ONLY:
                httpUrlConnection.setDoOutput(true);
                httpUrlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                break;
            case READ_WRITE:
                httpUrlConnection.setDoInput(true);
                httpUrlConnection.setDoOutput(true);
                httpUrlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                break;
        }
        return httpUrlConnection;
    }

    @RequiresPermission(Manifest.permission.INTERNET)
    @WorkerThread
    private static HttpURLConnection apiGET(String serverEndPoint, String apiToken) {
           // Delegates with no extra header pair, so only the standard token, white-label, version
           // and client headers are sent.
           return apiGET(serverEndPoint, apiToken, null);
    }

    /**
     * Builds and opens a GET connection carrying the token and identification headers. All request
     * properties must be set before connect, because HttpURLConnection rejects header changes once
     * the connection is open. The optional pair becomes one more header, not a query parameter.
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    @WorkerThread
    private static HttpURLConnection apiGET(String serverEndPoint, String apiToken, Pair<String, String> additionalData) {
        HttpURLConnection httpUrlConnection = createHttpUrlEncodedConnection(serverEndPoint);

        // check for resolvement of HttpUrlConnection
        if (httpUrlConnection == null) {
            Crashlytics.log(Log.ERROR, TAG, "apiPOST: httpUrlConnection is null");
            return null;
        }

        try {
            httpUrlConnection.setRequestMethod("GET");
        } catch (ProtocolException e) {
            e.printStackTrace();
            Crashlytics.log(Log.ERROR, TAG, "Unable to set Request method to GET: URL[" + serverEndPoint + "]" + e.fillInStackTrace());
            return null;
        }

        // Add API token as Property
        httpUrlConnection.setRequestProperty(PROPERTY_APITOKEN, apiToken);
        httpUrlConnection.setDoInput(true);

        // A null pair is allowed and simply adds nothing; getSpecificServerInfo and
        // getSpecificServerList use the pair to pass serverId or SHOWSERVERS=true.
        if (additionalData != null) {
            Crashlytics.log(Log.DEBUG, TAG, "apiGET: adding additional request data to API GET request:" + additionalData.toString());
            httpUrlConnection.setRequestProperty(additionalData.first, additionalData.second);
        }
        ApplicationManager app = ApplicationManager.getInstance();
        // For example, an app name of "My App" is sent as "MYAPP".
        httpUrlConnection.setRequestProperty(HEADER_WHITE_LABEL, app.getString(R.string.app_name).toUpperCase().replace(" ", ""));
        httpUrlConnection.setRequestProperty(HEADER_VERSION, "ANDROID");
        // Here we pass the proper application version code
        httpUrlConnection.setRequestProperty(HEADER_CLIENT, String.valueOf(SettingsManager.getApplicationVersionCode(app)));

        try {
            // A failed connect is only logged and the connection is still returned. The later
            // getInputStream in readJSONData then tries again, fails with an IOException and turns
            // the whole call into null.
            httpUrlConnection.connect();
        } catch (IOException e) {
            e.printStackTrace();
            Crashlytics.log(Log.ERROR, TAG, "apiPOST: Unable to connected to endpoint URL" + e);
        }

        return httpUrlConnection;
    }

    /**
     * Reads the whole response body into an okio Buffer, decodes it as UTF-8 and parses one JSON
     * object from it. A null connection, an unreadable stream or a body that is not a JSON object
     * all give null. HttpURLConnection also throws from getInputStream for HTTP status 400 and
     * above, so an error status ends here as null too.
     */
    private static JSONObject readJSONData(HttpURLConnection httpUrlConnection) {
        if (httpUrlConnection == null) {
            Crashlytics.log(Log.DEBUG, TAG, "apiUrlConnection: urlConnection is null");
            return null;
        }
        JSONObject jsonObject;
        try {
            Buffer result = new Buffer();
            result.readFrom(httpUrlConnection.getInputStream());
            String jsonString = result.readUtf8();
            // The connection is released before parsing, so the JSONException branch needs no
            // disconnect of its own, while the IOException branch still has to call it.
            httpUrlConnection.disconnect();
            jsonObject = new JSONObject(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
            Crashlytics.log(Log.ERROR, TAG, "Unable to parse JSonObject received from API Server [" + httpUrlConnection.getURL() + "] : " + e.fillInStackTrace());
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            Crashlytics.log(Log.ERROR, TAG, "Unable to open input stream from API Server [" + httpUrlConnection.getURL() + "] : " + e.toString());
            httpUrlConnection.disconnect();
            return null;
        }
        return jsonObject;
    }

    /**
     * Encodes a value for use in a form-urlencoded request body.
     */
    private static String encodeFormValue(String value) {
        // String.valueOf turns a null argument into the text "null" instead of throwing, so a
        // missing field is sent as that word.
        String text = String.valueOf(value);
        try {
            // URLEncoder form-encodes the text: "a b@c" becomes "a+b%40c". The result is plain
            // ASCII, so its UTF-8 byte count equals its length.
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always available on the platform, so this raw-text fallback exists only to
            // satisfy the checked exception.
            return text;
        }
    }

    /**
     * Returns null when the request or the reply fails. When the server answers, parseUserData
     * builds the result, and a rejected login still yields a UserData built from the server
     * message.
     */
    public static UserData tryLogin(String email, String password) {
        String postData = "userId=" + encodeFormValue(email) + "&userPassword=" + encodeFormValue(password);
        // Encoding the request body using UTF-8
        byte[] postDataBytes = postData.getBytes(StandardCharsets.UTF_8);
        HttpURLConnection httpURLConnection = apiPOST(LOGIN_POST, TransferAction.READ_WRITE, postDataBytes.length);
        if (httpURLConnection == null) {
            Crashlytics.log(Log.ERROR, TAG, "tryLogin: httpURLConnection is null");
            return null;
        }

        try {
            // Writing the body sends the request, and only after that may readJSONData read the
            // reply from the same connection.
            postData(httpURLConnection, postDataBytes);
            JSONObject jsonObject = readJSONData(httpURLConnection);

            if (jsonObject == null) {
                Crashlytics.log(Log.ERROR, TAG, "tryLogin: Server response to attempted login was null");
                return null;
            }

            return parseUserData(jsonObject);

        } catch (JSONException e) {
            e.printStackTrace();
            Crashlytics.log(Log.ERROR, TAG, "tryLogin: a Json error occurred while parsing the JSON Object");
        } catch (IOException e) {
            e.printStackTrace();
            Crashlytics.log(Log.ERROR, TAG, "tryLogin: an IOException occurred while request and reading data from the server");
        }
        return null;
    }

    /**
     * Reports a completed billing purchase to the server, sending the SKU and purchase JSON
     * exactly as the billing library parsed them. Nothing is returned: the server reply is only
     * logged, and every failure ends the call quietly after a log entry.
     */
    public static void notifySubscriptionPurchase(SkuDetails skuDetails, Purchase purchase) {

        // The parsed JSON objects are private fields of the billing classes and are read via reflection;
        // a change of those field names in the billing library would break this.
        JSONObject skuDetailsJson = (JSONObject) ReflectionHelper.getFieldValue(skuDetails, "mParsedJson");
        if (skuDetailsJson == null) {
            Crashlytics.log(Log.ERROR, TAG, "mParsedJson of skuDetails is null");
            return;
        }

        JSONObject purchaseDetailsJson = (JSONObject) ReflectionHelper.getFieldValue(purchase, "mParsedJson");
        if (purchaseDetailsJson == null) {
            Crashlytics.log(Log.ERROR, TAG, "mParsedJson of purchaseDetails is null");
            return;
        }

        Crashlytics.log(Log.DEBUG, TAG, "Notifying remote server of purchase");
        JSONObject jsonObject = new JSONObject();
        try {
            // The token comes from the stored settings because this method is static and has no
            // instance token. A JSONException while building the object is only printed, and
            // whatever was added so far is still sent.
            jsonObject.put("USERAPITOKEN", ApplicationManager.getInstance().getDefaultSettings().getUserData().getApiToken());
            jsonObject.put("skuDetails", skuDetailsJson);
            jsonObject.put("purchaseDetails", purchaseDetailsJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Crashlytics.log(Log.INFO, TAG, "\n=======================================\nSending JSON Purchase Data to Remote Server"
                + "\n\n==============================================\n");
        String postData = "data=" + jsonObject.toString();
        // The whole string, including the "data=" prefix, is Base64-encoded before sending. Base64
        // output is ASCII, so the default-charset getBytes gives the same bytes as UTF-8, and that
        // length is what apiPOST declares.
        byte[] byteArray = Base64Utils.toBase64(postData, StandardCharsets.UTF_8).getBytes();
        Crashlytics.log(Log.INFO, TAG, "\n=======================================\nSending URL Parameters to Remote Server"
                + "\n\n==============================================\n");

        HttpURLConnection httpURLConnection = apiPOST(USER_SUBSCRIPTION_PURCHASE_GOOGLE, TransferAction.READ_WRITE, byteArray.length);
        if (httpURLConnection == null) {
            Crashlytics.log(Log.ERROR, TAG, "signup: httpURLConnection is null");
            return;
        }

        try {
            postData(httpURLConnection, byteArray);
            JSONObject response = readJSONData(httpURLConnection);

            // The parsed reply is used only for this log line; a null reply is logged as the text
            // "null".
            Crashlytics.log(Log.INFO, TAG, "\n=======================================\nLogin Response:\n\n" + response
                    + "\n\n==============================================\n");

            // readJSONData has already disconnected on success; calling disconnect again on the
            // same connection is harmless.
            httpURLConnection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
            Crashlytics.log(Log.ERROR, TAG, "trySignUp: an IOException occurred while request and reading data from the server" + e.toString());
        }
    }

    /**
     * Converts a login or user-data reply into UserData. Returns null when "status" or, on
     * success, "data" is missing. Any status other than success, compared case-insensitively,
     * yields the two-argument UserData with true and the server message, which is empty when
     * "message" is absent.
     */
    private static UserData parseUserData(JSONObject jsonObject) throws JSONException {
        Crashlytics.log(Log.DEBUG, TAG, "parseUserData: Parsing UserData received from API server");

        if (!jsonObject.has("status")) {
            Crashlytics.log(Log.ERROR, TAG, "parseUserData: Status message not found");
            return null;
        }

        // Lowercasing first makes "Success" and "SUCCESS" count as success as well.
        if (!jsonObject.getString("status").toLowerCase().equals("success")) {
            String loginErrorMessage = "";
            if (jsonObject.has("message")) {
                loginErrorMessage = jsonObject.getString("message");
            }
            Crashlytics.log(Log.DEBUG, TAG, "parseUserData: Failed attempt at login.\nMessage: " + loginErrorMessage);
            return new UserData(true, loginErrorMessage);
        }

        if (!jsonObject.has("data")) {
            Crashlytics.log(Log.ERROR, TAG, "parseUserData: No data found in JSon Object");
            return null;
        }

        JSONObject data = jsonObject.getJSONObject("data");

        // Every text field falls back to an empty string when absent, so the constructor always
        // receives non-null strings.
        String userId = "";
        if (data.has("userId")) {
            userId = data.getString("userId");
        }
        String userPassword = "";
        if (data.has("vpnPassword")) {
            userPassword = data.getString("vpnPassword");
        }
        String userUIN = "";
        if (data.has("userUIN")) {
            userUIN = data.getString("userUIN");
        }
        String userEmail = "";
        if (data.has("userEmail")) {
            userEmail = data.getString("userEmail");
        }
        String apiToken = "";
        if (data.has("apiToken")) {
            apiToken = data.getString("apiToken");
        }

        // Flags arrive as text and only "1" counts as true. Any other value, or a missing key,
        // leaves the flag false.
        boolean isLoggedIn = false;
        if (data.has("authenticated")) {
            isLoggedIn = data.getString("authenticated").equals("1");
        }
        boolean isSubscribed = false;
        if (data.has("isPremium")) {
            isSubscribed = data.getString("isPremium").equals("1");
        }
        boolean isAdmin = false;
        if (data.has("isAdmin")) {
            isAdmin = data.getString("isAdmin").equals("1");
        }

        // The VPN login is built from the account's userId and the separate vpnPassword, not from
        // the password used for the API login.
        VPNCredentials vpnCredentials = new VPNCredentials(userId, userPassword);
        return new UserData(isLoggedIn, isSubscribed, isAdmin, userId, userUIN, userEmail, apiToken, vpnCredentials);
    }

    private static void postData(HttpURLConnection urlConnection, byte[] postDataBytes) throws IOException {
        // getOutputStream opens the connection and sends the headers set so far. Closing the
        // stream finishes the body before the caller reads the reply, and an IOException
        // propagates for the caller to log.
        DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
        wr.write(postDataBytes);
        wr.flush();
        wr.close();
    }

    public PaymentMethods getAvailablePaymentMethods() {
        // If apiGET returned null, readJSONData turns that into null as well, so the single check
        // below covers both connection and parse failures.
        HttpURLConnection httpURLConnection = apiGET(PAYMENT_OPTIONS_GET, apiToken);
        JSONObject jsonObject = readJSONData(httpURLConnection);

        if (jsonObject == null) {
            Crashlytics.log(Log.ERROR, TAG, "getAvailablePaymentMethods: jsonObject returned from API call is null");
            return null;
        }

        if (!jsonObject.has("status")) {
            Crashlytics.log(Log.ERROR, TAG, "No status message received while requesting user information");
            return null;
        }

        try {
            // This comparison is case-sensitive, unlike parseUserData: only the exact text
            // "success" passes.
            if (!jsonObject.getString("status").equals("success")) {
                Crashlytics.log(Log.ERROR, TAG, "Status message failed wile requesting user information");
                return null;
            }

            if (!jsonObject.has("message")) {
                Crashlytics.log(Log.ERROR, TAG, "No data receiving for user information request");
                return null;
            }

            // The payload sits under "message" and must be an object. Any other type throws a
            // JSONException and gives null.
            JSONObject jsonData = jsonObject.getJSONObject("message");
            String paypalValue = "0";
            if (jsonData.has("paypal")) {
                paypalValue = jsonData.getString("paypal");
            }
            // A provider counts as available only when its value is exactly "1". For example,
            // {"paypal":"1"} with no "google" key gives PayPal true and Google false.
            boolean paypalAvailable = paypalValue.equals("1");
            String googleValue = "0";
            if (jsonData.has("google")) {
                googleValue = jsonData.getString("google");
            }

            boolean googleAvailable = googleValue.equals("1");
            return new PaymentMethods(paypalAvailable, googleAvailable);
        } catch (JSONException e) {
            e.printStackTrace();
            Crashlytics.log(Log.ERROR, TAG, "Unable to get user information update" + e.fillInStackTrace());
            return null;
        }
    }

    /**
     * Returns null on transport failure or on a reply missing "status" or "message". Otherwise it
     * returns SignUpData whose first argument is true when the status was not success, together
     * with the server message.
     */
    public static SignUpData trySignUp(String userId, String email, String password) {

        String postData = "userId=" + encodeFormValue(userId) + "&userEmail=" + encodeFormValue(email);

        // The password is optional: an empty one leaves the field out of the body entirely. It
        // must not be null, because isEmpty is called on it.
        if (!password.isEmpty()) {
            password = "&password=" + encodeFormValue(password);
            postData = postData + password;
        }

        // Encoding the request body using UTF-8
        byte[] postDataBytes = postData.getBytes(StandardCharsets.UTF_8);

        // The length comes from the UTF-8 bytes so that it matches what postData writes.
        HttpURLConnection httpURLConnection = apiPOST(SIGNUP_POST, TransferAction.READ_WRITE, postDataBytes.length);
        if (httpURLConnection == null) {
            Crashlytics.log(Log.ERROR, TAG, "signup: httpURLConnection is null");
            return null;
        }

        try {
            postData(httpURLConnection, postDataBytes);
            JSONObject jsonObject = readJSONData(httpURLConnection);
            if (jsonObject == null) {
                Crashlytics.log(Log.ERROR, TAG, "trySignUp: JSon response from server was null");
                return null;
            }

            if (!jsonObject.has("status")) {
                Crashlytics.log(Log.ERROR, TAG, "trySignUp: JSon response did not include a status");
                return null;
            }

            if (!jsonObject.has("message")) {
                Crashlytics.log(Log.ERROR, TAG, "trySignUp: JSon response did not include a message");
                return null;
            }

            String message = "";
            if (jsonObject.has("message")) {
                message = jsonObject.getString("message");
            }

            // Lowercased before comparing, so any letter case of "success" is accepted.
            boolean success = jsonObject.getString("status").toLowerCase().equals("success");

            return new SignUpData(!success, message);

        } catch (IOException e) {
            e.printStackTrace();
            Crashlytics.log(Log.ERROR, TAG, "trySignUp: an IOException occurred while request and reading data from the server" + e.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            Crashlytics.log(Log.ERROR, TAG, "trySignUp: a JSONException occurred while reading response object from server" + e.toString());
        }
        return null;
    }

    public ServerCollection getPrivateServerList() {
        // Each of the three list getters differs only in the ServerType passed, which selects both
        // the endpoint and the collection's type.
        return getSpecificServerList(ServerType.Private);
    }

    public ServerCollection getPremiumServerList() {
        return getSpecificServerList(ServerType.Premium);
    }


    public ServerCollection getFreeServerList() {
        return getSpecificServerList(ServerType.Free);
    }

    public VPNServer getSpecificServerInfo(String serverId) {
        // The server id travels as a request header named serverId, not in the URL.
        HttpURLConnection httpURLConnection = apiGET(SERVER_SINGLE_GET, apiToken, new Pair<String, String>(HEADER_SERVERID, serverId));
        JSONObject jsonData = readJSONData(httpURLConnection);
        if (jsonData == null) {
            Crashlytics.log(Log.ERROR, TAG, "getSpecificServerInfo: ServerList JsonObject response is null");
            return null;
        }

        try {
            // The reply must carry a "server" object. Its fields are mapped by parseVPNServer,
            // which itself returns null on a bad entry.
            if (!jsonData.has("server")) {
                Crashlytics.log(Log.ERROR, TAG, "getSpecificServerInfo:  Unable to get servers JsonArray from JSon Object server response");
                return null;
            }
            // Unlike the list call, no shared OpenVPN configuration is applied to this server
            // here.
            return parseVPNServer(jsonData.getJSONObject("server"));

        } catch (JSONException e) {
            e.printStackTrace();
            Crashlytics.log(Log.ERROR, TAG, "getSpecificServerInfo: An error occurred while getting server object from JSONObject response"+e);
            return null;
        }
    }

    /**
     * Fetches one category of servers. It returns a ServerCollection of that type that holds the
     * parsed servers, or an empty list plus the server's message, or null when the request or
     * parsing fails.
     */
    private ServerCollection getSpecificServerList(ServerType type) {
        String url = "";
        switch (type) {
            case Free:
                url = SERVERS_FREE_GET;
                break;
            case Private:
                url = SERVERS_PRIVATE_GET;
                break;

            case Premium:
                url = SERVERS_PREMIUM_GET;
                break;

            // A type without a branch keeps the empty URL. createHttpUrlEncodedConnection cannot
            // build a URL from it, so the call ends with null.
            default:
                break;
        }

        try{
            // SHOWSERVERS=true is sent as an extra header with the token and identification
            // headers.
            HttpURLConnection httpURLConnection = apiGET(url, apiToken, new Pair<String, String>(HEADER_SHOWSERVERS, "true"));

            JSONObject jsonData = readJSONData(httpURLConnection);
            if (jsonData == null) {
                Crashlytics.log(Log.ERROR, TAG, "getSpecificServerList: ServerList JsonObject response is null");
                Crashlytics.log(0, TAG,  "623: getSpecificServerList: ServerList JsonObject response is null");
                return null;
            }

            ServerCollection serverCollection = new ServerCollection(type);

            String openVPNConfig = "";
            if (jsonData.has("openVPNConfig")) {
                openVPNConfig = jsonData.getString("openVPNConfig");
            }
            // The shared OpenVPN configuration is Base64-decoded once here and the same text is
            // then given to every server in the list. A missing key decodes from an empty string.
            openVPNConfig = Base64Utils.toUTF8(openVPNConfig); // decode everything first

            // With neither "servers" nor "message" present, the collection is returned with only
            // its type set, and no server list is assigned.
            if (jsonData.has("servers")) {
                JSONArray jArray = jsonData.getJSONArray("servers");
                List<VPNServer> vpnServers = new ArrayList<>();

                for (int i = 0; i < jArray.length(); i++) {
                    // Each array element must be a JSON object; the cast throws otherwise. An
                    // entry that parseVPNServer rejects is logged and skipped, so the list can be
                    // shorter than the array.
                    VPNServer vpnServer = parseVPNServer((JSONObject) jArray.get(i));
                    if (vpnServer == null) {
                        Crashlytics.log(Log.ERROR, TAG, "getSpecificServerList: vpnServer is null");
                        Crashlytics.log(0, TAG,  "646: getSpecificServerList: vpnServer is null");

                        continue;
                    }
                    vpnServer.setConfig(openVPNConfig);
                    vpnServers.add(vpnServer);
                }

                serverCollection.setVpnServers(vpnServers);
            } else if (jsonData.has("message")) {
                serverCollection.setMessage(jsonData.getString("message"));
                serverCollection.setVpnServers(new ArrayList<VPNServer>());
            }

            return serverCollection;

        } catch (JSONException e) {
            e.printStackTrace();
            Crashlytics.log(Log.ERROR, TAG, "getSpecificServerList: An error occurred while parsing the server JSonObject response "+e);
            Crashlytics.log(0, TAG,  "667 getSpecificServerList: An error occurred while parsing the server JSonObject response");
            Crashlytics.log(0, TAG,  e.toString());

        }
        return null;
    }

    /**
     * Maps one server JSON object onto VPNServer. Absent keys fall back to empty strings, false,
     * null or -1. A JSON type error or an address that cannot be resolved gives null, but a count
     * or port that is not a decimal number throws NumberFormatException, which is not caught here.
     */
    private VPNServer parseVPNServer(JSONObject serverJSon) {
        try {
            String city = "";
            if (serverJSon.has("city")) {
                city = serverJSon.getString("city");
            }

            String country = "";
            if (serverJSon.has("country")) {
                country = serverJSon.getString("country");
            }

            Bitmap countryImage = null;
            if (serverJSon.has("countryImage")) {
                String encodedImage = serverJSon.getString("countryImage");
                // The flag image arrives as Base64 text and is decoded straight into a Bitmap.
                countryImage = Base64Utils.toBitMap(encodedImage);
            }

            String serverId = "";
            if (serverJSon.has("serverId")) {
                serverId = serverJSon.getString("serverId");
            }

            String remoteId = "";
            if (serverJSon.has("remoteId")) {
                remoteId = serverJSon.getString("remoteId");
            }

            String serverHostname = "";
            if (serverJSon.has("hostname")) {
                serverHostname = serverJSon.getString("hostname");
            }

            InetAddress serverIpAddress = null;
            if (serverJSon.has("ipAddress")) {
                serverIpAddress = InetAddress.getByName(serverJSon.getString("ipAddress"));
            }

            boolean serverIsPremium = false;
            if (serverJSon.has("premium")) {
                serverIsPremium = serverJSon.getString("premium").equals("1");
            }

            // A missing count or port stays at -1.
            int usersMax = -1;
            if (serverJSon.has("usersMax")) {
                String maxUsers = serverJSon.getString("usersMax");
                // Must be decimal text: "25" gives 25, while "25.0" or "" throws
                // NumberFormatException out of this method.
                usersMax = Integer.parseInt(maxUsers);
            }

            int currentUsers = -1;
            if (serverJSon.has("usersCurrently")) {
                String users = serverJSon.getString("usersCurrently");
                currentUsers = Integer.parseInt(users);
            }

            String companyId = "";
            if (serverJSon.has("companyId")) {
                companyId = serverJSon.getString("companyId");
            }

            String specialData = "";
            if (serverJSon.has("special")) {
                specialData = serverJSon.getString("special");
            }

            String caCertData = "";
            if (serverJSon.has("caCert")) {
                caCertData = serverJSon.getString("caCert");
            }

            String sharedSecret = "";
            if (serverJSon.has("sharedSecret")) {
                sharedSecret = serverJSon.getString("sharedSecret");
            }

            int proxyPort = -1;
            if (serverJSon.has("proxyPort")) {
                String port = serverJSon.getString("proxyPort");
                // Same parsing rule as the user counts; without the key the port stays -1.
                proxyPort = Integer.parseInt(port);
            }

            boolean proxyEnabled = false;
            if (serverJSon.has("proxyEnabled")) {
                proxyEnabled = serverJSon.getString("proxyEnabled").equals("1");
            }

            boolean openVPNEnabled = false;
            if (serverJSon.has("openvpnEnabled")) {
                openVPNEnabled = serverJSon.getString("openvpnEnabled").equals("1");
            }

            boolean ipSecEnabled = false;
            if (serverJSon.has("IPSecEnabled")) {
                ipSecEnabled = serverJSon.getString("IPSecEnabled").equals("1");
            }

            boolean ikev2Enabled = false;
            if (serverJSon.has("ikev2Enabled")) {
                ikev2Enabled = serverJSon.getString("ikev2Enabled").equals("1");
            }

            boolean l2tpEnabled = false;
            if (serverJSon.has("l2tpEnabled")) {
                l2tpEnabled = serverJSon.getString("l2tpEnabled").equals("1");
            }

            boolean p2pEnabled = false;
            if (serverJSon.has("p2pEnabled")) {
                p2pEnabled = serverJSon.getString("p2pEnabled").equals("1");
            }

            // The OpenVPN config is not set here; getSpecificServerList fills it in afterwards
            // with setConfig.
            return new VPNServer(city, country, countryImage, serverId, remoteId,
                    serverHostname, serverIpAddress, serverIsPremium, usersMax, currentUsers, companyId,
                    specialData, caCertData, sharedSecret, proxyPort, proxyEnabled, openVPNEnabled,
                    ipSecEnabled, ikev2Enabled, l2tpEnabled, p2pEnabled, "");
        } catch (JSONException e) {
            e.printStackTrace();
            Crashlytics.log(Log.ERROR, TAG, "parseVPNServer: An error occurred while parsing a server descriptionJSonArray response "+e);
            return null;
        } catch (UnknownHostException e) {
            e.printStackTrace();
            Crashlytics.log(Log.ERROR, TAG, "parseVPNServer:  An error occurred while parsing the IP address of the server" + e.toString());
            return null;
        }
    }

    /**
     * Asks the server for the caller's public address, a location record and a flag image. Any
     * missing part is logged and replaced by a default, while a JSON error or an unparseable
     * address gives null.
     */
    public UserLocation getLocationUpdate() {
        HttpURLConnection httpURLConnection = apiGET(USER_LOCATION_GET, apiToken);
        JSONObject jsonObject = readJSONData(httpURLConnection);

        if (jsonObject == null) {
            Crashlytics.log(Log.ERROR, TAG, "getIPAddress: jsonObject returned from API call is null");
            return null;
        }
        try {
            // The defaults are the IPv6 loopback address, the record "Unknown" and no image, so a
            // reply missing every key still yields a UserLocation.
            InetAddress ipAddress = InetAddress.getByName("::1");
            String record = "Unknown";
            Bitmap countryImage = null;

            if (jsonObject.has("ipAddress")) {
                // Inet4Address.getByName is the static InetAddress.getByName reached through a
                // subclass, so an IPv6 literal is accepted here too.
                ipAddress = Inet4Address.getByName(jsonObject.getString("ipAddress"));
            }else{
                Crashlytics.log(Log.ERROR, TAG, "getIPAddress: unable to resolve 'ipAddress ' for determining current IP address");
            }

            if (jsonObject.has("record")) {
                record = jsonObject.getString("record");
            }else{
                Crashlytics.log(Log.ERROR, TAG, "getIPAddress: unable to resolve 'record ' to determine current country location");
            }
            if (jsonObject.has("countryImage")) {
                countryImage = Base64Utils.toBitMap(jsonObject.getString("countryImage"));
            }else{
                Crashlytics.log(Log.ERROR, TAG, "getIPAddress: unable to resolve 'countryImage ' for decoding Country Image");
            }
            return new UserLocation(ipAddress, record, countryImage);
        } catch (JSONException e) {
            e.printStackTrace();
            Crashlytics.log(Log.ERROR, TAG, "Unable to get IP Address from server" + e.fillInStackTrace());
        } catch (UnknownHostException e) {
            e.printStackTrace();
            Crashlytics.log(Log.ERROR, TAG, "Unknown IP address while parsing ipAddress" + e.fillInStackTrace());
        }
        return null;
    }

    /**
     * @return latest app version delivered by the API
     */
    public AppUpdate checkUpdate() {
        // readJSONData would also return null for a null connection; this check only gives the
        // failure its own log entry.
        HttpURLConnection httpURLConnection = apiGET(ANDROID_VERSION_GET, apiToken);
        if (httpURLConnection == null) {
            Crashlytics.log(Log.ERROR, TAG, "checkUpdate: urlConnection object is null");
            return null;
        }
        JSONObject jsonObject = readJSONData(httpURLConnection);
        if (jsonObject == null) {
            Crashlytics.log(Log.ERROR, TAG, "checkUpdate: jsonObject object is null");
            return null;
        }

        try {
            String url = "";
            if (jsonObject.has("url")) {
                url = jsonObject.getString("url");
            }

            // Without a "version" key the result carries -1 and an empty URL. A value that is not
            // a decimal integer throws NumberFormatException, which escapes the JSONException
            // handler.
            int version = -1;
            if (jsonObject.has("version")) {
                String versionCode = jsonObject.getString("version");
                version = Integer.parseInt(versionCode);
            }

            return new AppUpdate(version, url);
        } catch (JSONException e) {
            e.printStackTrace();
            Crashlytics.log(Log.ERROR, TAG, "Unable to get latest app version from server" + e.fillInStackTrace());
            return null;
        }
    }


    /**
     * Fetches the subscription summary. The status must be exactly "success" and the payload must
     * sit under "message" as an object; otherwise the result is null.
     */
    public SubscriptionData updateUserInformation() {
        HttpURLConnection httpURLConnection = apiGET(USER_SUBSCRIPTION_DATA, apiToken);
        JSONObject jsonObject = readJSONData(httpURLConnection);

        if (jsonObject == null) {
            Crashlytics.log(Log.ERROR, TAG, "updateUserInformation: jsonObject returned from API call is null");
            return null;
        }

        if (!jsonObject.has("status")) {
            Crashlytics.log(Log.ERROR, TAG, "No status message received while requesting user information");
            return null;
        }
        try {
            if (!jsonObject.getString("status").equals("success")) {
                Crashlytics.log(Log.ERROR, TAG, "Status message failed wile requesting user information");
                return null;
            }

            if (!jsonObject.has("message")) {
                Crashlytics.log(Log.ERROR, TAG, "No data receiving for user information request");
                return null;
            }
            JSONObject jsonData = jsonObject.getJSONObject("message");

            // The defaults describe a free account: plan "Free", expiry "Never" and not premium. A
            // reply that omits these fields therefore reads as a free user.
            String planName = "Free";
            if (jsonData.has("planName")) {
                planName = jsonData.getString("planName");
            }

            String subscriptionExpiry = "Never";
            if (jsonData.has("subscriptionExpires")) {
                subscriptionExpiry = jsonData.getString("subscriptionExpires");
            }

            boolean isPremium = false;
            if (jsonData.has("isPremium")) {
                isPremium = jsonData.getString("isPremium").equals("1");
            }
            return new SubscriptionData(planName, subscriptionExpiry, isPremium);
        } catch (JSONException e) {
            e.printStackTrace();
            Crashlytics.log(Log.ERROR, TAG, "Unable to get user information update" + e.fillInStackTrace());
            return null;
        }
    }

    public UserDataUsage getDataUsageInformation() {
        // The token is read from the stored user data rather than this instance's field, so the
        // request still carries a token after destroy.
        HttpURLConnection httpURLConnection = apiGET(USER_USAGE_GET, ApplicationManager.getInstance().getDefaultSettings().getUserData().getApiToken());
        JSONObject jsonObject = readJSONData(httpURLConnection);

        if (jsonObject == null) {
            Crashlytics.log(Log.ERROR, TAG, "updateUserInformation: jsonObject returned from API call is null");
            return null;
        }

        if (!jsonObject.has("status")) {
            Crashlytics.log(Log.ERROR, TAG, "No status message received while requesting user data information");
            return null;
        }
        try {
            if (!jsonObject.getString("status").equals("success")) {
                Crashlytics.log(Log.ERROR, TAG, "Status message failed wile requesting user data information");
                return null;
            }

            if (!jsonObject.has("datausage")) {
                Crashlytics.log(Log.ERROR, TAG, "No data receiving for user data information request");
                return null;
            }
            JSONObject jsonData = jsonObject.getJSONObject("datausage");

            // Absent counters stay -1 and an absent plan stays DataPlan.Free. The plan arrives as
            // a number that DataPlan.parse maps onto its enum.
            int dataUsed = -1;
            if (jsonData.has("dataUsed")) {
                dataUsed = jsonData.getInt("dataUsed");
            }
            int dataBalance = -1;
            if (jsonData.has("dataBalance")) {
                dataBalance = jsonData.getInt("dataBalance");
            }
            DataPlan dataPlan = DataPlan.Free;
            if (jsonData.has("dataPlan")) {
                dataPlan = DataPlan.parse(jsonData.getInt("dataPlan"));
            }

            return new UserDataUsage(dataUsed, dataBalance, dataPlan);
        } catch (JSONException e) {
            e.printStackTrace();
            Crashlytics.log(Log.ERROR, TAG, "Unable to get user information update" + e.fillInStackTrace());
            return null;
        }
    }


    public NewsFeed getNewsFeed() {
        // A null connection from apiGET passes straight into readJSONData, which returns null for
        // it.
        JSONObject jsonObject = readJSONData(apiGET(NEWSLIST_ANDROID_GET, apiToken));
        if (jsonObject == null) {
            Crashlytics.log(Log.DEBUG, TAG, "getNewsFeed: Json Object response from server is null");
            return null;
        }
        // The response content is not parsed into the feed
        return new NewsFeed();
    }

    /**
     * Fetches the latest news and keeps the content as HTML.
     *
     * @return HtmlResponse with the news, null on error
     */
    public HtmlResponse getNewsAsHtml() {
        Crashlytics.log(Log.DEBUG, TAG, "getNewsAsHtml: Polling Lastest news from API server");
        return getResponseAsHtml(NEWSLIST_ANDROID_GET);
    }


    /**
     * Fetches the promotional welcome content and keeps it as HTML.
     *
     * @return HtmlResponse with the promo content, null on error
     */
    public HtmlResponse getPromoContentAsHtml() {
        Crashlytics.log(Log.DEBUG, TAG, "getPromoContentAsHtml: Polling PromoContent from API server");
        return getResponseAsHtml(ANDROID_WELCOME);
    }

    public UserData getUserData() {
        // Like getDataUsageInformation, this takes the token from the stored settings. The reply
        // follows the login format, so parseUserData does the mapping.
        HttpURLConnection httpURLConnection = apiGET(USER_DATA_GET, ApplicationManager.getInstance().getDefaultSettings().getUserData().getApiToken());
        JSONObject jsonObject = readJSONData(httpURLConnection);
        if (jsonObject == null) {
            Crashlytics.log(Log.ERROR, TAG, "userInformation: jsonObject returned from API call is null");
            return null;
        }
        try {
            return parseUserData(jsonObject);
        }
        catch (JSONException e) {
            e.printStackTrace();
            Crashlytics.log(Log.ERROR, TAG, "Unable to get user information update" + e.fillInStackTrace());
            return null;
        }
    }

    /**
     * Returns the return value as an HTML fragment.  Used for showing News Items
     *
     * @param endPoint endpoint to fetch
     * @return HtmlResponse response as an HTML entity and some accompanying status details.
     * Null on error.
     */
    private HtmlResponse getResponseAsHtml(String endPoint) {
        // Shared by the news and promo calls. A non-success status gives an HtmlResponse flagged
        // true with the server message or an empty one. A success status requires a "results"
        // object, and any other missing piece gives null.
        JSONObject jsonObject = readJSONData(apiGET(endPoint, apiToken));
        if (jsonObject == null) {
            Crashlytics.log(Log.DEBUG, TAG, "getNewsFeed: Json Object response from server is null");
            return null;
        }

        try{

            if(!jsonObject.has("status")){
                Crashlytics.log(Log.ERROR, TAG,  "getResponseAsHtml: Json object does not contain status message");
                return null;
            }

            // The check is exact and case-sensitive; "Success" takes this error branch.
            if(!jsonObject.getString("status").equals("success")){
                Crashlytics.log(Log.DEBUG, TAG,  "getResponseAsHtml: Json object does not contain success status");
                if(!jsonObject.has("message")){
                    Crashlytics.log(Log.DEBUG, TAG,  "getResponseAsHtml: JSon object with not success does not contain message object");
                    return new HtmlResponse(true, "");
                }
                return new HtmlResponse(true, jsonObject.getString("message"));
            }

            if(!jsonObject.has("results")){
                Crashlytics.log(Log.ERROR, TAG,  "getResponseAsHtml: Json response passing success status does not have results");
                return null;
            }

            JSONObject results = jsonObject.getJSONObject("results");

            String platform = "";
            if(results.has("platform")){
                platform = results.getString("platform");
            }

            String htmlContent = "";
            if(results.has("htmlEntity")){
                htmlContent = results.getString("htmlEntity");
            }

            String message = "";
            if(results.has("message")){
                message = results.getString("message");
                // Only the message is Base64-decoded. htmlEntity and platform are passed on
                // exactly as received.
                message = Base64Utils.toUTF8(message);
            }
            return new HtmlResponse(htmlContent, platform, message);

        } catch (JSONException e) {
            e.printStackTrace();
            Crashlytics.log(Log.ERROR, TAG, "getResponseAsHtml: Unable to get JSon data from JSon response object" + e.toString());
        }
        return null;
    }


    public static void connectToServer(String apiToken, String serverId) {
        // The id and token go into the body as given, without encodeFormValue, so they must
        // already be form-safe. For example, id "12" with token "abc" gives
        // "serverId=12&USERAPITOKEN=abc".
        String postData = HEADER_SERVERID + "=" + serverId + "&" + PROPERTY_APITOKEN + "=" + apiToken;
        // Encoding the request body using UTF-8
        byte[] postDataBytes = postData.getBytes(StandardCharsets.UTF_8);

        // READ_WRITE is needed even though the reply body is ignored, because the status code is
        // still read after the body is written.
        HttpURLConnection httpURLConnection = apiPOST(CONNECT_POST, TransferAction.READ_WRITE, postDataBytes.length);
        if (httpURLConnection == null) {
            Crashlytics.log(Log.ERROR, TAG, "connectToServer: httpURLConnection is null");
            return;
        }

        try {
            // Reading the reply's status sends the request; the reply itself is unused.
            postData(httpURLConnection, postDataBytes);
            Crashlytics.log(Log.DEBUG, TAG, "connectToServer: HTTP " + httpURLConnection.getResponseCode());
            httpURLConnection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
            Crashlytics.log(Log.ERROR, TAG, "connectToServer: an IOException occurred while sending data to the server" + e);
        }
    }

    public List<SubscriptionPackage> getSubscriptions() {
        // Returns the valid plans offered by the server. A plan list that is present but empty
        // gives an empty list. A missing or non-success status, or a missing "plans" key, gives
        // null.
        JSONObject jsonObject = readJSONData(apiGET(PREMIUM_SUBSCRIPTIONS_GET, apiToken));
        if (jsonObject == null) {
            Crashlytics.log(Log.DEBUG, TAG, "object: Json Object response from server is null");
            return null;
        }
        List<SubscriptionPackage> packages = new ArrayList<>();
        try{

            if(!jsonObject.has("status")){
                Crashlytics.log(Log.ERROR, TAG,  "getResponseAsHtml: Json object does not contain status message");
                return null;
            }

            if(!jsonObject.getString("status").equals("success")){
                Crashlytics.log(Log.DEBUG, TAG,  "getResponseAsHtml: Json object does not contain success status");
                return null;
            }

            if (!jsonObject.has("plans")) {
                Crashlytics.log(Log.ERROR, TAG, "getResponseAsHtml: Json response passing success status does not have subscription plans");
                return null;
            }

            JSONArray subscriptionPackages = jsonObject.getJSONArray("plans");

            for (int i = 0; i < subscriptionPackages.length(); i++) {
                JSONObject packageData = subscriptionPackages.getJSONObject(i);

                String UID = "-1";
                if (packageData.has("planId")) {
                    UID = packageData.getString("planId");
                }

                String costString = "-1";
                if (packageData.has("cost")) {
                    costString = packageData.getString("cost");
                }
                // A plan without "cost" parses the default "-1" and so gets cost -1. A cost such
                // as "4.99" throws NumberFormatException, which the JSONException handler does not
                // catch.
                int cost = Integer.parseInt(costString);

                String currency = "";
                if (packageData.has("currency")) {
                    currency = packageData.getString("currency");
                }

                String description = "";
                if (packageData.has("description")) {
                    description = packageData.getString("description");
                }

                String promotionAvailableString = "0";
                if (packageData.has("promotion")) {
                    promotionAvailableString = packageData.getString("promotion");
                }
                boolean promotionAvailable = promotionAvailableString.equals("1");

                String paypalLink = "";
                if (packageData.has("paypalLink")) {
                    paypalLink = packageData.getString("paypalLink");
                }
                SubscriptionPackage subscriptionPackage = new SubscriptionPackage(UID, cost, currency, description, promotionAvailable, paypalLink);
                // Plans failing SubscriptionPackage.isValid are logged and dropped, so the list
                // can be shorter than the array.
                if (subscriptionPackage.isValid()) {
                    packages.add(subscriptionPackage);
                } else {
                    Crashlytics.log(Log.ERROR, TAG, "Error processing invalid subscription package [" + subscriptionPackage.getUID() + "]:\n" + subscriptionPackage.toString());
                }
            }

            return packages;

        } catch (JSONException e) {
            e.printStackTrace();
            Crashlytics.log(Log.ERROR, TAG, "getResponseAsHtml: Unable to get JSon data from JSon response object" + e.toString());
        }
        return null;
    }


    public void destroy() {
        // Instance calls made after this pass a null token to apiGET. getDataUsageInformation and
        // getUserData are unaffected, because they read the token from the stored settings.
        apiToken = null;
    }
}
