/*
 * Tests PlatformInstance against the channel SDK singleton and a MockWebServer serving the
 * channel-id lookup, with Robolectric supplying the activity, main looper, toasts and dialogs. The
 * SDK object and the static loadChannelUrl and zocId outlive a test. setUp therefore resets the
 * SDK's failure map, its call, order and report logs and its paid flag, closes leftover error
 * dialogs and points the URL at a fresh server. Callbacks are stored as code:data strings, and
 * waitFor pumps the looper until work started by beforeInit has reported.
 */
package com.taldario.androidegret;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.game.usdk.GameUSDK;
import com.game.usdk.model.GameUGameData;
import com.game.usdk.model.GameUOrder;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

import org.egret.egretframeworknative.engine.EgretGameEngine;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlatformInstanceTest {
    /**
     * Title the restart dialog must carry when a second activity starts up in the same process.
     */
    private static final String RESTART = "需要重新启动游戏";
    private final GameUSDK sdk = GameUSDK.getInstance();
    /**
     * Synchronized because callbacks can be appended while waitFor polls the list.
     */
    private final List<String> results = Collections.synchronizedList(new ArrayList<String>());
    private final MockWebServer server = new MockWebServer();
    private FragmentActivity activity;
    private EgretGameEngine engine;
    private PlatformInstance platform;

    @Before
    public void setUp() throws Exception {
        sdk.failing.clear();
        sdk.calls.clear();
        sdk.orders.clear();
        sdk.reports.clear();
        // With paid false the SDK's pay answers failure unless a test sets it.
        sdk.paid = false;
        // Closes error dialogs a previous test left open, so dialog counts and the latest dialog
        // start from this test.
        Platform.hideAllError();
        server.start();
        // Each test's server listens on its own port; the lookup appends appid and package to this
        // prefix.
        PlatformInstance.loadChannelUrl = server.url("/getChannelId/?appid=").toString();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        engine = new EgretGameEngine();
        platform = new PlatformInstance();
        platform.setGameEngine(engine);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private SDKCallback record() {
        // Null data prints as null, so a bare success reads 0:null and an empty string reads 0:.
        return (code, data) -> results.add(code + ":" + data);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 300 rounds of 20 ms, about 6 s: idle runs main-looper tasks and sleep lets other
        // threads progress. The final idle and assert fail the test if the condition never held.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        idle();
        assertTrue(condition.getAsBoolean());
    }

    private int count(List<String> list, String item) {
        return Collections.frequency(list, item);
    }

    private void cacheChannelId(int channelId) {
        // Writes the key beforeInit reads before going to the network: file getChannelId, key
        // channelId:1001:<package>, where 1001 is the SDK's platform id.
        activity.getSharedPreferences("getChannelId", 0).edit()
                .putInt("channelId:1001:" + activity.getPackageName(), channelId).commit();
    }

    /** beforeInit with a cached channel id, until the SDK login completes it. */
    private void startUp() throws InterruptedException {
        // A cached id means no HTTP request, so startUp needs no enqueued response.
        cacheChannelId(9);
        platform.beforeInit(activity, record());
        // 0:null is beforeInit's success, reported once the SDK login has completed.
        waitFor(() -> results.contains("0:null"));
        results.clear();
    }

    @Test
    public void startUpFetchesChannelIdOnceThenUsesTheCache() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"channelId\":55}"));
        platform.beforeInit(activity, record());
        waitFor(() -> results.contains("0:null"));
        // A cache miss fetches once. The path carries appid 1001 and the package, the served 55
        // becomes zocId, and the SDK sees init then login.
        assertEquals("/getChannelId/?appid=1001&p=" + activity.getPackageName(), server.takeRequest().getPath());
        assertEquals(55, PlatformInstance.zocId);
        assertEquals("[init, login]", sdk.calls.toString());

        // Clearing the static makes the 55 below come from the stored preference, not from the
        // earlier run. The size of 2 counts the first run's 0:null plus this one.
        PlatformInstance.zocId = 0;
        new PlatformInstance().beforeInit(activity, record());
        waitFor(() -> results.size() == 2);
        assertEquals(55, PlatformInstance.zocId);
        // Still one request, because the second run used the cached id.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void channelLookupShowsHttpErrorsAndRetriesNetworkFailures() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500));
        platform.beforeInit(activity, record());
        waitFor(() -> results.contains("0:null"));
        // An HTTP 500 shows the connecting-error toast, yet startup still reports 0:null.
        assertEquals(activity.getString(R.string.connectingError), ShadowToast.getTextOfLatestToast());

        // Starting and then shutting a server yields a port that refuses connections, giving a
        // network failure instead of an HTTP status.
        MockWebServer closed = new MockWebServer();
        closed.start();
        closed.shutdown();
        PlatformInstance.loadChannelUrl = closed.url("/getChannelId/?appid=").toString();
        new PlatformInstance().beforeInit(activity, record());
        waitFor(() -> results.size() == 2);
        // The toast starts with a fixed prefix, and by the size check above the second startup
        // still reported.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("网络错误"));
    }

    @Test
    public void initFailureOnlyShowsToastEvenWithCodeZero() throws Exception {
        // Failing with code 0 still goes through initFail, so code 0 alone must not be read as
        // success.
        sdk.failing.put("init", 0);
        platform.beforeInit(activity, record());
        // One idle is enough because the SDK answers its listener within the call.
        idle();
        assertEquals("init failed", ShadowToast.getTextOfLatestToast());
        assertEquals("[init]", sdk.calls.toString());
        assertEquals(0, server.getRequestCount());
        // After a failed init there is only a toast: no channel lookup, no SDK login and no
        // callback.
        assertTrue(results.isEmpty());
    }

    @Test
    public void secondActivityInTheSameProcessGetsTheRestartDialog() throws Exception {
        startUp();
        int shown = ShadowDialog.getShownDialogs().size();
        new PlatformInstance().beforeInit(activity, record());
        // The same activity starting again shows no new dialog.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        FragmentActivity second = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        new PlatformInstance().beforeInit(second, record());
        SweetAlertDialog dialog = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertEquals(RESTART, dialog.getTitleText());
        assertTrue(dialog.isShowing());
        // The restart dialog doesn't stop startup. SDK logins reach 3, one each from startUp, from
        // the repeat on the same activity and from the second activity.
        waitFor(() -> count(sdk.calls, "login") == 3);
    }

    @Test
    public void initFinishesTheGateAndReportsSuccess() {
        platform.init(activity, record());
        // init reports 0: with empty data and opens the gate, so the callback added after it runs
        // at once with 0:null.
        platform.callbackAfterSDKInit(record());
        assertEquals("[0:, 0:null]", results.toString());
    }

    @Test
    public void loginWithTokenReportsItAndKeepsScreenOn() throws Exception {
        startUp();
        platform.login(activity, record());
        // substring(2) drops the 0: prefix. With an SDK user already signed in by startUp, login
        // answers at once with a token whose pst is that user's token.
        JSONObject json = new JSONObject(results.get(0).substring(2));
        assertEquals(0, json.getInt("code"));
        JSONObject token = json.getJSONObject("token");
        assertEquals(sdk.user.getToken(), token.getString("pst"));
        assertEquals("1001", token.getString("appid"));
        assertEquals(activity.getPackageName(), token.getString("packageName"));
        assertEquals("android", token.getString("userType"));
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void loginWithoutTokenStartsSdkLoginAndFailureShowsToast() throws Exception {
        cacheChannelId(9);
        // Login fails with code 0: beforeInit shows the login-failure toast and reports nothing. A
        // later login with no signed-in user starts the SDK login again, giving a third SDK call
        // and still no callback.
        sdk.failing.put("login", 0);
        platform.beforeInit(activity, record());
        idle();
        assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
        platform.login(activity, record());
        idle();
        assertEquals("[init, login, login]", sdk.calls.toString());
        assertTrue(results.isEmpty());
    }

    private PayInfo payInfo(String extra) throws Exception {
        PayInfo payInfo = new PayInfo();
        // Shared order fields; extra is spliced in before the closing brace to add serverName and
        // name.
        payInfo.orderInfo = new JSONObject("{\"money\":6,\"game_coin\":60,\"sid\":5,\"actor_id\":\"a7\","
                + "\"time\":\"1700000000\",\"sign\":\"sg\",\"order_no\":\"o1\",\"product_id\":\"p1\","
                + "\"subject\":\"60 coins\",\"ext\":\"x\"" + extra + "}");
        return payInfo;
    }

    @Test
    public void paidOrderIsHandedToSdkAndReportsSuccess() throws Exception {
        sdk.paid = true;
        platform.pay(activity, payInfo(",\"serverName\":\"S5\",\"name\":\"Hero\""), record());
        GameUOrder order = sdk.orders.get(0);
        assertEquals(6, order.realPayMoney);
        // The order carries ratio 10 for game_coin 60 against money 6, and the remaining fields
        // map one to one from orderInfo.
        assertEquals(10, order.radio);
        assertEquals(5, order.serverId);
        assertEquals("S5", order.serverName);
        assertEquals("a7", order.roleId);
        assertEquals("Hero", order.roleName);
        assertEquals("1700000000", order.orderTime);
        assertEquals("sg", order.sign);
        assertEquals("o1", order.cpOrderId);
        assertEquals("p1", order.productId);
        assertEquals("60 coins", order.productName);
        assertEquals("x", order.ext);
        assertEquals("[0:]", results.toString());
    }

    @Test
    public void incompleteOrderStopsAndUnpaidOrderFallsBackToIdsAndOnlyShowsToast() throws Exception {
        PayInfo incomplete = payInfo("");
        // Without sign, the order is dropped before it reaches the SDK.
        incomplete.orderInfo.remove("sign");
        platform.pay(activity, incomplete, record());
        assertTrue(sdk.orders.isEmpty());

        platform.pay(activity, payInfo(""), record());
        GameUOrder order = sdk.orders.get(0);
        // With serverName and name absent, the order falls back to sid 5 and actor_id a7. The
        // unpaid answer shows the SDK's message as a toast and gives no callback.
        assertEquals("5", order.serverName);
        assertEquals("a7", order.roleName);
        assertEquals("x", order.ext);
        assertEquals("unpaid", ShadowToast.getTextOfLatestToast());
        assertTrue(results.isEmpty());
    }

    private static UserInfo role(String serverId, String serverName, int level) {
        UserInfo info = new UserInfo();
        info.serverId = serverId;
        info.serverName = serverName;
        info.level = level;
        return info;
    }

    @Test
    public void roleReportsCarryTypesAndFillFromTheLastReport() {
        // Six role calls yield four reports, typed 1002, 1003, 1001 and 1004 in order. Every
        // report carries the zone, role id, role name and creation time merged from earlier calls,
        // so later snapshots with nulls don't blank them. Levels run from 1 on the first report to
        // 11 on the last, and only the last has a level-change time.
        platform.preCreate(activity, role(null, "S9", 0));
        UserInfo registered = role("9", null, 1);
        registered.userId = "r1";
        registered.name = "Hero";
        registered.createTime = 1700000000L;
        platform.onRegister(activity, registered);
        platform.onLogin(activity, role(null, null, 10));
        platform.onUpdate(activity, role(null, null, 10));
        platform.onUpdate(activity, role(null, null, 11));
        platform.onUpdate(activity, role(null, null, 11));

        assertEquals(4, sdk.reports.size());
        int[] types = {1002, 1003, 1001, 1004};
        for (int i = 0; i < types.length; i++) {
            GameUGameData data = sdk.reports.get(i);
            assertEquals(types[i], data.dataType);
            assertEquals("9", data.zoneId);
            assertEquals("S9", data.zoneName);
            assertEquals("r1", data.roleId);
            assertEquals("Hero", data.roleName);
            assertEquals("1700000000", data.roleCTime);
        }
        assertEquals(1, sdk.reports.get(0).roleLevel);
        assertEquals(11, sdk.reports.get(3).roleLevel);
        assertNull(sdk.reports.get(2).roleLevelMTime);
        assertNotNull(sdk.reports.get(3).roleLevelMTime);
    }

    @Test
    public void logoutReportsTwiceAndLogsInAgain() throws Exception {
        startUp();
        platform.login(activity, record());
        results.clear();
        // logout answers 2:null at once and clears the keep-screen-on flag. Three seconds of
        // looper time bring a second 2:null and a fresh SDK login, two logins in all counting
        // startUp's.
        platform.logout(activity, record());
        assertEquals("[2:null]", results.toString());
        int flags = activity.getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(2, count(results, "2:null"));
        waitFor(() -> count(sdk.calls, "login") == 2);
    }

    @Test
    public void failedSdkLogoutStillReportsAndShowsToast() throws Exception {
        startUp();
        // A failed SDK logout still reports 2:null and adds the logout-failure toast.
        sdk.failing.put("logout", 7);
        platform.logout(activity, record());
        assertEquals("[2:null]", results.toString());
        assertEquals("登出失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sdkAccountSwitchLogsOutLogsInAndClearsReportCache() throws Exception {
        startUp();
        // The switch must clear the role cached by onRegister, so a later report with a null
        // serverId keeps zoneId null.
        platform.onRegister(activity, role("9", "S9", 1));
        sdk.switchAccount();
        // __beLogout reaches the game at once; __switch_user arrives afterwards, by which time the
        // SDK login count is 2.
        assertEquals("[__beLogout:]", engine.sentToGame.toString());
        waitFor(() -> engine.sentToGame.contains("__switch_user:"));
        assertEquals(2, count(sdk.calls, "login"));
        platform.onRegister(activity, role(null, null, 1));
        assertNull(sdk.reports.get(1).zoneId);
    }

    @Test
    public void failedSdkAccountSwitchStillTellsTheGame() throws Exception {
        startUp();
        sdk.failing.put("switch", 3);
        sdk.switchAccount();
        // Even when the switch fails, the game gets both messages and the player gets a toast.
        assertEquals("[__beLogout:, __switch_user:]", engine.sentToGame.toString());
        assertEquals("登出失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exitThroughSdkFinishesActivityAndExitsWithOne() throws Exception {
        startUp();
        int[] status = {-1};
        // Catches System.exit: checkExit records the status and throws so the JVM keeps running,
        // and the empty checkPermission lets the manager be set and removed.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit");
            }
        });
        try {
            // After a completed startup, beforeExit goes through the SDK's exit, finishes the
            // activity and exits with 1. The SecurityException thrown by checkExit ends the call.
            platform.beforeExit(activity, record());
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals(1, status[0]);
        assertTrue(activity.isFinishing());
        assertTrue(sdk.calls.contains("exit"));
    }

    @Test
    public void forumAndGiftOpenSdkFeaturesAlsoFromTheGame() {
        // connectEgret registers the game-side handlers, so __open_forum and __open_gift reach the
        // SDK as features 1 and 2, the same as the direct calls.
        platform.connectEgret(activity, engine, PlatformInstance.zocId, PlatformInstance.isDebug, record());
        engine.callFromGame("__open_forum", "");
        engine.callFromGame("__open_gift", "");
        platform.openForum("");
        platform.openGift("");
        assertEquals("[performFeature:1, performFeature:2, performFeature:1, performFeature:2]", sdk.calls.toString());
    }

    @Test
    public void lifecycleCallsReachTheSdk() {
        // Each hook is forwarded once and in order, and request and result codes pass through
        // unchanged.
        platform.onCreate(activity, new Bundle());
        platform.onStart(activity);
        platform.onResume(activity);
        platform.onPause(activity);
        platform.onStop(activity);
        platform.onRestart(activity);
        platform.onDestroy(activity);
        platform.onNewIntent(new Intent());
        platform.onActivityResult(activity, 4, 5, null);
        platform.onRequestPermissionsResult(activity, 6, new String[0], new int[0]);
        platform.onConfigurationChanged(new Configuration());
        assertEquals("[onCreate, onStart, onResume, onPause, onStop, onRestart, onDestroy, onNewIntent, "
                + "onActivityResult:4,5, onRequestPermissionsResult:6, onConfigurationChanged]", sdk.calls.toString());
    }
}
