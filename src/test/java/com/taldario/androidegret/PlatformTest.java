/*
 * Tests the base Platform with no channel SDK involved: the engine handshake and message relay,
 * the init gate, error and exit dialogs, role-snapshot merging, the pay URL and small helpers.
 * Each test builds a fresh activity, engine and Platform, after hideAllError closes any error
 * dialogs still open, so latestDialog sees only this test's dialogs.
 */
package com.taldario.androidegret;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.egret.egretframeworknative.engine.EgretGameEngine;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    private FragmentActivity activity;
    private EgretGameEngine engine;
    private Platform platform;
    private final List<String> results = new ArrayList<String>();

    @Before
    public void setUp() {
        Platform.hideAllError();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        engine = new EgretGameEngine();
        platform = new Platform(activity);
        platform.setGameEngine(engine);
    }

    private SDKCallback record() {
        return (code, data) -> results.add(code + ":" + data);
    }

    private SweetAlertDialog latestDialog() {
        return (SweetAlertDialog) ShadowDialog.getLatestDialog();
    }

    private void click(SweetAlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void handshakeEchoesMessageAndRegistersSdkEvents() {
        // With zocId 7 and debug on, the handshake echoes the game's msg with isDebug and zocId as
        // one JSON object. It is sent back under __hs and passed to the callback with code 0.
        platform.connectEgret(activity, engine, 7, true, record());
        assertTrue(engine.callFromGame("__hs", "hello"));
        String expected = "{\"msg\":\"hello\",\"isDebug\":true,\"zocId\":7}";
        assertEquals("__hs:" + expected, engine.sentToGame.get(0));
        assertEquals("0:" + expected, results.get(0));
        // Each of these events must be accepted by the engine once connectEgret has run.
        for (String event : new String[]{"__login_success", "__login_failure", "__share", "__set_share_info",
                "__follow", "__init_response", "__open_forum", "__open_gift"}) {
            assertTrue(event, engine.callFromGame(event, "{}"));
        }
    }

    @Test
    public void initGateQueuesUntilFinishInitThenRunsAtOnce() {
        // Callbacks queued before finishInit wait. finishInit(3, ready) runs both in order, and a
        // second finishInit(4, again) reruns neither. A callback added afterwards runs at once
        // with the latest result, 4:again.
        platform.callbackAfterSDKInit(record());
        platform.callbackAfterSDKInit(record());
        assertTrue(results.isEmpty());
        platform.finishInit(3, "ready");
        assertEquals("[3:ready, 3:ready]", results.toString());
        platform.finishInit(4, "again");
        assertEquals(2, results.size());
        platform.callbackAfterSDKInit(record());
        assertEquals("4:again", results.get(2));
    }

    @Test
    public void errorDialogsInAllFormsAreModalAndClose() {
        // The four showError forms set a title only, title and content, a confirm listener with
        // the default ok text, or custom confirm text. All of them must show and be
        // non-cancelable.
        String ok = activity.getString(R.string.ok);
        Platform.showError(activity, "t1");
        SweetAlertDialog first = latestDialog();
        Platform.showError(activity, "t2", "c2");
        SweetAlertDialog second = latestDialog();
        Platform.showError(activity, "t3", "c3", dialog -> results.add("listener"));
        SweetAlertDialog third = latestDialog();
        Platform.showError(activity, "t4", "c4", "go", null);
        SweetAlertDialog fourth = latestDialog();

        assertEquals("t1", first.getTitleText());
        assertEquals("c2", second.getContentText());
        assertEquals("c3", third.getContentText());
        assertEquals(ok, third.getConfirmText());
        assertEquals("go", fourth.getConfirmText());
        for (SweetAlertDialog dialog : new SweetAlertDialog[]{first, second, third, fourth}) {
            assertTrue(dialog.isShowing());
            assertFalse(shadowOf(dialog).isCancelable());
        }

        // Confirm runs the listener and closes that dialog; hideAllError closes the rest once the
        // looper idles.
        click(third, SweetAlertDialog.BUTTON_CONFIRM);
        assertEquals("[listener]", results.toString());
        assertFalse(third.isShowing());

        Platform.hideAllError();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(first.isShowing());
        assertFalse(fourth.isShowing());
    }

    @Test
    public void exitConfirmationReportsCancelAndConfirm() {
        // Cancel sends __exit with code -3 and reports 1:null; confirm sends code 0 and reports
        // 2:null.
        platform.beforeExit(activity, record());
        SweetAlertDialog dialog = latestDialog();
        assertEquals(activity.getString(R.string.tips), dialog.getTitleText());
        assertEquals(activity.getString(R.string.ready_to_exit), dialog.getContentText());
        assertEquals(activity.getString(R.string.notyet), dialog.getCancelText());
        assertEquals(activity.getString(R.string.ok), dialog.getConfirmText());
        click(dialog, SweetAlertDialog.BUTTON_CANCEL);
        assertFalse(dialog.isShowing());

        platform.beforeExit(activity, record());
        click(latestDialog(), SweetAlertDialog.BUTTON_CONFIRM);

        assertEquals("[__exit:{\"code\":-3}, __exit:{\"code\":0}]", engine.sentToGame.toString());
        assertEquals("[1:null, 2:null]", results.toString());
    }

    @Test
    public void relaysGameEventsBothWays() {
        // A registered event delivers the game's payload with code 0. The senders below use fixed
        // event names, and callSwitchUser and callGameLogout send an empty payload.
        platform.registerEgretEvent("custom", record());
        engine.callFromGame("custom", "from game");
        assertEquals("[0:from game]", results.toString());

        platform.callEgretEvent("evt", "m");
        platform.sendFollowCallback("f");
        platform.sendLoginFailureCallback("l");
        platform.sendShareCallback("s");
        platform.callSwitchUser();
        platform.callGameLogout();
        assertEquals("[evt:m, __follow_callback:f, __login_failure_callback:l, __share_callback:s, "
                + "__switch_user:, __beLogout:]", engine.sentToGame.toString());
    }

    private static UserInfo user(String serverName, int level, int vip, int rank, int serverIdNum) {
        UserInfo info = new UserInfo();
        info.serverName = serverName;
        info.level = level;
        info.vip = vip;
        info.rank = rank;
        info.serverIdNum = serverIdNum;
        return info;
    }

    @Test
    public void firstRoleSnapshotIsKeptAsTheSameObject() {
        // The first snapshot is kept by reference, so merging a later update writes into the
        // caller's object and level 12 shows on first.
        UserInfo first = user("s1", 10, 3, 5, 2);
        platform.preCreate(activity, first);
        assertSame(first, platform.userInfo);
        platform.onUpdate(activity, user(null, 12, 0, 0, 0));
        assertEquals(12, first.level);
    }

    @Test
    public void roleMergeKeepsSetValuesRaisesLevelAndVipAndReplacesRank() {
        // Merging the update (null, 8, 1, 0, 0) into (s1, 10, 3, 5, 2) keeps every field: a null
        // name and a zero rank or server number don't overwrite, and a lower level or vip doesn't
        // lower them.
        platform.onLogin(activity, user("s1", 10, 3, 5, 2));
        platform.onUpdate(activity, user(null, 8, 1, 0, 0));
        UserInfo merged = platform.userInfo;
        assertEquals("s1", merged.serverName);
        assertEquals(10, merged.level);
        assertEquals(3, merged.vip);
        assertEquals(5, merged.rank);
        assertEquals(2, merged.serverIdNum);

        // onPay merges too: s2, level 12 and vip 4 replace the old values, rank 1 replaces 5
        // though it is lower, and serverIdNum 1 replaces 2.
        platform.onPay(activity, new PayInfo(), user("s2", 12, 4, 1, 1));
        assertEquals("s2", merged.serverName);
        assertEquals(12, merged.level);
        assertEquals(4, merged.vip);
        assertEquals(1, merged.rank);
        assertEquals(1, merged.serverIdNum);
    }

    @Test
    public void payUrlFillsGameAndChannel() {
        // appId 12 and the zocId 3 passed to connectEgret make the URL end in /payresult/12/3;
        // debug mode switches to a host containing test..
        platform.appId = 12;
        platform.connectEgret(activity, engine, 3, false, record());
        assertTrue(platform.getPayURL().endsWith("/payresult/12/3"));
        assertFalse(platform.getPayURL().contains("test."));
        platform.connectEgret(activity, engine, 3, true, record());
        assertTrue(platform.getPayURL().contains("test."));
    }

    @Test
    public void helpersOpenUrlParseKeepScreenOnAndReadVersion() throws Exception {
        // openUrl starts a VIEW intent carrying the URL as its data.
        platform.openUrl(activity, "http://localhost/page");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://localhost/page", intent.getDataString());

        assertEquals(1, platform.parse("{\"a\":1}").getInt("a"));
        // parse returns null for text that isn't JSON.
        assertNull(platform.parse("not json"));

        platform.setScreenOn(true);
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        platform.setScreenOn(false);
        flags = activity.getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // A Platform built without an activity must accept setScreenOn without throwing.
        new Platform().setScreenOn(true);

        // Sets the package's version in Robolectric's package manager so both static getters have
        // known values to return.
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        info.versionCode = 23;
        info.versionName = "2.3";
        assertEquals(23, Platform.getVersionCode(activity));
        assertEquals("2.3", Platform.getVersionName(activity));
    }
}
