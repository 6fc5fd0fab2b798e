/*
 * Builds an operation form from intent extras. op_name becomes the title, and each comma-separated
 * name in op_fields becomes an EditText whose hint is that name. On send, every field's hint and
 * text become parameters alongside op_id. The tel value must start with one of the comma-separated
 * servtype prefixes before the form is posted to the operation endpoint. The reply toasts its
 * error text if it has one, otherwise its success text, and READ_ERROR when it cannot be parsed.
 */
package quatero.yemoney;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;

import org.json.JSONObject;

import quatero.yemoney.helpers.AppHelper;
import quatero.yemoney.helpers.ResponseCallback;

/** The operation form that Main2Activity.gotowindow's extras describe. */
public class OperationActivity extends AppCompatActivity implements ResponseCallback {

    /**
     * Holds only the generated EditTexts, in op_fields order. send casts every child to EditText,
     * so any other view added here would throw there.
     */
    private LinearLayout fields;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operation);
        AppHelper.setupHeader(this, getIntent().getStringExtra("op_name"), "operation");
        fields = findViewById(R.id.fields);
        for (String name : getIntent().getStringExtra("op_fields").split(",")) {
            EditText field = new EditText(this);
            field.setHint(name);
            fields.addView(field);
        }
    }

    public void send(View v) {
        HashMap<String, String> params = new HashMap<>();
        params.put("op_id", getIntent().getStringExtra("op_id"));
        for (int i = 0; i < fields.getChildCount(); i++) {
            EditText field = (EditText) fields.getChildAt(i);
            // The hint doubles as the parameter name, so a field named op_id would overwrite the
            // value put just above.
            params.put(field.getHint().toString(), field.getText().toString());
        }
        // An empty servtype splits to {""}, which every number begins with.
        boolean known = false;
        for (String prefix : getIntent().getStringExtra("servtype").split(",")) {
            // Requires op_fields to include a field named tel, because get returns null without
            // it. For example, with servtype "77,73" the number 771234567 is accepted and
            // 781234567 is refused.
            known |= params.get("tel").startsWith(prefix);
        }
        if (!known) {
            Toast.makeText(this, "\u0631\u0642\u0645 \u063a\u064a\u0631 \u0635\u062d\u064a\u062d", Toast.LENGTH_SHORT).show();
            return;
        }
        // Reached only when some prefix matched. The session keys are added later by
        // ApiRequestTask.onPreExecute.
        AppHelper.send(this, params, "android/operation", "operation");
    }

    @Override
    public void onResponse(String response, String requestType, String... clientId) {
        String text;
        try {
            JSONObject json = new JSONObject(response);
            text = json.getString("error");
            if (text.equals("")) {
                text = json.getString("success");
            }
        } catch (Exception e) {
            text = LoginActivity.READ_ERROR;
        }
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
}
