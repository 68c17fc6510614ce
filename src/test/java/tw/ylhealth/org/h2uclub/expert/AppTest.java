/*
 * End-to-end Robolectric tests of the app with the SDK. Each test has a resumed MainActivity, a
 * local MhbServer answering at the SDK's server URL, and an MhbModule from a JsHost that records
 * emitted events and promise results as strings. Server calls answer asynchronously, so tests poll
 * with JsHost.await. Results of started activities are handed back by hand with receiveResult, and
 * tickets are read straight from the preferences file the SDK writes.
 */
package tw.ylhealth.org.h2uclub.expert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.calvazo.mhbsdk.HomeActivity;
import com.calvazo.mhbsdk.PlanConfigActivity;
import com.calvazo.mhbsdk.PlanDataActivity;
import com.calvazo.mhbsdk.PlanSelectActivity;
import com.calvazo.mhbsdk.R;
import com.calvazo.mhbsdk.api.ApiRequest;
import com.calvazo.mhbsdk.server.MhbServer;
import com.zalsalio.common.mhb.MhbModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private MainActivity main;
    private String url;
    private MhbServer server;
    private JsHost js;
    private MhbModule module;

    @Before
    public void setUp() throws Exception {
        // setup() drives MainActivity through create, start and resume, so its MHB already exists.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        url = main.getString(R.string.nhisdk_server_url);
        // The 0 is the server's scheme, matched by checkMHBFiles' first argument; the file test
        // restarts the server with 1.
        server = new MhbServer(url, 0);
        js = new JsHost();
        module = js.module();
        // Resuming the host is expected to emit onMHBScreenOpened, the first recorded event.
        js.onHostResume(main);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startsWithMhbAndRegisteredModuleEmitsOpenedOnResume() {
        assertNotNull(main.getMhbInstance());
        assertEquals("RNH2uMhb", module.getName());
        // Exactly one event is expected here: the one from setUp's resume.
        assertEquals(List.of("onMHBScreenOpened null"), js.events);
    }

    @Test
    public void openMhbScreenOpensHomeOrEmitsFailure() throws Exception {
        module.openMHBScreen();
        // peek leaves the start queued, so assertStarted can still take it.
        JsHost.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertStarted(main, HomeActivity.class);
        server.stop();
        module.openMHBScreen();
        JsHost.await(() -> js.events.size() == 2);
        // 9001 is MHB's no-answer code, reached once the server is stopped; it is at index 1
        // because index 0 is the resume event.
        assertEquals("onMHBScreenFailured 9001", js.events.get(1));
    }

    @Test
    public void countMhbFilesCountsTicketEntries() {
        // Only two keys carry the File_Ticket_ prefix, so "other" is not counted and the promise
        // resolves with 2.
        prefs().edit().putString("File_Ticket_a", "a").putString("File_Ticket_b", "b").putString("other", "c").apply();
        module.countMHBFiles(js.promise());
        assertEquals(List.of("resolved 2"), js.results);
    }

    @Test
    public void checkMhbFilesOpensProducedFileWithEitherPasswordScheme() throws Exception {
        // Runs once per scheme, each time on a fresh server of that scheme.
        for (int verType = 0; verType <= 1; verType++) {
            server.stop();
            server = new MhbServer(url, verType);
            produce(new Intent().putExtra("", "{\"keyword\":\"k\"}"));
            // The previous pass ended with empty preferences, so this first value is the one
            // ticket just stored.
            String ticket = prefs().getAll().values().iterator().next().toString();
            js.events.clear();
            js.results.clear();
            module.checkMHBFiles(verType, js.promise());
            JsHost.await(() -> !js.results.isEmpty());
            // The promise resolves with the ticket's preference key, and the data event echoes the
            // request sent to produce.
            assertEquals(List.of("resolved File_Ticket_" + ticket), js.results);
            assertEquals(List.of("onMHBDataSuccess {\"ticket\":\"" + ticket + "\",\"request\":{\"keyword\":\"k\"}}"), js.events);
            // A fetched file's ticket is expected to be removed.
            assertTrue(prefs().getAll().isEmpty());
        }
        // No produced or fetched file may remain in external files or the cache afterwards.
        assertEquals(0, main.getExternalFilesDir(null).list().length);
        assertEquals(0, main.getCacheDir().list().length);
    }

    @Test
    public void checkMhbFilesRejectsNoTicketWrongSchemeAndFailedFetch() throws Exception {
        // With no ticket stored, the module is expected to reject with empty.
        module.checkMHBFiles(0, js.promise());
        produce(new Intent().putExtra("", "{}"));
        // The server still uses scheme 0, so asking for scheme 1 is expected to fail with 205.
        module.checkMHBFiles(1, js.promise());
        JsHost.await(() -> js.results.size() == 2);
        // A ticket the server never issued is expected to fail with 2001.
        prefs().edit().putString("File_Ticket_gone", "gone").apply();
        module.checkMHBFiles(0, js.promise());
        JsHost.await(() -> js.results.size() == 3);
        assertEquals(List.of("rejected empty 空的產製檔案", "rejected 205 無法解密產製的檔案",
                "rejected 2001 無法取得產製的檔案"), js.results);
    }

    @Test
    public void homeOpensPlanSelectionWhichShowsContentAndLogsOut() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.nhisdk_home_plan_selection_btn).performClick();
        // Feeding RESULT_OK back for the plan selection start has to finish home.
        shadowOf(home).receiveResult(assertStarted(home, PlanSelectActivity.class), Activity.RESULT_OK, null);
        assertTrue(home.isFinishing());
        PlanSelectActivity select = Robolectric.buildActivity(PlanSelectActivity.class).setup().get();
        TextView content = select.findViewById(R.id.nhisdk_plan_selection_txt_content);
        assertEquals(select.getString(R.string.nhisdk_plan_selection_content), content.getText().toString());
        select.findViewById(R.id.nhisdk_data_logout).performClick();
        assertStarted(select, HomeActivity.class);
    }

    @Test
    public void pickedPlanProducesCheckedItemsAndClosesSelection() throws Exception {
        PlanSelectActivity select = Robolectric.buildActivity(PlanSelectActivity.class).setup().get();
        select.findViewById(R.id.nhisdk_plan_pick_item_btn).performClick();
        Intent configIntent = assertStarted(select, PlanConfigActivity.class);
        PlanConfigActivity config = Robolectric.buildActivity(PlanConfigActivity.class, configIntent).setup().get();
        ((ListView) config.findViewById(R.id.nhisdk_plan_config_list)).setItemChecked(1, true);
        config.findViewById(R.id.nhisdk_plan_config_confirm_btn).performClick();
        Intent dataIntent = assertStarted(config, PlanDataActivity.class);
        // Gson writes the fields in declaration order: keyword, then selection.
        assertEquals("{\"keyword\":\"\",\"selection\":[\"用藥紀錄\"]}", dataIntent.getStringExtra(""));
        assertEquals(Activity.RESULT_OK, produce(dataIntent).getResultCode());
        // OK flows upward by hand: config finishes with OK, then select finishes with config's
        // code.
        shadowOf(config).receiveResult(dataIntent, Activity.RESULT_OK, null);
        shadowOf(select).receiveResult(configIntent, shadowOf(config).getResultCode(), null);
        assertTrue(config.isFinishing() && select.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
    }

    @Test
    public void overTheLimitBothPlansShowTheAlertInstead() {
        // Three tickets reach MAX_PRODUCED_FILES, so MHB.canProduceData is false because 3 < 3
        // fails.
        prefs().edit().putString("File_Ticket_1", "1").putString("File_Ticket_2", "2").putString("File_Ticket_3", "3").apply();
        PlanSelectActivity select = Robolectric.buildActivity(PlanSelectActivity.class).setup().get();
        for (int button : new int[]{R.id.nhisdk_plan_pick_item_btn, R.id.nhisdk_plan_all_item_btn}) {
            // Resetting makes getLatestAlertDialog return this button's alert, not the previous
            // one.
            ShadowAlertDialog.reset();
            select.findViewById(button).performClick();
            assertEquals(select.getString(R.string.nhisdk_over_produce_number),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            // The alert replaces the start, so no activity is queued.
            assertNull(shadowOf(select).getNextStartedActivity());
        }
    }

    @Test
    public void allPlansProduceAndOfferDownloadOrTimeoutMessage() throws Exception {
        PlanSelectActivity select = Robolectric.buildActivity(PlanSelectActivity.class).setup().get();
        select.findViewById(R.id.nhisdk_plan_all_item_btn).performClick();
        Intent dataIntent = assertStarted(select, PlanDataActivity.class);
        // No selection appears: Gson omits a null field, which PlanRequest reads as all items.
        assertEquals("{\"keyword\":\"\"}", dataIntent.getStringExtra(""));
        assertEquals(Activity.RESULT_OK, produce(dataIntent).getResultCode());
        shadowOf(select).receiveResult(dataIntent, Activity.RESULT_OK, null);
        // After a successful production a download dialog appears; its negative button closes it
        // and starts nothing.
        assertEquals(select.getString(R.string.nhisdk_data_download_dialog_msg), click(AlertDialog.BUTTON_NEGATIVE));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(select).getNextStartedActivity());
        // The same OK result is replayed to reach the positive button, which returns to
        // HomeActivity.
        shadowOf(select).receiveResult(dataIntent, Activity.RESULT_OK, null);
        click(AlertDialog.BUTTON_POSITIVE);
        assertStarted(select, HomeActivity.class);

        server.stop();
        // With the server stopped, PlanDataActivity cancels with the timeout text, and select
        // shows it in a dialog whose button also returns home.
        ShadowActivity data = produce(dataIntent);
        shadowOf(select).receiveResult(dataIntent, data.getResultCode(), data.getResultIntent());
        assertEquals(select.getString(R.string.nhisdk_data_production_timeout), click(AlertDialog.BUTTON_POSITIVE));
        assertStarted(select, HomeActivity.class);
    }

    @Test
    public void apiRequestGetSubstitutesParamsAndEmptyApiReachesNoResponse() throws Exception {
        List<String> answers = new ArrayList<>();
        ApiRequest.RequestCallback callback = new ApiRequest.RequestCallback() {
            @Override
            public void onNoResponse() {
                answers.add("onNoResponse");
            }

            @Override
            public void onResponse(String response) {
                answers.add(response);
            }
        };
        HashMap<String, String> key = new HashMap<>();
        key.put("apiKey", "WRONG$KEY");
        // The start API is expected to answer a wrong key with rtnCode 1001 rather than with no
        // response.
        ApiRequest.send(main, url + "start?req=json", key, callback, ApiRequest.HttpConnectType.HTTP_GET, null);
        JsHost.await(() -> !answers.isEmpty());
        // An empty URL yields no answer, so the callback gets onNoResponse.
        ApiRequest.send(main, "", key, callback, ApiRequest.HttpConnectType.HTTP_GET, null);
        assertEquals(List.of("{\"rtnCode\":\"1001\",\"rtnMsg\":\"API key 錯誤\"}", "onNoResponse"), answers);
    }

    private static Intent assertStarted(Activity from, Class<?> target) {
        // getNextStartedActivity removes the intent it returns, so successive calls walk the
        // starts in order. The intent is returned for receiveResult or for building the next
        // activity.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(target.getName(), started.getComponent().getClassName());
        return started;
    }

    private ShadowActivity produce(Intent dataIntent) throws InterruptedException {
        // Builds a fresh PlanDataActivity from the intent and waits until it finishes, which
        // happens only after the server answers or fails.
        PlanDataActivity data = Robolectric.buildActivity(PlanDataActivity.class, dataIntent).setup().get();
        JsHost.await(data::isFinishing);
        return shadowOf(data);
    }

    // Clicks a button of the dialog shown last; returns its message.
    private static String click(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // Idling runs the click's posted work before the message is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(dialog).getMessage().toString();
    }

    private SharedPreferences prefs() {
        // The same package-named file that MHB keeps its tickets in.
        return main.getSharedPreferences(main.getPackageName(), Context.MODE_PRIVATE);
    }
}
