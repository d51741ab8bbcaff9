/*
 * Sends one JSON HTTP request to the configured server and hands the parsed reply and status code
 * to a listener. send stores the request in instance fields, then either runs connect on an
 * AsyncTask and processResponse in onPostExecute, or runs both inline when built with async false.
 * connect opens and configures the connection, writes any body, fills statusCode and responseJSON,
 * and then reads an Authorization header that can refresh or open the shared session.
 * processResponse logs the result, invalidates the session token on status 498 and notifies the
 * listener. Since all request state lives in fields, call send again only after the listener has
 * fired.
 */
package com.minelix.bitacora.request;

import android.os.AsyncTask;

import com.minelix.bitacora.organization.HeaderSyncer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.minelix.bitacora.Bitacora.d;
import static com.minelix.bitacora.Bitacora.session;
import static com.minelix.bitacora.sync.SyncUtils.isSessionGood;

public class RequestSender {
    public static final boolean LOG                 = true;
    /**
     * requestName is appended directly to this base, so the base must end with a slash.
     */
    public static final String SERVER_URL           = System.getProperty("bitacora.server_url", "https://app.fieldlog.example/api/");
    /**
     * processResponse drops the session token when a reply carries this status.
     */
    public static final int INVALID_TOKEN_STATUS_CODE = 498;

    public static final int TIMEOUT_MILLIS = 20 * 1000;

    private String httpMethod;
    private String requestName;
    private JSONObject messageJSON;
    private List<String> urlParameters;
    private JSONObject responseJSON;
    /**
     * Stays -1 when connect fails before a status is read, so listeners then get -1 with a null
     * responseJSON.
     */
    private int statusCode = -1;
    private Listener listener;
    /**
     * True runs the request on an AsyncTask; false blocks the calling thread until the listener
     * has run.
     */
    private boolean async;

    public RequestSender(boolean async) {
        this.async = async;
    }

    public RequestSender() {
        this(true);
    }

    public interface Listener {
        void requestSenderFinished(JSONObject responseJSON, int statusCode);
    }

    public void post(String requestName, JSONObject messageJSON, Listener listener) {
        send("POST", requestName, messageJSON, null, listener);
    }

    /**
     * urlParameters is a flat key, value, key, value list; see urlParametersToString.
     */
    public void get(String requestName, List<String> urlParameters, Listener listener) {
        send("GET", requestName, null, urlParameters, listener);
    }

    public void send(
            String httpMethod,
            String requestName,
            JSONObject messageJSON,
            List<String> urlParameters,
            Listener listener) {
        this.httpMethod = httpMethod;
        this.requestName = requestName;
        this.messageJSON = messageJSON;
        this.urlParameters = urlParameters;
        this.listener = listener;
        // A reused instance must not hand on the previous request's reply or status.
        this.responseJSON = null;
        this.statusCode = -1;
        if (async) {
            new RequestSenderTask().execute();
        } else {
            connect();
            processResponse();
        }
    }

