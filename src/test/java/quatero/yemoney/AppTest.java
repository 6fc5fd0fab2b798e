/*
 * Drives the screens under Robolectric against a local HttpServer on port 8088. The server records
 * each request as its path plus the decoded form body, and answers with the body the test stored
 * for that path, or an empty body. Helpers seed a session, build the home screen, consume the next
 * started activity and find a recorded request by path. StartApp.await pumps the main looper while
 * asynchronous replies arrive. Each test covers one job: startup gating, home reports and ads,
 * tiles, logout, error replies, login, and the operation forms.
 */
package quatero.yemoney;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import quatero.yemoney.helpers.AppHelper;

/** The app's jobs, against a server on the server_url port that answers with the replies each test sets by path. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * A JSON object with success set and error empty, deliberately left unclosed. Each test
     * appends its own fields and the closing brace.
     */
    static final String OK = "{\"success\":\"1\",\"error\":\"\"";
    /**
     * Concurrent collections, because the server's handler thread writes while the test thread
     * reads.
     */
    final Map<String, String> replies = new ConcurrentHashMap<>();
    final List<String> requests = new CopyOnWriteArrayList<>();
    Application app;
    HttpServer server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StartApp.grant(app);
        server = HttpServer.create(new InetSocketAddress("localhost", 8088), 0);
        server.createContext("/", exchange -> {
            // Dropping the leading slash makes keys match the paths passed to AppHelper.send, such
            // as android/login.
            String path = exchange.getRequestURI().getPath().substring(1);
            // Decoding the whole body lets assertions look for plain text such as token=t or
            // user=ali.
            requests.add(path + " " + URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"), "UTF-8"));
            // A path with no reply set gets an empty body, which the app fails to parse and
            // reports as READ_ERROR.
            byte[] body = replies.getOrDefault(path, "").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Stopping with no delay frees port 8088 for the next test's server.
        server.stop(0);
    }

    void login() {
        // Seeds the session straight into preferences, so isLoggedIn sees token t without using
        // the login screen.
        AppHelper.savePref(app, "token", "t");
        AppHelper.savePref(app, "client_id", "7");
        AppHelper.savePref(app, "client_name", "Ali");
    }

    Main2Activity home(Intent intent) {
        // setup creates, starts and resumes the activity, so requests fired during creation are
        // already on their way.
        return Robolectric.buildActivity(Main2Activity.class, intent).setup().get();
    }

    String next() {
        // getNextStartedActivity removes the intent it returns, so successive calls walk through
        // the start order.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    String sent(String path) {
        // Matching the path plus a space keeps a path from matching a longer one that starts with
        // it. Returns null when no such request was recorded.
        return requests.stream().filter(request -> request.startsWith(path + " ")).findFirst().orElse(null);
    }

    @Test
    public void startNeedsSessionPermissionsAndNoIsclose() {
        // Asserts that without a session the home screen finishes and the next screen started is
        // login.
        assertTrue(home(null).isFinishing());
        assertEquals(LoginActivity.class.getName(), next());
        login();
        // With a session, the isclose extra set to okis still makes home finish.
        assertTrue(home(new Intent().putExtra("isclose", "okis")).isFinishing());
        // Denying one permission makes home finish, show an alert and request exactly that
        // permission.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        Main2Activity home = home(null);
        assertTrue(home.isFinishing() && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(home).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void homeShowsReportAdsAndPopupThenRad() throws Exception {
        login();
        // Report values are 1, 2, 3, 6 and 4 with balance 50, so each number can be found in its
        // own view.
        replies.put("android/getreportcuts", OK + ",\"priceallops\":1,\"pricesim\":2,\"dailymustyou\":3,\"summust\":6,\"sumtoyou\":4,\"balance\":50}");
        replies.put("android/getAds", OK + ",\"data\":[{\"ad_id\":1,\"ad_text\":\"A\"},{\"ad_id\":2,\"ad_text\":\"B\"}]}");
        replies.put("android/getrad", OK + ",\"rad\":\"R\"}");
        Main2Activity home = home(null);
        assertEquals("Ali | 7", home.getTitle().toString());
        TextView ticker = home.findViewById(R.id.adswidget), balance = home.findViewById(R.id.balance);
        // Waits until both the ticker and balance have text, meaning the getAds and getreportcuts
        // replies have been handled.
        StartApp.await(() -> ticker.length() > 0 && balance.length() > 0);
        String totals = "";
        for (int id : new int[]{R.id.priceallops, R.id.pricesim, R.id.transfers, R.id.sum, R.id.sumtoyou, R.id.balance}) {
            totals += ((TextView) home.findViewById(id)).getText();
        }
        // The six texts are concatenated. The pattern expects 1 to 4 in field order, each followed
        // by " |", then 50 at the start of a new line.
        assertTrue(totals.matches("(?s)1 \\|.*2 \\|.*3 \\|.*6 \\|.*4 \\|.*\n50 .*"));
        // token=t shows onPreExecute added the session to the request. isserver=1 is a field the
        // test requires in the ads request.
        assertTrue(sent("android/getreportcuts").contains("token=t") && sent("android/getAds").contains("isserver=1"));
        // Each ad text is followed by "@ " in ticker order.
        assertEquals("A@ B@ ", ticker.getText().toString());
        // The ticker must be selected, which a marquee TextView needs in order to scroll.
        assertTrue(ticker.isSelected());

        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        // The popup shows the last ad, B, from the getAds data.
        assertEquals("B", ((TextView) popup.findViewById(R.id.txtnotepopup)).getText().toString());
        popup.findViewById(R.id.btnclose).performClick();
        // Closing the popup records ad 2 as seen under adid2, and asserts getrad has not been
        // requested yet.
        assertEquals("seen", AppHelper.getPref(app, "adid2"));
        assertNull(sent("android/getrad"));

        home(null);
        // A second home screen, with ad 2 already seen, must produce a third dialog, and the rad
        // text R is asserted as its message.
        StartApp.await(() -> ShadowDialog.getShownDialogs().size() == 3);
        assertEquals("R", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void tilesAndReportTextOpenTheirScreens() {
        login();
        Main2Activity home = home(null);
        int[] views = {R.id.iconphone, R.id.iconrasid, R.id.icontransfer, R.id.iconbulkpaid, R.id.anothersrvc, R.id.txtreport};
        // Parallel to views; iconrasid and icontransfer both open AdslActivity.
        Class<?>[] screens = {SadadActivity.class, AdslActivity.class, AdslActivity.class, PaidActivity.class, MainActivity.class, ReportActivity.class};
        for (int i = 0; i < views.length; i++) {
            home.findViewById(views[i]).performClick();
            assertEquals(screens[i].getName(), next());
        }
        View unknown = new View(home);
        unknown.setTag("x");
        // A view whose tag matches no tile must start nothing.
        home.gotowindow(unknown);
        assertNull(shadowOf(app).getNextStartedActivity());
        // The report label's text is compared by its ending, written as escaped characters.
        assertTrue(((TextView) home.findViewById(R.id.txtreport)).getText().toString().endsWith(" \u062a\u0642\u0631\u064a\u0631 "));
    }

    @Test
    public void logoutReplyClearsPrefsAndOpensLogin() throws Exception {
        login();
        replies.put("android/logout", OK + "}");
        Main2Activity home = home(null);
        TextView logout = home.findViewById(R.id.txtlogout);
        assertTrue(logout.getText().toString().endsWith(" \u062e\u0631\u0648\u062c "));
        logout.performClick();
        // The logout request and its reply are asynchronous, so the test waits for home to finish.
        StartApp.await(home::isFinishing);
        assertTrue(sent("android/logout").contains("client_id=7"));
        // isfirstnewhome must read as "" after the logout reply.
        assertEquals("", AppHelper.getPref(app, "isfirstnewhome"));
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Login must be started with FLAG_ACTIVITY_REORDER_TO_FRONT set.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }

    @Test
    public void errorReplyAndNoServerToast() throws Exception {
        login();
        replies.put("android/getreportcuts", "{\"success\":\"\",\"error\":\"E\"}");
        replies.put("android/getAds", "{\"success\":\"\",\"error\":\"E\"}");
        Main2Activity home = home(null);
        // Waits for both startup requests and for the E toast together, since both replies carry
        // error E.
        StartApp.await(() -> requests.size() == 2 && "E".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("E", ShadowToast.getTextOfLatestToast());
        // With the server stopped, clicking balance sends a request whose connection fails. The
        // resulting "" reply must toast READ_ERROR.
        server.stop(0);
        home.findViewById(R.id.balance).performClick();
        StartApp.await(() -> LoginActivity.READ_ERROR.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(LoginActivity.READ_ERROR, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginSavesSessionOnlyOnGoodReply() throws Exception {
        // This first reply carries error E together with a token, which must not be saved.
        replies.put("android/login", "{\"success\":\"\",\"error\":\"E\",\"token\":\"t\"}");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txtuser)).setText("ali");
        ((EditText) login.findViewById(R.id.txtpass)).setText("pw");
        // click presses every Button on the login screen.
        StartApp.click(login);
        StartApp.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("E", ShadowToast.getTextOfLatestToast());
        String sent = sent("android/login");
        // The failed attempt must leave the app logged out while still sending both fields.
        assertTrue(!AppHelper.isLoggedIn(app) && sent.contains("user=ali") && sent.contains("password=pw"));

        // A good reply with an empty error; the same activity is clicked again.
        replies.put("android/login", OK + ",\"token\":\"t\",\"client_id\":\"7\",\"client_name\":\"Ali\"}");
        StartApp.click(login);
        StartApp.await(login::isFinishing);
        // The three preferences are concatenated so one assertion checks them all.
        assertEquals("tAli7", AppHelper.getPref(app, "token") + AppHelper.getPref(app, "client_name") + AppHelper.getPref(app, "client_id"));
        assertEquals(Main2Activity.class.getName(), next());
    }

    LinearLayout openTile(int tile) {
        login();
        home(null).findViewById(tile).performClick();
        // Builds the operation screen from the intent the tile started, so its extras are the ones
        // the home screen supplied.
        return Robolectric.buildActivity(OperationActivity.class, shadowOf(app).getNextStartedActivity()).setup().get().findViewById(R.id.fields);
    }

    @Test
    public void mngrTileRefusesNumberOutsideItsPrefixes() throws Exception {
        LinearLayout fields = openTile(R.id.iconmngr);
        // This tile's form must hold a single field, hinted tel.
        assertEquals(1, fields.getChildCount());
        EditText tel = (EditText) fields.getChildAt(0);
        assertEquals("tel", tel.getHint().toString());
        // A number refused by the prefix check is toasted immediately, and no request is sent.
        tel.setText("781234567");
        StartApp.click((OperationActivity) fields.getContext());
        assertEquals("\u0631\u0642\u0645 \u063a\u064a\u0631 \u0635\u062d\u064a\u062d", ShadowToast.getTextOfLatestToast());
        tel.setText("771234567");
        StartApp.click((OperationActivity) fields.getContext());
        // The accepted number is posted asynchronously, so the test waits for the recorded
        // request.
        StartApp.await(() -> sent("android/operation") != null);
        assertTrue(sent("android/operation").contains("tel=771234567"));
    }

    @Test
    public void simTileSendsEveryFieldAndToastsReply() throws Exception {
        replies.put("android/operation", "{\"success\":\"S\",\"error\":\"\"}");
        LinearLayout fields = openTile(R.id.iconsim);
        OperationActivity operation = (OperationActivity) fields.getContext();
        // The title comes from op_name and is compared as escaped characters.
        assertEquals("\u062A\u0633\u062F\u064A\u062F \u0627\u0644\u062C\u0645\u0644\u0629", operation.getTitle().toString());
        assertEquals("anothersum", ((EditText) fields.getChildAt(1)).getHint().toString());
        ((EditText) fields.getChildAt(0)).setText("123");
        ((EditText) fields.getChildAt(1)).setText("500");
        StartApp.click(operation);
        StartApp.await(() -> "S".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("S", ShadowToast.getTextOfLatestToast());
        String sent = sent("android/operation");
        // This tile must send op_id=156 along with both typed fields.
        assertTrue(sent.contains("op_id=156") && sent.contains("tel=123") && sent.contains("anothersum=500"));
    }
}
