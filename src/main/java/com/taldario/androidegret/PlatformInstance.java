/*
 * Connects the game's platform hooks to GameUSDK: startup, channel lookup, login, role reporting,
 * payment, logout, exit and forwarding of activity lifecycle events. Startup runs as an
 * asynchronous chain. beforeInit calls initSDK, and a successful SDK init posts 0 to
 * beforeInitHandler, which runs getChannelId. That lookup hands over to sdkLogin, whose success
 * stores userToken and posts to loginTokenHandler, which answers beforeInitCallback. The role
 * hooks share serverName, level and userInfoTemp so that fields missing from one call are filled
 * from earlier ones before report passes them to the SDK, and logout or account switch clears that
 * state and schedules a fresh sdkLogin.
 */
package com.taldario.androidegret;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.game.usdk.GameUSDK;
import com.game.usdk.GameUSDKCheckList;
import com.game.usdk.listener.GameUExitListener;
import com.game.usdk.listener.GameUInitListener;
import com.game.usdk.listener.GameULoginListener;
import com.game.usdk.listener.GameULogoutListener;
import com.game.usdk.listener.GameUPayListener;
import com.game.usdk.listener.GameUSwitchAccountListener;
import com.game.usdk.model.GameUGameData;
import com.game.usdk.model.GameUOrder;
import com.game.usdk.model.GameUser;
import com.game.usdk.xutils.tools.log.LoggerU;
import com.game.usdk.xutils.tools.utils.ToastUtil;

