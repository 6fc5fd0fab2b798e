/*
 * Plays a user launching the app under Robolectric. Each screen is built from the intent the
 * previous one started. The login screen is filled from the login and password system properties
 * and its buttons are pressed. The loop ends when a screen starts nothing before await gives up,
 * and then the last screen's title and the text of every TextView on it are printed. grant, await,
 * textViews and click are shared with AppTest.
 */
package quatero.yemoney;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start, with Robolectric as the host: plays the user's and the system's part. See README. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        grant(app);
        Intent next = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Main2Activity.class);
        Activity screen;
        do {
            // The class comes from the intent's component, so any started screen can be built.
            // setup creates, starts and resumes it.
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            if (screen instanceof LoginActivity) {
                ((TextView) screen.findViewById(R.id.txtuser)).setText(System.getProperty("login"));
                ((TextView) screen.findViewById(R.id.txtpass)).setText(System.getProperty("password"));
                click(screen);
            }
            // peek leaves the started intent queued for the loop condition to take.
            await(() -> shadowOf(app).peekNextStartedActivity() != null);
        } while ((next = shadowOf(app).getNextStartedActivity()) != null);
        // screen is the last one built, the one that started nothing.
        System.out.println(screen.getTitle());
        for (TextView view : textViews(screen.getWindow().getDecorView())) {
            System.out.println(view.getText());
        }
    }

    static void grant(Application app) throws Exception {
        // Grants every permission the manifest requests, so startup permission checks pass.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    /** Runs the main looper as replies come in, until done or for three seconds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 3000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            // The sleep gives the background HTTP thread time to finish. idle then runs
            // onPostExecute, which was posted to the main looper. A timeout returns silently, so
            // callers assert afterwards.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static List<TextView> textViews(View view) {
        List<TextView> found = new ArrayList<>();
        if (view instanceof TextView) {
            found.add((TextView) view);
        }
        // Depth-first, with each parent before its children and the children in order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(textViews(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }

    static void click(Activity screen) {
        for (TextView view : textViews(screen.getWindow().getDecorView())) {
            if (view instanceof Button) {
                // Every Button is clicked, so this fits screens that have one action button.
                view.performClick();
            }
        }
    }
}
