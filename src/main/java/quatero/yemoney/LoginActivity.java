/*
 * Sends the typed user name and password to the login endpoint and handles the JSON reply itself
 * as its own ResponseCallback. Only a reply with a non-empty success and an empty error saves the
 * token, client id and client name as preferences and swaps this screen for the home screen. Any
 * other reply toasts its error text. A reply that cannot be parsed toasts READ_ERROR, and that
 * includes the empty string a failed connection produces.
 */
package quatero.yemoney;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;

import org.json.JSONObject;

import quatero.yemoney.helpers.AppHelper;
import quatero.yemoney.helpers.ResponseCallback;

/** Signs in: a good reply saves the session and opens the home screen. */
public class LoginActivity extends AppCompatActivity implements ResponseCallback {

    static final String READ_ERROR = "\u062e\u0637\u0623 \u0627\u062b\u0646\u0627\u0621 \u0642\u0631\u0627\u0621\u0629 \u0627\u0644\u0628\u064a\u0627\u0646\u0627\u062a";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
    }

    /**
     * The view argument only fits the click-handler signature. Both fields are read when the click
     * happens, so the values are whatever is typed at that moment.
     */
    public void login(View v) {
        HashMap<String, String> params = new HashMap<>();
        params.put("user", ((EditText) findViewById(R.id.txtuser)).getText().toString());
        params.put("password", ((EditText) findViewById(R.id.txtpass)).getText().toString());
        AppHelper.send(this, params, "android/login", "login");
    }

    @Override
    public void onResponse(String response, String requestType, String... clientId) {
        String error;
        try {
            JSONObject json = new JSONObject(response);
            // error is read before the success test so the toast at the end can show it. If a key
            // is missing, getString throws and the message becomes READ_ERROR instead.
            error = json.getString("error");
            if (!json.getString("success").equals("") && error.equals("")) {
                AppHelper.savePref(this, "token", json.getString("token"));
                AppHelper.savePref(this, "client_id", json.getString("client_id"));
                AppHelper.savePref(this, "client_name", json.getString("client_name"));
                startActivity(new Intent(this, Main2Activity.class));
                // finish takes the login screen out of the back stack, so pressing back from home
                // does not return here.
                finish();
                return;
            }
        } catch (Exception e) {
            error = READ_ERROR;
        }
        Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
    }
}