import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PlatformInstance extends Platform {
    private static String TAG = "Platform:Wan37";
    /**
     * Holds the channel id; getChannelId overwrites this starting value with the cached or fetched
     * one, and being static it is shared by every instance in the process.
     */
    public static int zocId = 236;
    public static boolean isDebug = false;

    /**
     * One OkHttp client shared by all instances, used here only for the channel lookup.
     */
    private static OkHttpClient client = new OkHttpClient();

    public static String loadUrl = "http://client.game.example/38wan/runtime/game.json";
    /**
     * getChannelId appends the SDK platform id, then "&p=" and the package name, to this prefix.
     */
    public static String loadChannelUrl = "http://channel.game.example/getChannelId/117/37wan/?appid=";
    /**
     * Remembers the activity from the previous beforeInit in the process; it is assigned after
     * initSDK runs, so a later beforeInit with a different activity makes initSDK ask for a
     * restart.
     */
    private static FragmentActivity mActivity = null;

    //游戏自己生命周期触发事件
    protected SDKCallback beforeInitCallback;
    protected SDKCallback loginCallback;
    protected SDKCallback doLogoutCallback;

    //SDK生命周期触发事件
    protected SDKCallback logoutCallback;
    protected SDKCallback payCallback;

    /**
     * Last role level seen by onLogin or onUpdate, the baseline onUpdate compares against;
     * resetData and initSDK put it back to 0.
     */
    private int level = 0;
    /**
     * Set by sdkLogin on success and cleared on login failure or by resetData; login hands it to
     * the game while it is non-null and otherwise starts a new SDK login.
     */
    private String userToken = null;//用户token
    /**
     * Set only when an account-switch logout succeeds; the next successful SDK login then calls
     * callSwitchUser instead of beforeInitCallback and clears it.
     */
    private boolean isSwitch = false;
    /**
     * Replaced with an empty UserInfo on each account switch, so one account's cached role fields
     * are not filled into the next account's reports.
     */
    private UserInfo userInfoTemp = new UserInfo();//缓存上次上报的角色数据
    /**
     * initSDK sets this to null, so after initialization the fallback is null until some role hook
     * supplies a name.
     */
    private String serverName = "未知";//用于上报角色数据时,如服务器没传serverName的默认值

    public PlatformInstance() {
        client.sslSocketFactory();
    }

    /**
     * Cancels any pending timer before scheduling sdkLogin 2500 ms ahead on a new daemon Timer, so
     * repeated logouts or switches leave a single delayed login; sdkLogin then starts on the
     * timer's thread and its result is dispatched through loginTokenHandler.
     */
    private void delayLoginSdk() {
        if (timer != null) {
            timer.cancel();
        }
        task = new TimerTask() {
            @Override
            public void run() {
                sdkLogin();
            }
        };
        timer = new Timer(true);
        timer.schedule(task, 2500);
    }

    Timer timer;
    TimerTask task;

    /**
     * Only ever incremented, so the retry budget is spent across every lookup made by this
     * instance rather than per lookup.
     */
    private int channelIdCount = 0;

    /**
     * Resolves zocId and then hands over to sdkLogin, whether the id came from the cache, the
     * server or neither. The cache key joins platform id and package name, e.g. platform 10 with
     * package com.x gives "channelId:10:com.x", so a new platform or package is fetched again.
     */
    private void getChannelId() {
        Log.i(TAG, "getChannelId now");

        String platformId = GameUSDK.getInstance().getPlatformId();

        final String packageName = activity.getPackageName();
        final String kChannelId = "channelId:" + platformId + ":" + packageName;

        final SharedPreferences settings = activity.getSharedPreferences("getChannelId", Context.MODE_PRIVATE);
        int channelId = settings.getInt(kChannelId, 0);

        // A stored 0 is the same as the getInt default, so it counts as not cached and a server
        // reply of 0 is fetched again on every start.
        if (channelId != 0) {
            Log.i(TAG, "getPlatform local:" + channelId);
            zocId = channelId;
            sdkLogin();
            return;
        }

        final Date start = new Date();
        Log.i(TAG, "getPlatformId:" + platformId + "&p=" + packageName);
        String url = loadChannelUrl + platformId + "&p=" + packageName;

        Request req = new Request.Builder().url(url).build();
        Call call = client.newCall(req);

        // enqueue delivers these callbacks on an OkHttp background thread, which is why the toasts
        // go through runOnUiThread.
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // Every failure retries at once, up to eleven times. The twelfth failure shows the
                // toast and goes on to the SDK login with the current zocId. dl measures only the
                // latest attempt, because start is captured per call.
                if (channelIdCount > 10) {
                    Date end = new Date();
                    final long dl = end.getTime() - start.getTime();
                    Log.i(TAG, "getChannelId fail:");
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, "网络错误，请检查网络。" + dl + "," + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                    sdkLogin();
                    return;
                }
                channelIdCount++;
                getChannelId();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Date end = new Date();
                long dl = end.getTime() - start.getTime();
                Log.i(TAG, "channelId:" + response.toString() + "," + dl);

                if (response.isSuccessful()) {
                    // Reading the body also consumes it; when JSONMessage yields no object, zocId
                    // stays as it was and nothing is cached.
                    JSONObject json = new JSONMessage(response.body().string()).toJSON();

                    if (json != null) {
                        //获取channelId成功，缓存到本地
                        try {
                            // A missing or non-integer channelId throws before the cache write, so
                            // only a parsed id is ever stored.
                            zocId = json.getInt("channelId");

                            SharedPreferences.Editor editor = activity.getSharedPreferences("getChannelId", Context.MODE_PRIVATE).edit();
                            editor.putInt(kChannelId, zocId);
                            editor.apply();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // A non-success reply is closed and not retried; the lookup then continues to
                    // login with the current zocId.
                    response.close();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, activity.getString(R.string.connectingError), Toast.LENGTH_LONG).show();

                        }
                    });

                }
                //继续执行
                sdkLogin();
            }
        });
    }

    /**
     * Receives the SDK init result; only 0 starts the channel lookup. The no-argument Handler
     * binds to the looper of the thread that constructs this object, so handleMessage runs there.
     */
    private Handler beforeInitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.i(TAG, "before login handleMessage:" + msg.what);
            switch (msg.what) {
                case 0: {
                    getChannelId();
                }
                default:
                    break;
            }
        }
    };

    @Override
    public void beforeInit(FragmentActivity activity, SDKCallback callback) {
        Log.i(TAG, "beforeInit");

        this.activity = activity;
        beforeInitCallback = callback;

        initSDK();

        mActivity = activity;
    }

    /**
     * Registers the account-switch listener before calling GameUSDK.init; the init outcome arrives
     * later through beforeInitHandler, not as a return value.
     */
    private void initSDK() {
        GameUSDKCheckList.isDebug = true;
        LoggerU.setDebugLevel(3);
        serverName = null;
        level = 0;
        // Both outcomes of a switch logout clear login state and tell the game it was logged out;
        // success sets isSwitch and schedules a delayed login, while failure calls callSwitchUser
        // at once and starts no login.
        GameUSDK.getInstance().setSwitchAccountListener(new GameUSwitchAccountListener() {
            @Override
            public void logoutFail(final int errorCode, final String msg) {
                resetData();
                PlatformInstance.this.callGameLogout();
                PlatformInstance.this.callSwitchUser();
                userInfoTemp = new UserInfo();
                ToastUtil.toast(activity, "登出失败");
                Log.i(TAG, msg);
            }

            @Override
            public void logoutSuccess() {
                Log.i(TAG, "setSwitchAccountListener logout");
                resetData();
                PlatformInstance.this.callGameLogout();
                isSwitch = true;
                userInfoTemp = new UserInfo();
                delayLoginSdk();
            }
        });
        GameUSDK.getInstance().init(activity, new GameUInitListener() {

            @Override
            public void initFail(int errorCode, String msg) {
                Log.e(TAG, "init fail:" + errorCode + "," + msg);
                ToastUtil.toast(PlatformInstance.this.activity, msg);
                // 0 is replaced by -2 because beforeInitHandler treats 0 as success and would
                // start the channel lookup.
                beforeInitHandler.sendEmptyMessage(errorCode == 0 ? -2 : errorCode);
            }


            @Override
            public void initSuccess() {
                Log.i(TAG, "GameUSDK.init()");//the SDK were inited
                beforeInitHandler.sendEmptyMessage(0);
            }
        });
        // A different activity means beforeInit ran again in the same process; confirming the
        // dialog finishes the activity and ends the process.
        if (mActivity != null && !mActivity.equals(activity)) {
            Log.d(TAG, "mActivity not the same");
            showError(activity, "需要重新启动游戏", null, new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    activity.finish();
                    System.exit(0); //杀了进程重启;
                }
            });
        }
    }

    /**
     * Code 0 completes either an account switch or the startup chain, by calling
     * beforeInitCallback with 0; any other code only shows a toast, so beforeInitCallback is not
     * called on failure.
     */
    private Handler loginTokenHandler = new Handler() {//处理SDK登录结果
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.i(TAG, "loginTokenHandler handleMessage:" + msg.what);
            switch (msg.what) {
                case 0: {
                    if (isSwitch) {//切换账号
                        PlatformInstance.this.callSwitchUser();
                        isSwitch = false;
                    } else {
                        if (beforeInitCallback != null) {
                            beforeInitCallback.callback(msg.what, null);
                        }
                    }

                    break;
                }
                default:
                    Toast.makeText(activity, "登录失败", Toast.LENGTH_LONG).show();
                    break;
            }
        }

    };

    @Override
    public void init(FragmentActivity activity, SDKCallback callback) {
        finishInit(0, null);
        callback.callback(0, "");
    }

    @Override
    public void login(FragmentActivity activity, SDKCallback callback) {
        Log.i(TAG, "start login wan37");
        loginCallback = callback;

        JSONObject jsonAll = new JSONObject();
        JSONObject jsonObject = new JSONObject();

        String platformId = GameUSDK.getInstance().getPlatformId();
        final String packageName = activity.getPackageName();
        if (userToken != null) {//登录成功
            Log.i(TAG, "login result: token received");
            try {
                jsonAll.put("code", 0);
                jsonObject.put("pst", userToken);
                jsonObject.put("appid", platformId);
                jsonObject.put("packageName", packageName);
                jsonObject.put("userType", "android");
                jsonAll.put("token", jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.i(TAG, "userLoginRet here: appid=" + platformId + ",packageName=" + packageName);
            //登录ok以后的回调,这里第二个参数就是游戏需要的json字符串
            loginCallback.callback(0, jsonAll.toString());
            setScreenOn(true);
        } else {
            sdkLogin();
        }
    }

    @Override
    public void preCreate(FragmentActivity activity, UserInfo userInfo) {
        Log.i(TAG, "preCreate:" + userInfo);
        if (userInfo.serverName != null) {
            serverName = userInfo.serverName;
        }
        if (userInfo.serverName == null) {
            userInfo.serverName = serverName;
        }
    }

    @Override
    public void preEnter(FragmentActivity activity, UserInfo userInfo) {
        Log.i(TAG, "preEnter:" + userInfo);
        if (userInfo.serverName != null) {
            serverName = userInfo.serverName;
        }
        if (userInfo.serverName == null) {
            userInfo.serverName = serverName;
        }
    }

    @Override
    public void onRegister(FragmentActivity activity, UserInfo userInfo) {
        Log.i(TAG, "onRegister:" + userInfo);
        if (userInfo.serverName != null) {
            serverName = userInfo.serverName;
        }
        if (userInfo.serverName == null) {
            userInfo.serverName = serverName;
        }
        report(activity, userInfo, 1002);
    }

    @Override
    public void onServerSelect(FragmentActivity activity, UserInfo userInfo) {
        Log.i(TAG, "onServerSelect:" + userInfo);
        if (userInfo.serverName != null) {
            serverName = userInfo.serverName;
        }
        if (userInfo.serverName == null) {
            userInfo.serverName = serverName;
        }
    }

    @Override
    public void onLogin(FragmentActivity activity, UserInfo userInfo) {
        Log.i(TAG, "onLogin:" + userInfo);
        // The level at login is the baseline onUpdate compares against; each reported update
        // moves it on.
        level = userInfo.level;
        if (userInfo.serverName != null) {
            serverName = userInfo.serverName;
        }
        if (userInfo.serverName == null) {
            userInfo.serverName = serverName;
        }
        report(activity, userInfo, 1003);
        report(activity, userInfo, 1001);
    }

    @Override
    public void onUpdate(FragmentActivity activity, UserInfo userInfo) {
        Log.i(TAG, "onUpdate:" + userInfo);
        // 只在等级变化时上报
        if (userInfo.level == level) {
            return;
        }
        level = userInfo.level;
        if (userInfo.serverName != null) {
            serverName = userInfo.serverName;
        }
        if (userInfo.serverName == null) {
            userInfo.serverName = serverName;
        }
        report(activity, userInfo, 1004);
    }

    /**
     * The Handler posts to the calling thread's looper; after 3000 ms this path calls
     * logoutCallback with 2 even when sdkLogout's listener already has.
     */
    private void reStartGame() {//延迟后重置数据并通知游戏登出
        Log.i(TAG, "reStartGame!!!");
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                resetData();
                if (logoutCallback != null) {
                    logoutCallback.callback(2, null);
                }
            }
        }, 3000);
    }

    @Override
    public void logout(FragmentActivity activity, SDKCallback callback) {
        Log.i(TAG, "platform.logout()");
        logoutCallback = callback;
        resetData();
        sdkLogout();
        setScreenOn(false);
        reStartGame();
    }

    @Override
    public void doLogout(FragmentActivity activity, SDKCallback callback) {
        Log.i(TAG, "doLogout");
        doLogoutCallback = callback;
    }

    @Override
    public void pay(final FragmentActivity activity,
                    PayInfo payInfo, SDKCallback callback) {
        Log.i(TAG, payInfo.cost + "," + payInfo.itemName + "," + payInfo.id);
        Log.i(TAG, "orderInfo:" + payInfo.orderInfo.toString());
        payCallback = callback;

        if (payInfo.orderInfo != null && payInfo.orderInfo.has("payType")) {
            try {
                payInfo.orderInfo.getString("payType");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        GameUOrder order = new GameUOrder();
        JSONObject orderInfo = payInfo.orderInfo;
        try {
            int money = orderInfo.getInt("money");
            order.setRealPayMoney(money);
            // The ratio is integer division of game coins by money: 600 coins for 6 gives 100, and
            // 650 for 6 gives 108 with the remainder dropped.
            order.setRadio(orderInfo.getInt("game_coin") / money);
            order.setServerId(orderInfo.getInt("sid"));
            // serverName and name may be absent, in which case the sid and actor_id strings stand
            // in, e.g. sid 12 with no serverName gives "12"; the other keys read with getInt or
            // getString must be present.
            order.setServerName(getStringForJson(orderInfo, "serverName", orderInfo.getString("sid")));
            order.setRoleId(orderInfo.getString("actor_id"));
            order.setRoleName(getStringForJson(orderInfo, "name", orderInfo.getString("actor_id")));
            order.setOrderTime(orderInfo.getString("time"));
            order.setSign(orderInfo.getString("sign"));
            order.setCpOrderId(orderInfo.getString("order_no"));
            order.setProductId(orderInfo.getString("product_id"));
            order.setProductName(orderInfo.getString("subject"));
            order.setExt(orderInfo.getString("ext"));

            Log.i(TAG,
                    "cporderId:" + payInfo.id + ","
                            + "setProductId:" + payInfo.itemId + ","
                            + "setProductName:" + payInfo.itemName + "，"
                            + "setRealPayMoney:" + money + ","
                            + "setRadio:" + orderInfo.getInt("game_coin") / money + ","
                            + "setServerId:" + orderInfo.getString("sid") + ","
                            + "setRoleId:" + orderInfo.getString("actor_id") + ","
                            + "setRoleName:" + orderInfo.optString("name") + ","
                            + "setOrderTime:" + orderInfo.getString("time") + "，"
                            + "setSign:" + orderInfo.getString("sign"));
        } catch (JSONException e) {
            // An order missing a required field is not handed to the SDK.
            e.printStackTrace();
            return;
        }
        GameUSDK.getInstance().pay(this.activity, order, new GameUPayListener() {

            @Override
            public void payFail(int errorCode, String result) {
                Log.e(TAG, "pay fail:" + errorCode + "," + result);
                Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
            }


            @Override
            public void paySuccess() {
                payCallback.callback(0, "");
            }
        });
    }

    /**
     * Returns the stored value when the key exists, otherwise defaultValue, and null when that is
     * null as well.
     */
    public String getStringForJson(JSONObject result, String key, String defaultValue) throws JSONException {
        if (result.has(key)) {
            return result.getString(key);
        } else if (defaultValue != null) {
            return defaultValue;
        }
        return null;
    }

    /**
     * Merges ui with userInfoTemp field by field: a set field (non-null, or non-zero for numbers)
     * replaces the cached value, and an unset one is filled from it. E.g. onLogin with serverId
     * "5" and balance 300, then an update with serverId null and balance 0, reports "5" and 300,
     * so a real balance or level of 0 goes out as the cached value. ui itself is changed, so the
     * caller keeps the filled values.
     */
    private void report(FragmentActivity activity, UserInfo ui, int type) {
        Log.i(TAG, "report:" + ui + ", type:" + type);
        if (ui.serverId != null) {
            userInfoTemp.serverId = ui.serverId;
        } else {
            ui.serverId = userInfoTemp.serverId;
        }
        if (ui.serverName != null) {
            userInfoTemp.serverName = ui.serverName;
        } else {
            ui.serverName = userInfoTemp.serverName;
        }
        if (ui.userId != null) {
            userInfoTemp.userId = ui.userId;
        } else {
            ui.userId = userInfoTemp.userId;
        }
        if (ui.name != null) {
            userInfoTemp.name = ui.name;
        } else {
            ui.name = userInfoTemp.name;
        }
        if (ui.balance != 0) {
            userInfoTemp.balance = ui.balance;
        } else {
            ui.balance = userInfoTemp.balance;
        }
        if (ui.level != 0) {
            userInfoTemp.level = ui.level;
        } else {
            ui.level = userInfoTemp.level;
        }
        if (ui.createTime != 0) {
            userInfoTemp.createTime = ui.createTime;
        } else {
            ui.createTime = userInfoTemp.createTime;
        }
        // Last fallback after the cache: the name kept by the role hooks.
        if (ui.serverName == null) {
            ui.serverName = serverName;
        }

        GameUGameData gameUGameData = new GameUGameData();
        gameUGameData.setDataType(type);
        gameUGameData.setZoneId(ui.serverId);
        gameUGameData.setZoneName(ui.serverName);
        gameUGameData.setRoleId(ui.userId);
        gameUGameData.setRoleName(ui.name);
        gameUGameData.setPartyName("");
        // vip is not cached, so it goes out exactly as the caller passed it.
        gameUGameData.setVipLevel(ui.vip + "");
        gameUGameData.setBalance(ui.balance);
        gameUGameData.setRoleLevel(ui.level);
        gameUGameData.setRoleCTime(ui.createTime + "");
        if (type == 1004) {
            gameUGameData.setRoleLevelMTime(System.currentTimeMillis() + "");//游戏玩家升级时的当前时间
        }

        GameUSDK.getInstance().reportData(gameUGameData);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        GameUSDK.getInstance().onConfigurationChanged(newConfig);
    }

    @Override
    public void onRequestPermissionsResult(FragmentActivity activity, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        GameUSDK.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(FragmentActivity activity, int requestCode, int resultCode, Intent data) {
        super.onActivityResult(activity, requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult");
        GameUSDK.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(FragmentActivity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);
        GameUSDK.getInstance().onCreate(activity, savedInstanceState);
        Log.i(TAG, "android onCreate");
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(TAG, "onNewIntent");
        GameUSDK.getInstance().onNewIntent(intent);
    }

    @Override
    public void onResume(FragmentActivity activity) {
        super.onResume(activity);
        Log.i(TAG, "onResume");
        GameUSDK.getInstance().onResume();
    }

    @Override
    public void onStart(FragmentActivity activity) {
        super.onStart(activity);
        GameUSDK.getInstance().onStart();
    }

    @Override
    public void onPause(FragmentActivity activity) {
        super.onPause(activity);
        Log.i(TAG, "onPause");
        GameUSDK.getInstance().onPause();
    }

    @Override
    public void onRestart(FragmentActivity activity) {
        super.onRestart(activity);
        Log.i(TAG, "onRestart");
        GameUSDK.getInstance().onRestart();
    }

    @Override
    public void onStop(FragmentActivity activity) {
        super.onStop(activity);
        Log.i(TAG, "onStop");
        GameUSDK.getInstance().onStop();
    }

    @Override
    public void onDestroy(FragmentActivity activity) {
        super.onDestroy(activity);
        Log.i(TAG, "onDestroy");
        GameUSDK.getInstance().onDestroy();
    }

    /**
     * Clears the logged-in state: userInfo, the token that login checks, and the level baseline.
     * userInfoTemp and serverName are kept, so later reports can still be filled from them.
     */
    private void resetData() {
        userInfo = null;
        userToken = null;
        level = 0;
    }

    @Override
    public void beforeExit(final FragmentActivity activity, final SDKCallback<String> callback) {
        sdkExit(new SDKCallback<String>() {
                    @Override
                    public void callback(int code, String msg) {
                        if (code == 2) {
                            activity.finish();
                            System.exit(1);
                        } else {
                            callback.callback(code, msg);
                        }
                    }
                }
        );
    }

    @Override
    public void openForum(String msg) {
        Log.i(TAG, "openForum");
        GameUSDK.getInstance().performFeature(1);//论坛
    }

    @Override
    public void openGift(String msg) {
        Log.i(TAG, "openForum");
        GameUSDK.getInstance().performFeature(2);//礼包
    }

    /**
     * Only exitSuccess is handled, and it reports code 2.
     */
    private void sdkExit(final SDKCallback callback) {
        GameUSDK.getInstance().exit(activity, new GameUExitListener() {
            @Override
            public void exitSuccess() {
                callback.callback(2, "");
            }
        });
    }

    private void sdkLogout() {
        // Both outcomes clear state and pass code 2 to logoutCallback when one is set; only
        // success goes on to schedule a new login, and without a logoutCallback it tells the game
        // through callGameLogout instead.
        GameUSDK.getInstance().logout(activity, new GameULogoutListener() {
            @Override
            public void logoutFail(final int errorCode, final String msg) {
                resetData();
                if (logoutCallback != null) {
                    logoutCallback.callback(2, null);
                }
                ToastUtil.toast(activity, "登出失败");

            }

            @Override
            public void logoutSuccess() {
                Log.i(TAG, "sdkLogout success");
                resetData();
                if (logoutCallback != null) {
                    logoutCallback.callback(2, null);
                } else {
                    PlatformInstance.this.callGameLogout();
                }
                delayLoginSdk();
            }
        });
    }

    /**
     * Starts the SDK login and returns before it completes; the result reaches loginTokenHandler,
     * not the caller. It is reached from getChannelId, login, and the delayed timer after a logout
     * or account switch.
     */
    public void sdkLogin() {
        GameUSDK.getInstance().login(activity, new GameULoginListener() {

            @Override
            public void loginFail(int errorCode, String msg) {
                userToken = null;
                // 0 is mapped to -2 so that a failure reported with code 0 cannot be taken as
                // success by loginTokenHandler.
                loginTokenHandler.sendEmptyMessage(errorCode == 0 ? -2 : errorCode);
                Log.i(TAG, msg);
            }


            @Override
            public void loginSuccess(GameUser gameUser) {
                // The token is stored before the message is sent, so login finds it once the
                // handler has run; the handler does not read msg.obj.
                userToken = gameUser.getToken();
                Message msg = new Message();
                msg.obj = userToken;
                msg.what = 0;
                loginTokenHandler.sendMessage(msg);
            }

        });
    }


    @Override
    public void afterLogin() {
        super.afterLogin();
        Log.d(TAG, "afterLogin");
    }

}
