/*
 * Runs one form POST off the main thread. onPreExecute runs on the main thread, optionally toasts
 * the message, and adds client_id and token to the params when a token is saved. doInBackground
 * URL-encodes the params, writes them to server_url plus the path and reads the whole reply.
 * onPostExecute hands the body, the request type and the client id to callback. callback must be
 * set before execute, because onPostExecute calls it without a check.
 */
package quatero.yemoney.helpers;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import quatero.yemoney.R;

/** Posts a form to the server; the reply body, "" when the connection fails, goes to callback. */
public class ApiRequestTask extends AsyncTask<String, Void, String> {

    /**
     * Public and assigned after construction. AppHelper.send sets it to the activity that made the
     * request.
     */
    public ResponseCallback callback;
    private final Context context;
    private final HashMap<String, String> params;
    private final String clientId, message, requestType;

    public ApiRequestTask(Context context, HashMap<String, String> params, String clientId, String message, String requestType) {
        this.context = context;
        this.params = params;
        this.clientId = clientId;
        this.message = message;
        this.requestType = requestType;
    }

    @Override
    protected void onPreExecute() {
        if (message != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
        if (AppHelper.isLoggedIn(context)) {
            // Writes into the caller's map, so once logged in every request carries the session
            // keys, replacing any entries with the same names.
            params.put("client_id", AppHelper.getPref(context, "client_id"));
            params.put("token", AppHelper.getPref(context, "token"));
        }
    }

    @Override
    protected String doInBackground(String... request) {
        try {
            StringBuilder form = new StringBuilder();
            // Each pair ends with '&', so {user=ali} encodes as "user=ali&". HashMap iteration
            // leaves the order of the pairs unspecified.
            for (Map.Entry<String, String> param : params.entrySet()) {
                form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8")).append('&');
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(context.getString(R.string.server_url) + request[0]).openConnection();
            // request holds the path, then the method, in the order AppHelper.buildRequest packs
            // them.
            connection.setRequestMethod(request[1]);
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes("UTF-8"));
            }
            // With \A as the delimiter, next() returns the whole stream as one token. An empty
            // body has no token, hence the hasNext check.
            Scanner reply = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
            return reply.hasNext() ? reply.next() : "";
        } catch (Exception e) {
            // Every failure collapses to "": a refused connection, or an error status that makes
            // getInputStream throw. Callers then hit a parse failure on that string.
            return "";
        }
    }

    @Override
    protected void onPostExecute(String response) {
        callback.onResponse(response, requestType, clientId);
    }
}