    /**
     * Every exception is caught and printed here, so a failure reaches the listener only as a -1
     * status or a null responseJSON.
     */
    private void connect() {
        HttpURLConnection connection = null;
        try {
            String endPointUrl = SERVER_URL + requestName + urlParametersToString(urlParameters);
            // Indented JSON is built for the log line only; the body that is sent uses the compact
            // form.
            String msg = messageJSON != null ? messageJSON.toString(1) : null;
            d("Requesting " + httpMethod + " " + endPointUrl + " with message:\n" + msg);
            //Connect
            connection = newConnection(new URL(endPointUrl));
            // getResponse must run first because checkAuthorizationHeader reads session_id and
            // user from responseJSON when it opens a session.
            getResponse(connection);
            checkAuthorizationHeader(connection);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * In async mode this runs in onPostExecute on the main thread, so listeners are called there.
     */
    private void processResponse() {
        // Just to pretty-print
        String response = String.valueOf(responseJSON);
        if (responseJSON != null) {
            try {
                response = responseJSON.toString(1);
            } catch (Exception ex) {
            }
        }

        d(httpMethod + " " + SERVER_URL + requestName + " responded " + statusCode + ":\n" + response);

        if (statusCode == INVALID_TOKEN_STATUS_CODE) {
            session.invalidateToken();
        }
        if (listener != null) {
            listener.requestSenderFinished(responseJSON, statusCode);
        }
        // Cleared so the listener is called at most once per send and is not held afterwards.
        listener = null;
    }

    /**
     * Pairs become a query string, for example ["page","2","q","x"] gives "?page=2&q=x"; an
     * odd-length or empty list yields "", dropping all parameters.
     */
    private String urlParametersToString(List<String> urlParameters) {
        String urlParametersString = "";
        if (urlParameters != null) {
            int l = urlParameters.size();
            if (l % 2 == 0 && l > 0) {
                for (int i = 0; i < l; i += 2) {
                    urlParametersString += (i == 0 ? "?" : "&") + urlParameters.get(i) + "=" + urlParameters.get(i + 1);
                }
            }
        }
        return urlParametersString;
    }

    private HttpURLConnection newConnection(URL url) throws IOException {
        HttpURLConnection connection;
        connection = (HttpURLConnection) url.openConnection();
        // Redirects are not followed, so a 3xx reply reaches getResponse as a non-2xx status and
        // is read from the error stream.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(httpMethod);
        connection.setRequestProperty("charset", "utf-8");
        connection.setUseCaches(false);
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);

        if (isSessionGood()) {
            connection.setRequestProperty("Authorization", "Token token=" + session.getToken());
        }
        // The body is written while building the connection, before getResponseCode sends the
        // request.
        addMessageToContent(connection, messageJSON);
        return connection;
    }

    private void addMessageToContent(HttpURLConnection connection, JSONObject messageJSON) throws IOException {
        if (messageJSON != null) {
            // Content-Length is taken from the UTF-8 bytes, not the character count, so non-ASCII
            // text is sized correctly.
            byte[] bytes = messageJSON.toString().getBytes("UTF-8");
            int len = bytes.length;
            // Causes HTTP method POST
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Content-Length", Integer.toString(len));
            DataOutputStream writer = new DataOutputStream(connection.getOutputStream());
            writer.write(bytes);
        }
    }

    private void getResponse(HttpURLConnection connection) throws JSONException, IOException {
        this.statusCode = connection.getResponseCode();
        String json = null;
        try {
            InputStream responseStream;
            // Integer division picks the stream: 204 / 100 is 2 and reads the input stream, 404 /
            // 100 is 4 and reads the error stream.
            if (statusCode / 100 == 2) {
                // Success
                responseStream = connection.getInputStream();
            } else {
                // Try to send the status to the listener, nevertheless
                responseStream = connection.getErrorStream();
            }
            BufferedInputStream inputStream = new BufferedInputStream(responseStream);
            json = readStream(inputStream);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // A JSON object is tried first; if that fails and the text is an array, it is wrapped, so
        // "[1,2]" becomes {"response":[1,2]}.
        try {
            responseJSON = new JSONObject(json);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        // responseJSON can only be non-null here if the object parse succeeded, because send reset
        // it to null.
        if (responseJSON == null) {
            try {
                JSONArray responseArray = new JSONArray(json);
                responseJSON = new JSONObject();
                responseJSON.put("response", responseArray);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Line breaks are normalised to '\n' and the reader is closed after the last line.
     */
    private String readStream(InputStream is) throws IOException {
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        String line;
        StringBuilder result = new StringBuilder();
        while ((line = rd.readLine()) != null) {
            result.append(line);
            result.append('\n');
        }
        rd.close();
        return result.toString();
    }

    /**
     * A header of the form "Token token=<value>" carries a token; with a good session it replaces
     * the stored token, otherwise a session is opened from session_id and user.id in the reply
     * body and HeaderSyncer then processes that body.
     */
    private void checkAuthorizationHeader(HttpURLConnection connection) throws JSONException {
        String token = connection.getHeaderField("Authorization");
        if (token != null && token.startsWith("Token token=")) {
            token = token.replaceAll("Token token=", "");
            if (isSessionGood()) {
                session.setToken(token);
            } else {
                try {
                    long sessionId = responseJSON.getLong("session_id");
                    long userId = responseJSON.getJSONObject("user").getLong("id");
                    session.open(sessionId, userId, token);
                    new HeaderSyncer().processResponse(responseJSON);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * doInBackground runs connect off the main thread, and onPostExecute runs processResponse back
     * on the main thread.
     */
    public class RequestSenderTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... values) {
            connect();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            processResponse();
        }
    }
}
