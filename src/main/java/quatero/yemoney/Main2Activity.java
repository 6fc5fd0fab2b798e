/*
 * Drives the app's home screen: onCreate checks permissions and login state, then binds the views,
 * styles the icon labels, and fires two POST requests, a report summary and an ad list. Both
 * requests run through ApiRequestTask with this activity as callback, so every reply returns to
 * onResponse, which dispatches on the request-type tag given when the task was built
 * ("getreportcuts", "getads", also "getrad" and "logout"). The TextView fields are shared state:
 * bindViews must fill them before initIcons or onResponse touch them. Tiles in the layout call
 * gotowindow, which maps each view's tag to the screen it opens.
 */
package quatero.yemoney;

import quatero.yemoney.helpers.AppHelper;
import quatero.yemoney.helpers.ApiRequestTask;
import quatero.yemoney.helpers.ResponseCallback;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Main2Activity extends AppCompatActivity implements ResponseCallback {

    /**
     * Gives the menu icons and the report and logout labels the icon font and a glyph looked up by
     * name through AppHelper.getIcon. It reads the view fields and iconFont, so it only works
     * after bindViews has assigned them. Text size 40 uses the scaled-pixel unit that setTextSize
     * applies to a bare number; the padding values are raw pixels.
     */
    private void initIcons() {

        managerIcon.setTypeface(iconFont);
        bulkPaidIcon.setTypeface(iconFont);
        simIcon.setTypeface(iconFont);
        transferIcon.setTypeface(iconFont);
        anotherServiceIcon.setTypeface(iconFont);
        phoneIcon.setTypeface(iconFont);

        phoneIcon.setText(AppHelper.getIcon(Main2Activity.this, "fa_mobile"));
        anotherServiceIcon.setText(AppHelper.getIcon(Main2Activity.this, "fa_th_large"));
        transferIcon.setText(AppHelper.getIcon(Main2Activity.this, "fa_tty"));
        simIcon.setText(AppHelper.getIcon(Main2Activity.this, "fa_suitcase"));
        bulkPaidIcon.setText(AppHelper.getIcon(Main2Activity.this, "fa_phone_square"));
        managerIcon.setText(AppHelper.getIcon(Main2Activity.this, "fa_columns"));

        managerIcon.setTextSize(40);
        bulkPaidIcon.setTextSize(40);
        simIcon.setTextSize(40);
        transferIcon.setTextSize(40);
        anotherServiceIcon.setTextSize(40);
        phoneIcon.setTextSize(40);

        managerIcon.setPadding(0, 15, 0, 15);
        bulkPaidIcon.setPadding(0, 15, 0, 15);
        simIcon.setPadding(0, 15, 0, 15);
        transferIcon.setPadding(0, 15, 0, 15);
        anotherServiceIcon.setPadding(0, 15, 0, 15);
        phoneIcon.setPadding(0, 15, 0, 15);

        rasidIcon.setTypeface(iconFont);
        rasidIcon.setPadding(0, 15, 0, 15);
        rasidIcon.setText(AppHelper.getIcon(Main2Activity.this, "fa_signal"));

        reportText.setTypeface(iconFont);
        reportText.setPadding(0, 15, 0, 15);
        // The report and logout labels put a glyph and a fixed caption in one string, so they need
        // the icon font as well.
        reportText.setText(AppHelper.getIcon(Main2Activity.this, "fa_file_text_o") + " \u062a\u0642\u0631\u064a\u0631 ");

        logoutText.setTypeface(iconFont);
        logoutText.setText(AppHelper.getIcon(Main2Activity.this, "fa_sign_out") + " \u062e\u0631\u0648\u062c ");


    }

    /**
     * Static so it can be called with any Context, but the context is cast to Activity to get its
     * layout inflater, so a non-activity context throws ClassCastException.
     */
    public static void showPopup(final Context context, String txtmsg, final String adId) {
        Activity act = (Activity) context;

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        View popup = act.getLayoutInflater().inflate(R.layout.custom_popup_note, null);

        TextView txtnotemsg = popup.findViewById(R.id.txtnotepopup);
        txtnotemsg.setText(txtmsg);

        // Cancelable means back or an outside tap also closes the dialog, but only the close
        // button below records the ad as seen.
        builder.setCancelable(true);
        builder.setView(popup);
        builder.create();

        // show() returns the dialog instance that the close button's listener dismisses.
        final android.app.AlertDialog dialog = builder.show();

        Button btnclose = popup.findViewById(R.id.btnclose);

        btnclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dialog.dismiss();
                // remember that this ad was already shown
                AppHelper.savePref(context, "adid" + adId, "seen");
            }
        });

    }

    /**
     * Views looked up once in bindViews and written later by initIcons and onResponse; they stay
     * null until bindViews runs.
     */
    private TextView
            managerIcon,
            bulkPaidIcon,
            simIcon,
            transferIcon,
            anotherServiceIcon,
            phoneIcon,
            balance,
            sum,
            transfers,
            priceAllOps,
            priceSim,
            adsWidget,
            rasidIcon,
            reportText,
            sumToYou, logoutText;

    /**
     * Font loaded from assets in bindViews; initIcons reads it, so it must be set first.
     */
    private Typeface iconFont;

    /**
     * Must run after setContentView, because findViewById searches the inflated activity_main2
     * layout.
     */
    private void bindViews() {
        sumToYou = findViewById(R.id.sumtoyou);
        logoutText = findViewById(R.id.txtlogout);
        reportText = findViewById(R.id.txtreport);
        adsWidget = findViewById(R.id.adswidget);
        rasidIcon = findViewById(R.id.iconrasid);
        priceAllOps = findViewById(R.id.priceallops);
        priceSim = findViewById(R.id.pricesim);
        transfers = findViewById(R.id.transfers);
        sum = findViewById(R.id.sum);
        balance = findViewById(R.id.balance);
        phoneIcon = findViewById(R.id.iconphone);
        anotherServiceIcon = findViewById(R.id.anothersrvc);
        transferIcon = findViewById(R.id.icontransfer);
        simIcon = findViewById(R.id.iconsim);
        bulkPaidIcon = findViewById(R.id.iconbulkpaid);
        managerIcon = findViewById(R.id.iconmngr);

        // The font has to be loaded before initIcons, which applies it to every icon view.
        iconFont = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");

        initIcons();

        reportText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intReportWindow = new Intent();
                intReportWindow.setClass(Main2Activity.this, ReportActivity.class);
                startActivity(intReportWindow);
            }
        });

        logoutText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout goes through AppHelper; if it returns a "logout" reply to this callback,
                // onResponse clears the preferences and opens the login screen.
                AppHelper.logout(Main2Activity.this);
            }
        });
    }

    /**
     * Collects every listed permission not yet granted and requests them all at once with request
     * code 1. Returns true only if all seven are already granted; otherwise it starts the request
     * and returns false, and onCreate then shows an alert and closes the screen.
     */
    private boolean checkPermissions() {
        int resultCAMERA = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);
        int resultWRITE = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int resultREAD = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        int resultINTERNET = ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET);
        int resultWIFI = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_WIFI_STATE);
        int resultNETWORK = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_NETWORK_STATE);
        int resultCONTACTS = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);

        List<String> listPermissionsNeeded = new ArrayList<>();
        if (resultCAMERA != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.CAMERA);
        }
        if (resultWRITE != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (resultINTERNET != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.INTERNET);
        }
        if (resultREAD != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (resultWIFI != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_WIFI_STATE);
        }
        if (resultNETWORK != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_NETWORK_STATE);
        }
        if (resultCONTACTS != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_CONTACTS);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            // The list is turned into the String array that requestPermissions expects.
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 1);
            return false;
        }
        return true;
    }

    /**
     * Posts to the "android/getAds" endpoint with isserver=1; the "getads" tag is how onResponse
     * recognises the reply.
     */
    public void loadAds(Context context) {
        HashMap<String, String> params = new HashMap<>();
        params.put("isserver", "1");
        String[] connectingData = AppHelper.buildRequest("android/getAds", "POST");

        // The task gets this activity both as constructor argument and as callback, so the reply
        // comes back to onResponse.
        ApiRequestTask myTask = new ApiRequestTask(this, params, null, null, "getads");
        myTask.callback = this;
        myTask.execute(connectingData);
    }


    /**
     * Parses the reply as JSON and acts only when "success" is non-empty and "error" is empty,
     * then branches on requestType. The logout branch runs whatever the success and error values
     * are. Any exception, such as invalid JSON, a missing key or a wrong type, replaces the error
     * with a fixed message. A non-empty error is then shown as a short toast.
     */
    @Override
    public void onResponse(String response, String requestType, String... clientId) {
        String error = "";
        try {
            final JSONObject jsnObj = new JSONObject(response);
            String success = jsnObj.getString("success");
            error = jsnObj.getString("error");
            if (!success.equals("") && error.equals("")) {
                // JSONObject.get throws on a missing key instead of returning null, so a reply
                // without "balance" goes to the catch block.
                if (requestType.equals("getreportcuts") && jsnObj.get("balance") != null) {
                    priceAllOps.setText(jsnObj.get("priceallops").toString() + " | \u062A\u062D\u0635\u064A\u0644\u0627\u062A ");
                    priceSim.setText(jsnObj.get("pricesim").toString() + " | \u0634\u0631\u0627\u0626\u062D ");
                    transfers.setText(jsnObj.get("dailymustyou").toString() + " | \u062A\u062D\u0648\u064A\u0644\u0627\u062A ");
                    sum.setText(jsnObj.get("summust").toString() + " | \u0627\u0644\u0627\u062c\u0645\u0627\u0644\u064A ");
                    sumToYou.setText(jsnObj.get("sumtoyou").toString() + " | \u0627\u0644\u062A\u0623\u0645\u064A\u0646\u0627\u062A ");
                    balance.setText("\u0627\u0644\u0631\u0635\u064A\u062F \u0627\u0644\u062D\u0627\u0644\u064A \n" + jsnObj.get("balance").toString() + " \u0631\u064A\u0627\u0644 ");
                }
                // Joins every ad_text with "@ " for the ads widget: ads "A", "B", "C" give "A@ B@
                // C@ ". Only the last ad is a popup candidate.
                if (requestType.equals("getads")) {
                    JSONArray jsonArray = jsnObj.getJSONArray("data");
                    String ads = "";
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject json_result = jsonArray.getJSONObject(i);
                        String row_ad = json_result.getString("ad_text");
                        ads += row_ad + "@ ";
                        // only the last ad is shown as a popup, and only once
                        if (i == jsonArray.length() - 1) {
                            String adId = json_result.get("ad_id").toString();
                            // An empty stored value means this ad id was never marked seen, so the
                            // popup shows; otherwise the flow goes on at once through
                            // continueAfterAds. When the popup does show, continueAfterAds is not
                            // called here.
                            if (AppHelper.getPref(this, "adid" + adId).equals("")) {
                                showPopup(this, row_ad, adId);
                            } else {
                                AppHelper.continueAfterAds(this);
                            }
                        }
                    }
                    // With an empty ad list the loop never reaches its last-item check, so
                    // continueAfterAds is called here.
                    if (jsonArray.length() <= 0) {
                        AppHelper.continueAfterAds(this);
                    }
                    adsWidget.setText(ads);
                    // Selecting the view lets a marquee-style TextView scroll its text.
                    adsWidget.setSelected(true);
                }
                if (requestType.equals("getrad")) {
                    AppHelper.handleRadResponse(this, jsnObj);
                }
            }
            // The stored preferences named "name_shared" are cleared before the login screen
            // opens, and finish() takes this screen off the stack.
            if (requestType.equals("logout")) {
                Toast.makeText(Main2Activity.this, error + " ", Toast.LENGTH_LONG).show();
                AppHelper.sharedPreferences = getSharedPreferences("name_shared", MODE_PRIVATE);
                SharedPreferences.Editor preferencesEditor = AppHelper.sharedPreferences.edit();
                preferencesEditor.clear();
                preferencesEditor.apply();

                Intent intLoginWindow = new Intent();
                intLoginWindow.setClass(Main2Activity.this, LoginActivity.class);
                intLoginWindow.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intLoginWindow);
                finish();


            }
        } catch (Exception e) {
            error = "\u062e\u0637\u0623 \u0627\u062b\u0646\u0627\u0621 \u0642\u0631\u0627\u0621\u0629 \u0627\u0644\u0628\u064a\u0627\u0646\u0627\u062a";
        }
        // A failed logout reply can show its error twice: once in the long toast above and again
        // here.
        if (!error.equals("")) {
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends an empty parameter map to "android/getreportcuts"; the reply fills the price,
     * transfer, sum and balance views in onResponse.
     */
    public void getReport() {
        HashMap<String, String> params = new HashMap<>();
        String[] connectingData = AppHelper.buildRequest("android/getreportcuts", "POST");

        ApiRequestTask myTask = new ApiRequestTask(this, params, null, null, "getreportcuts");
        myTask.callback = this;
        myTask.execute(connectingData);

    }

    /**
     * Reads the clicked view's tag and opens the matching screen. A view with no tag throws
     * NullPointerException at toString, and an unknown tag returns without starting anything.
     * "adsl" and "transfer" both open AdslActivity. "mngr" and "sim" open OperationActivity with a
     * fixed operation id, a caption, a comma-separated field list and service types as extras.
     */
    public void gotowindow(View v) {
        String typePh = v.getTag().toString();
        Intent now = new Intent();

        if (typePh.equals("phone")) {
            now.setClass(Main2Activity.this, SadadActivity.class);
        } else if (typePh.equals("adsl")) {
            now.setClass(Main2Activity.this, AdslActivity.class);
        } else if (typePh.equals("transfer")) {
            now.setClass(Main2Activity.this, AdslActivity.class);
        } else if (typePh.equals("mngr")) {
            now.putExtra("op_id", "126");
            now.putExtra("op_name", "\u0627\u0644\u0634\u062d\u0646 \u0627\u0644\u0641\u0648\u0631\u064A");
            now.putExtra("op_fields", "tel");
            now.putExtra("servtype", "77,71,73,70");
            now.putExtra("opprice", "");
            now.putExtra("op_detail", "");
            now.setClass(Main2Activity.this, OperationActivity.class);
        } else if (typePh.equals("bulk")) {

            now.setClass(Main2Activity.this, PaidActivity.class);
        } else if (typePh.equals("sim")) {
            now.putExtra("op_id", "156");
            now.putExtra("op_name", "\u062A\u0633\u062F\u064A\u062F \u0627\u0644\u062C\u0645\u0644\u0629");
            now.putExtra("op_fields", "tel,anothersum");
            now.putExtra("servtype", "");
            now.putExtra("opprice", "");
            now.putExtra("op_detail", "");
            now.setClass(Main2Activity.this, OperationActivity.class);

        } else if (typePh.equals("another")) {
            now.setClass(Main2Activity.this, MainActivity.class);
        } else {
            return;
        }
        startActivity(now);

    }

    /**
     * Finishes the activity directly instead of using the default back handling.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Steps run in order: inflate the layout, require all permissions, honour a close request,
     * require login, then build the header and views and send both requests. Each early exit calls
     * finish() and returns so that nothing after it runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);

        if (!checkPermissions()) {
            AppHelper.showAlert(this, "\u064a\u062c\u0628 \u0627\u062a\u0627\u062d\u0629 \u0627\u0644\u0635\u0644\u0627\u062d\u064a\u0627\u062a \u0644\u0644\u062a\u0637\u0628\u064a\u0642!", "\u0645\u0646 \u0641\u0636\u0644\u0643 \u0642\u0645 \u0628\u0627\u062a\u0627\u062d\u0629 \u0627\u0644\u0635\u0644\u0627\u062d\u064a\u0627\u062a \u0627\u0644\u0645\u0637\u0644\u0648\u0628\u0629 \u0644\u0644\u062a\u0637\u0628\u064a\u0642\u060c \u0645\u0646 \u062b\u0645 \u0642\u0645 \u0628\u0627\u0639\u0627\u062f\u0629 \u0641\u062a\u062d \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0645\u062c\u062f\u062f\u0627\u064b \u0628\u0639\u062f \u0627\u062a\u0627\u062d\u0629 \u0627\u0644\u0635\u0644\u0627\u062d\u064a\u0627\u062a!");
            finish();
            return;
        }
        try {
            Bundle extras = this.getIntent().getExtras();
            // An "isclose" extra equal to "okis" lets another screen close this one through an
            // intent. A non-String value throws ClassCastException, which the catch below only
            // logs.
            if (extras != null && extras.containsKey("isclose") && ((String) extras.get("isclose")).equals("okis")) {
                finish();
                return;
            }
            // Without a login the user is sent to LoginActivity; FLAG_ACTIVITY_REORDER_TO_FRONT
            // brings an existing instance forward instead of stacking a new one.
            if (!AppHelper.isLoggedIn(this)) {
                Intent intLoginWindow = new Intent();
                intLoginWindow.setClass(Main2Activity.this, LoginActivity.class);
                intLoginWindow.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intLoginWindow);
                finish();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The header text is the client name and id joined by " | ", read from AppHelper's stored
        // client data.
        String client_id = AppHelper.getClientData(this).get("client_id");
        String client_name = AppHelper.getClientData(this).get("client_name");
        AppHelper.setupHeader(this, client_name + " | " + client_id, "newhome");
        // bindViews comes before the two requests because their replies write to the views it
        // assigns.
        bindViews();
        getReport();
        loadAds(this);

        // An empty stored value marks the first visit, so the welcome alert shows once and the
        // saved "yes" keeps it from showing again.
        if (AppHelper.getPref(this, "isfirstnewhome").equals("")) {
            AppHelper.showAlert(this, "\u0645\u0631\u062D\u0628\u0627\u064B \u0628\u0643 \u0641\u064A \u0627\u0644\u0646\u0627\u0641\u0630\u0629 \u0627\u0644\u062C\u062F\u064A\u062F\u0629!", "\u0644\u0644\u0627\u0646\u062A\u0642\u0627\u0644 \u0644\u0644\u0646\u0627\u0641\u0630\u0629 \u0627\u0644\u0633\u0627\u0628\u0642\u0629 \u0627\u0646\u0642\u0631 \u0627\u064A\u0642\u0648\u0646\u0629 \u0627\u0644\u0646\u0633\u062E\u0629 \u0627\u0644\u0643\u0627\u0645\u0644\u0629 \u0641\u064A \u0647\u0630\u0647 \u0627\u0644\u0646\u0627\u0641\u0630\u0629!");
            AppHelper.savePref(this, "isfirstnewhome", "yes");
        }
    }

    /**
     * Sends both requests again; the ad popup can only come back if its id was never marked seen.
     */
    public void refreshMyData(View v) {
        getReport();
        loadAds(this);
    }

}
