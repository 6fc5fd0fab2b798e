/*
 * Static helpers shared by the screens. They store string preferences in one private file with ""
 * as the default, and treat a saved token as being logged in. send wraps an ApiRequestTask, so
 * every request is a POST whose reply goes back to the calling activity. logout and
 * continueAfterAds are send calls with an empty parameter map. handleRadResponse shows a dialog
 * when a reply carries a non-empty rad.
 */
package quatero.yemoney.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

import org.json.JSONObject;

/** Preferences, the session among them, live in the "name_shared" file. */
public class AppHelper {

    /**
     * Reassigned by every getPref and savePref call, so it only holds the most recently fetched
     * handle.
     */
    public static SharedPreferences sharedPreferences;

    public static String getPref(Context context, String key) {
        sharedPreferences = context.getSharedPreferences("name_shared", Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, "");
    }

    public static void savePref(Context context, String key, String value) {
        sharedPreferences = context.getSharedPreferences("name_shared", Context.MODE_PRIVATE);
        // apply writes to disk in the background but updates the in-memory values at once, so a
        // getPref right after this sees the new value.
        sharedPreferences.edit().putString(key, value).apply();
    }

    public static boolean isLoggedIn(Context context) {
        // getPref defaults to "", so a missing token and an empty token both count as logged out.
        return !getPref(context, "token").equals("");
    }

    public static HashMap<String, String> getClientData(Context context) {
        HashMap<String, String> data = new HashMap<>();
        data.put("client_id", getPref(context, "client_id"));
        data.put("client_name", getPref(context, "client_name"));
        return data;
    }

    public static String[] buildRequest(String path, String method) {
        return new String[]{path, method};
    }

    public static String getIcon(Context context, String name) {
        // Resolves a string resource by its name. An unknown name yields id 0, and getString then
        // throws.
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }

    public static void showAlert(Context context, String title, String message) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton("\u0645\u0648\u0627\u0641\u0642", null).show();
    }

    public static void setupHeader(Activity activity, String title, String screen) {
        activity.setTitle(title);
    }

    /** Posts params to path; the reply comes back to the activity, a ResponseCallback. */
    public static void send(Activity activity, HashMap<String, String> params, String path, String requestType) {
        // clientId and message are null here, so nothing is toasted before sending. The callback
        // receives a client id array holding one null.
        ApiRequestTask task = new ApiRequestTask(activity, params, null, null, requestType);
        // The activity must implement ResponseCallback, or this cast throws before any request
        // starts.
        task.callback = (ResponseCallback) activity;
        task.execute(buildRequest(path, "POST"));
    }

    public static void logout(Activity activity) {
        send(activity, new HashMap<String, String>(), "android/logout", "logout");
    }

    public static void continueAfterAds(Activity activity) {
        send(activity, new HashMap<String, String>(), "android/getrad", "getrad");
    }

    public static void handleRadResponse(Activity activity, JSONObject json) {
        String rad = json.optString("rad");
        if (!rad.equals("")) {
            // Example: a reply with "rad":"R" shows a dialog with message R, while a missing or
            // empty rad shows nothing.
            showAlert(activity, "\u0631\u062f \u0627\u0644\u0625\u062f\u0627\u0631\u0629", rad);
        }
    }
}
