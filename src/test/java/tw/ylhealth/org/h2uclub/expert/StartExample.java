/*
 * Drives the app end to end under Robolectric: MainActivity is built, an MhbServer listens on the
 * SDK's configured URL, and the native module comes from a JsHost playing the JavaScript side.
 * Clicks walk the SDK screens until the data activity finishes, then promise results are awaited.
 */
package tw.ylhealth.org.h2uclub.expert;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.calvazo.mhbsdk.R;
import com.calvazo.mhbsdk.server.MhbServer;
import com.zalsalio.common.mhb.MhbModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The start: launches the app under Robolectric against the MHB server stand-in and does the JavaScript
// app's part, printing each event, each promise's result and each activity that opens.
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MhbServer server = new MhbServer(activity.getString(R.string.nhisdk_server_url), 0);
        JsHost js = new JsHost();
        MhbModule module = js.module();
        js.onHostResume(activity);

        module.openMHBScreen();
        // peek leaves the intent queued so open can take it, and each await gives up silently
        // after about ten seconds, which is 500 rounds of 20 ms.
        JsHost.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The user picks all plans on the SDK's screens.
        Activity home = open(activity);
        home.findViewById(R.id.nhisdk_home_plan_selection_btn).performClick();
        Activity select = open(home);
        select.findViewById(R.id.nhisdk_plan_all_item_btn).performClick();
        Activity data = open(select);
        JsHost.await(data::isFinishing);

        module.countMHBFiles(js.promise());
        module.checkMHBFiles(0, js.promise());
        // The awaited count is the running total in js.results, so 2 covers both calls above and 3
        // the call below.
        JsHost.await(() -> js.results.size() == 2);
        module.checkMHBFiles(0, js.promise());
        JsHost.await(() -> js.results.size() == 3);
        server.stop();
    }

    private static Activity open(Activity from) throws ClassNotFoundException {
        // Robolectric records started activities instead of launching them, so this takes the next
        // intent off that queue and builds the named class with it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        String name = intent.getComponent().getClassName();
        System.out.println("Opened: " + name);
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
    }
}
