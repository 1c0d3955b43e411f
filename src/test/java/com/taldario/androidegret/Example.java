/*
 * Runs a shell activity's startup-to-payment sequence once on a Robolectric activity and prints
 * what each stage produced. A MockWebServer answers the channel-id lookup with 301. The platform
 * then connects to the engine, handshakes, runs beforeInit, init and login, reports a role and
 * pays. After each stage, step() pumps the main looper until a callback arrives, prints the
 * callback results, the messages sent to the game and the SDK calls, then clears all three, so
 * each printed block holds only that stage's traffic.
 */
package com.taldario.androidegret;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.game.usdk.GameUSDK;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.egret.egretframeworknative.engine.EgretGameEngine;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Does a game's shell activity's part, with Robolectric as the Android host, and prints what the
 * game and the SDK received at each step. Run: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private final EgretGameEngine engine = new EgretGameEngine();
    private final GameUSDK sdk = GameUSDK.getInstance();
    private final List<String> results = new ArrayList<String>();

    /**
     * Tags each callback with its stage, so step "init" answering code 0 prints init ->
     * callback(0, ...).
     */
    private SDKCallback print(String step) {
        return (code, data) -> results.add(step + " -> callback(" + code + ", " + data + ")");
    }

    private void step(String step) throws InterruptedException {
        // Up to 100 rounds of 20 ms, about 2 s, of running queued main-looper tasks until a
        // callback lands. Stages that send none, such as onLogin or an unpaid pay, wait out the
        // whole limit.
        for (int i = 0; i < 100 && results.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("== " + step);
        for (String result : results) {
            System.out.println("   " + result);
        }
        for (String message : engine.sentToGame) {
            System.out.println("   game received " + message);
        }
        for (String call : sdk.calls) {
            System.out.println("   SDK received " + call);
        }
        results.clear();
        engine.sentToGame.clear();
        sdk.calls.clear();
    }

    @Test
    public void run() throws Exception {
        MockWebServer channelServer = new MockWebServer();
        channelServer.enqueue(new MockResponse().setBody("{\"channelId\":301}"));
        channelServer.start();
        // The app id and the package are appended to this static prefix, giving
        // /getChannelId/?appid=1001&p=<package> as PlatformInstanceTest asserts.
        PlatformInstance.loadChannelUrl = channelServer.url("/getChannelId/?appid=").toString();

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PlatformInstance platform = new PlatformInstance();
        platform.setGameEngine(engine);
        // zocId still holds its value from before the lookup here; beforeInit replaces it.
        platform.connectEgret(activity, engine, PlatformInstance.zocId, PlatformInstance.isDebug, print("connectEgret"));
        engine.callFromGame("__hs", "hello from the game");
        step("handshake");

        platform.beforeInit(activity, print("beforeInit"));
        step("beforeInit: SDK init, channel id, SDK login");
        // takeRequest blocks until the lookup arrives, and zocId should now be the served 301.
        System.out.println("   channel server received " + channelServer.takeRequest().getPath()
                + "; zocId is now " + PlatformInstance.zocId);

        platform.init(activity, print("init"));
        step("init");
        platform.login(activity, print("login"));
        step("login");

        UserInfo role = new UserInfo();
        role.serverId = "1";
        role.serverName = "S1";
        role.userId = "1001";
        role.name = "Hero";
        role.level = 10;
        platform.onLogin(activity, role);
        // Reading reports 0 and 1 needs onLogin to have produced at least two role reports; with
        // fewer, get(1) throws.
        step("onLogin: role reports " + sdk.reports.get(0).dataType + ", " + sdk.reports.get(1).dataType);

        PayInfo payInfo = new PayInfo();
        // With money 6 and game_coin 60, PlatformInstanceTest expects the order's ratio to be 10.
        payInfo.orderInfo = new JSONObject("{\"money\":6,\"game_coin\":60,\"sid\":1,\"serverName\":\"S1\","
                + "\"actor_id\":\"1001\",\"name\":\"Hero\",\"time\":\"1700000000\",\"sign\":\"s\","
                + "\"order_no\":\"o1\",\"product_id\":\"p1\",\"subject\":\"60 coins\",\"ext\":\"\"}");
        platform.pay(activity, payInfo, print("pay"));
        // The SDK's pay answers unpaid by default, so the toast shows its failure message and no
        // callback arrives.
        step("pay: order " + sdk.orders.get(0).cpOrderId + ", ratio " + sdk.orders.get(0).radio
                + ", toast: " + ShadowToast.getTextOfLatestToast());
        channelServer.shutdown();
    }
}
