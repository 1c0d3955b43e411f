/*
 * Stand-in for the GameU channel SDK, whose sign-in and billing services are not part of this
 * library and can't be reached here. Init succeeds; login hands a user a token it issues;
 * logout and exit succeed; pay answers unpaid unless a test's own call sets paid. A call named
 * in failing fails with the code given there, as the SDK's own failures would. switchAccount
 * fires the switch listener as the SDK's own account switch would. Every call is kept in calls,
 * each order in orders and each role report in reports, so a run shows what it was handed.
 */
package com.game.usdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.game.usdk.listener.GameUExitListener;
import com.game.usdk.listener.GameUInitListener;
import com.game.usdk.listener.GameULoginListener;
import com.game.usdk.listener.GameULogoutListener;
import com.game.usdk.listener.GameUPayListener;
import com.game.usdk.listener.GameUSwitchAccountListener;
import com.game.usdk.model.GameUGameData;
import com.game.usdk.model.GameUOrder;
import com.game.usdk.model.GameUser;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameUSDK {
    private static final GameUSDK instance = new GameUSDK();

    public static GameUSDK getInstance() {
        return instance;
    }

    /** The channel's platform id, which the real SDK reads from the package's config. */
    public String platformId = "1001";
    public boolean paid = false;
    /** Call name ("init", "login", "logout", "switch") to the error code it fails with. */
    public final Map<String, Integer> failing = new ConcurrentHashMap<String, Integer>();
    public final List<String> calls = new CopyOnWriteArrayList<String>();
    public final List<GameUOrder> orders = new CopyOnWriteArrayList<GameUOrder>();
    public final List<GameUGameData> reports = new CopyOnWriteArrayList<GameUGameData>();
    /** The signed-in user, null when none is. */
    public volatile GameUser user;

    private GameUSwitchAccountListener switchAccountListener;

    public String getPlatformId() {
        return platformId;
    }

    public void setSwitchAccountListener(GameUSwitchAccountListener listener) {
        switchAccountListener = listener;
    }

    public void init(Activity activity, GameUInitListener listener) {
        calls.add("init");
        if (failing.containsKey("init")) {
            listener.initFail(failing.get("init"), "init failed");
        } else {
            listener.initSuccess();
        }
    }

    public void login(Activity activity, GameULoginListener listener) {
        calls.add("login");
        if (failing.containsKey("login")) {
            listener.loginFail(failing.get("login"), "login failed");
        } else {
            user = new GameUser(UUID.randomUUID().toString());
            listener.loginSuccess(user);
        }
    }

    public void logout(Activity activity, GameULogoutListener listener) {
        calls.add("logout");
        if (failing.containsKey("logout")) {
            listener.logoutFail(failing.get("logout"), "logout failed");
        } else {
            user = null;
            listener.logoutSuccess();
        }
    }

    /** The player switches account in the SDK's own screen. */
    public void switchAccount() {
        calls.add("switch");
        if (failing.containsKey("switch")) {
            switchAccountListener.logoutFail(failing.get("switch"), "switch failed");
        } else {
            user = null;
            switchAccountListener.logoutSuccess();
        }
    }

    public void exit(Activity activity, GameUExitListener listener) {
        calls.add("exit");
        listener.exitSuccess();
    }

    public void pay(Activity activity, GameUOrder order, GameUPayListener listener) {
        calls.add("pay");
        orders.add(order);
        if (paid) {
            listener.paySuccess();
        } else {
            listener.payFail(-1, "unpaid");
        }
    }

    public void reportData(GameUGameData data) {
        calls.add("reportData:" + data.dataType);
        reports.add(data);
    }

    public void performFeature(int feature) {
        calls.add("performFeature:" + feature);
    }

    public void onCreate(Activity activity, Bundle savedInstanceState) {
        calls.add("onCreate");
    }

    public void onStart() {
        calls.add("onStart");
    }

    public void onResume() {
        calls.add("onResume");
    }

    public void onPause() {
        calls.add("onPause");
    }

    public void onStop() {
        calls.add("onStop");
    }

    public void onRestart() {
        calls.add("onRestart");
    }

    public void onDestroy() {
        calls.add("onDestroy");
    }

    public void onNewIntent(Intent intent) {
        calls.add("onNewIntent");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        calls.add("onActivityResult:" + requestCode + "," + resultCode);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        calls.add("onRequestPermissionsResult:" + requestCode);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        calls.add("onConfigurationChanged");
    }
}
