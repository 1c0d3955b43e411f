/*
 * Connects an Egret native game engine to an Android activity and a platform SDK. connectEgret
 * registers a "__hs" handshake handler and then, through initSdkEvents, named runtime interfaces
 * that route each JavaScript event into an overridable hook; most hooks are empty here. Native
 * results go back to the script side through callEgretInterface. SDK initialisation is
 * asynchronous: callbacks registered early wait in a list until finishInit records a result and
 * replays it. User data passed to several entry points is merged by updateUserInfo. Static helpers
 * show and track modal error dialogs.
 */
package com.taldario.androidegret;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.egret.egretframeworknative.engine.EgretGameEngine;
import org.json.JSONException;
import org.json.JSONObject;

public class Platform {
    public String TAG = "Platform";

    private static String ZOO_URL = "http://platform.example/game/{game}/{channel}";
    private static String ZOO_URL_TEST = "http://test.platform.example/game/{game}/{channel}";
    /**
     * Pay URL templates; getPayURL picks the test one when isDebug is true and fills {game} and
     * {channel} from appId and zocId.
     */
    private static String ZOO_PAY_URL = "http://platform.example/sdk/payresult/{game}/{channel}";
    private static String ZOO_PAY_URL_TEST = "http://test.platform.example/sdk/payresult/{game}/{channel}";
    public static String loadUrl = "http://assets.example/game/zipurl-native.json";

    /**
     * Every dialog opened by showError is added here and removed on confirm or by hideAllError.
     * The iterator of this list walks a snapshot, so hideAllError can remove entries while
     * looping.
     */
    private static CopyOnWriteArrayList<SweetAlertDialog> dialogs = new CopyOnWriteArrayList<SweetAlertDialog>();

    /**
     * 游戏版本号
     */
    public static int getVersionCode(Context context) {
        // Stays 0 if the package lookup throws, so callers get 0 rather than an exception.
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        return versionCode;
    }

    /**
     * 游戏版本名称
     */
    public static String getVersionName(Context context) {
        // Stays "" on failure; callers never receive an exception from this lookup.
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        return versionName;
    }

    protected EgretGameEngine gameEngine;

    protected UserInfo userInfo;

    protected FragmentActivity activity;

    public String initMessages;

    /**
     * Becomes true only in finishInit and is never reset here; it decides whether
     * callbackAfterSDKInit answers at once or queues.
     */
    protected boolean isSDKInit = false;
    public int zocId = 0;
    public int appId = 0;
    public String sdkName;
    public boolean isDebug = false;

    /**
     * The result recorded by finishInit, replayed unchanged to every init callback, including ones
     * registered after init finished.
     */
    private int _initCode;
    private String _initData;

    /**
     * Callbacks waiting for finishInit. The list is emptied after firing, so each queued callback
     * runs once.
     */
    private List<SDKCallback> _initCallbacks;

    public Platform() {
        _initCallbacks = new ArrayList<SDKCallback>(1);
    }

    public Platform(FragmentActivity activity) {
        this.activity = activity;
        this._initCallbacks = new ArrayList<SDKCallback>(1);
    }

    /**
     * Fires the queued callbacks in registration order with the stored code and data, then clears
     * the list.
     */
    private void callInitCallback() {
        for (SDKCallback callback : _initCallbacks) {
            callback.callback(_initCode, _initData);
        }
        _initCallbacks.clear();
    }


    /**
     * Dismisses and forgets every tracked dialog, whatever its listener would have done.
     */
    public static void hideAllError() {
        for (SweetAlertDialog dialog : dialogs) {
            dialog.dismissWithAnimation();
            dialogs.remove(dialog);
        }
    }
    /**
     * Reads the gameEngine field, not the engine passed to connectEgret, so setGameEngine must
     * have been called first. Registering a name again replaces the earlier handler for it.
     */
    private void initSdkEvents() {
        gameEngine.setRuntimeInterface("__login_success", new IRuntimeInterface() {
            @Override
            public void callback(String s) {
                loginSuccess(s);
            }
        });
        gameEngine.setRuntimeInterface("__login_failure", new IRuntimeInterface() {
            @Override
            public void callback(String s) {
                loginFailure(s);
            }
        });
        gameEngine.setRuntimeInterface("__share", new IRuntimeInterface() {
            @Override
            public void callback(String s) {
                share(s);
            }
        });

        gameEngine.setRuntimeInterface("__set_share_info", new IRuntimeInterface() {
            @Override
            public void callback(String s) {
                set_share_info(s);
            }
        });


        gameEngine.setRuntimeInterface("__follow", new IRuntimeInterface() {
            @Override
            public void callback(String s) {
                follow(s);
            }
        });

        gameEngine.setRuntimeInterface("__init_response", new IRuntimeInterface() {
            @Override
            public void callback(String s) {
                initResponse(s);
            }
        });

        gameEngine.setRuntimeInterface("__open_forum", new IRuntimeInterface() {
            @Override
            public void callback(String s) {
                openForum(s);
            }
        });

        gameEngine.setRuntimeInterface("__open_gift", new IRuntimeInterface() {
            @Override
            public void callback(String s) {
                openGift(s);
            }
        });

    }

    public static void showError(FragmentActivity activity, String title) {
        showError(activity, title, null, null, null);
    }

    public static void showError(FragmentActivity activity, String title, String content) {
        showError(activity, title, content, null, null);
    }

    public static void showError(FragmentActivity activity, String title, String content, SweetAlertDialog.OnSweetClickListener onSweetClickListener) {
        showError(activity, title, content, null, onSweetClickListener);
    }
    /**
     * The dialog cannot be cancelled by back or outside touch, so the confirm button is the only
     * way out. okText falls back to the R.string.ok resource when null. On confirm the caller's
     * listener runs first with this dialog, then the dialog is dismissed and removed from
     * tracking.
     */
    public static void showError(FragmentActivity activity, String title, String content, String okText, SweetAlertDialog.OnSweetClickListener onSweetClickListener) {
        final SweetAlertDialog dialog = new SweetAlertDialog(activity, SweetAlertDialog.NORMAL_TYPE);
        dialog.setCancelable(false);
        dialog.setTitleText(title);
        dialog.setContentText(content);
        dialog.setConfirmText(okText != null ? okText : activity.getResources().getString(R.string.ok));
        dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                if (onSweetClickListener != null) {
                    onSweetClickListener.onClick(dialog);
                }
                dialog.dismissWithAnimation();
                dialogs.remove(dialog);
            }
        });
        dialog.show();
        dialogs.add(dialog);
    }

    public void afterInit() {

    }

    /**
     * The default reports success (code 0, no data) at once; subclasses that need setup before
     * init override this.
     */
    public void beforeInit(FragmentActivity activity, SDKCallback callback) {
        this.activity = activity;
        callback.callback(0, null);
    }

    public void callEgretEvent(String event, String message) {
        callEgretEvent(gameEngine, event, message);
    }

    public void callEgretEvent(EgretGameEngine gameEngine, String event, String message) {
         gameEngine.callEgretInterface(event, message);
    }

    /**
     * Example: a callback added before init is queued; when finishInit(0, "ok") runs it receives
     * (0, "ok"). A callback added afterwards gets (0, "ok") straight away.
     */
    public void callbackAfterSDKInit(SDKCallback callback) {
        Log.i(TAG,  "callbackAfterSDKInit:" + isSDKInit);
        if (isSDKInit) {
            callback.callback(_initCode, _initData);
        } else {
            _initCallbacks.add(callback);
        }
    }

    /**
     * When the script sends "__hs", the native side echoes a JSON object {msg, isDebug, zocId}
     * back on the same event and passes the same object to callback with code 0. Example: message
     * "hi", zocId 3, debug off gives {"msg":"hi","isDebug":false,"zocId":3}. A JSON error shows an
     * error dialog instead, and the callback is not called.
     */
    public void connectEgret(final FragmentActivity activity, final EgretGameEngine gameEngine, final int zocId, final boolean isDebug, final SDKCallback<JSONObject> callback) {
        this.zocId = zocId;
        this.isDebug = isDebug;
        gameEngine.setRuntimeInterface("__hs", new IRuntimeInterface() {
            public void callback(String message) {
                Log.i(TAG, "__hs" + message);
                JSONObject json = new JSONObject();
                try {
                    json.put("msg", message);
                    json.put("isDebug", isDebug);
                    json.put("zocId", zocId);
                    gameEngine.callEgretInterface("__hs", json.toString());
                    callback.callback(0, json);
                } catch (JSONException e) {
                    e.printStackTrace();
                    showError(activity, "can not connect egret:" + e.getMessage(), null);
                }
            }
        });

        initSdkEvents();
    }


    public void follow(String s) {

    }

    /**
     * Example: isDebug false, appId 12, zocId 3 gives the release template with {game} replaced by
     * 12 and {channel} by 3. appId defaults to 0 unless something sets it first.
     */
    public String getPayURL() {
        return (isDebug ? ZOO_PAY_URL_TEST : ZOO_PAY_URL).replace("{game}", "" + appId).replace("{channel}", "" + zocId);
    }

    public void init(FragmentActivity activity, SDKCallback callback) {

    }

    /**
     * The flag and result are stored before the queue is drained, so a callback that registers
     * another callback during the drain gets an immediate answer.
     */
    protected void finishInit(int code, String message) {
        isSDKInit = true;
        _initCode = code;
        _initData = message;
        callInitCallback();
    }

    public void initResponse(String s) {

    }

    public void logout(FragmentActivity activity, SDKCallback callback) {

    }

    public void openForum(String s) {

    }

    public void openGift(String s) {

    }

    /**
     * The URL goes to whatever activity handles ACTION_VIEW for it. startActivity throws
     * ActivityNotFoundException if no activity can handle it.
     */
    public void openUrl(FragmentActivity activity, String url) {
        Log.i(TAG, "openUrl:" + url);
        Uri uri = Uri.parse(url);
        activity.startActivity(new Intent(Intent.ACTION_VIEW,uri));
    }

    /**
     * Returns null instead of throwing on malformed JSON, so callers must check for null.
     */
    public JSONObject parse(String str) {
        try {
            return new JSONObject(str);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void doLogout(FragmentActivity activity, SDKCallback callback) {

    }

    public void pay(FragmentActivity activity, PayInfo payInfo, SDKCallback callback) {

    }

    /**
     * Each of these user entry points only merges the given UserInfo into the stored one.
     */
    public void preCreate(FragmentActivity activity, UserInfo userInfo) {
        updateUserInfo(userInfo);
    }

    public void preEnter(FragmentActivity activity, UserInfo userInfo) {
        updateUserInfo(userInfo);
    }

    public void registerEgretEvent(String event, SDKCallback<String> sdkCallback) {
        registerEgretEvent(gameEngine, event, sdkCallback);
    }

    /**
     * The SDK callback always receives code 0 and the raw string from the script, without parsing
     * it.
     */
    public void registerEgretEvent(EgretGameEngine gameEngine, String event, SDKCallback<String> sdkCallback) {
        gameEngine.setRuntimeInterface(event, new IRuntimeInterface() {
            @Override
            public void callback(String s) {
                sdkCallback.callback(0, s);
            }
        });
    }

    /**
     * Sends {"code": code} on "__exit". beforeExit uses -3 when the player cancels and 0 when the
     * player confirms.
     */
    public void responseExitToJs(int code) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            callEgretEvent("__exit", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            showError(activity, "can not connect egret:" + e.getMessage(), null);
        }
    }

    /**
     * These send methods forward the string unchanged, and they need gameEngine to be set.
     */
    public void sendFollowCallback(String s) {
        gameEngine.callEgretInterface("__follow_callback", s);
    }
    public void sendLoginFailureCallback(String s) {
        gameEngine.callEgretInterface("__login_failure_callback", s);
    }
    public void sendShareCallback(String s) {
        gameEngine.callEgretInterface("__share_callback", s);
    }

    /**
     * Only changes the window's keep-screen-on flag; with no activity it just prints a message and
     * does nothing.
     */
    public void setScreenOn(boolean isScreenOn) {
        if (activity == null) {
            System.out.print("activity is empty");
        } else {
            if (isScreenOn) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    /**
     * Each button first closes the dialog and reports to the script via responseExitToJs, then
     * calls sdkCallback. The code is 1 for "not yet" and 2 for confirm, and the data is null.
     */
    public void beforeExit(FragmentActivity activity, SDKCallback<String> sdkCallback) {
        final SweetAlertDialog dialog = new SweetAlertDialog(activity, SweetAlertDialog.NORMAL_TYPE);
        dialog.setTitleText(activity.getString(R.string.tips))
                .setContentText(activity.getString(R.string.ready_to_exit))
                .setCancelText(activity.getString(R.string.notyet))
                .setConfirmText(activity.getString(R.string.ok))
                .showCancelButton(true)
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        dialog.cancel();
                        responseExitToJs(-3);
                        sdkCallback.callback(1, null);
                    }
                })
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    public void onClick(SweetAlertDialog sDialog) {
                        dialog.cancel();
                        responseExitToJs(0);
                        sdkCallback.callback(2, null);
                    }
                })
                .show();
    }

    /**
     * Stores the callback in the public doExitCallback field for later use.
     */
    public void doExit(FragmentActivity activity, SDKCallback doExitCallback) {
        this.doExitCallback = doExitCallback;
    }

    public void set_share_info(String s) {

    }

    public void setGameEngine(EgretGameEngine gameEngine) {
        this.gameEngine = gameEngine;
    }

    public void share(String s) {
    }

    /**
     * Both notifications carry an empty payload; only the event name matters.
     */
    public void callSwitchUser() {
        gameEngine.callEgretInterface("__switch_user", "");
    }

    public void callGameLogout() {
        gameEngine.callEgretInterface("__beLogout", "");
    }


    public void login(FragmentActivity activity, SDKCallback callback) {
    }

    public void afterLogin() {
    }

    public void loginFailure(String message) {

    }

    public void loginSuccess(String message) {

    }

    /**
     * On the first call the passed object itself becomes the stored one, with no copy. After that,
     * fields are merged: strings overwrite only when non-null; createTime and serverIdNum
     * overwrite only when non-zero; level and vip only rise; rank changes when positive and
     * different. Example: stored level 10, incoming 8 or 0 keeps 10, incoming 12 gives 12. Once a
     * value is stored, info must not be null.
     */
    private void updateUserInfo(UserInfo info) {
        if (this.userInfo == null) {
            this.userInfo = info;
            return;
        }
        if (info.uid != null) {
            this.userInfo.uid = info.uid;
        }
        if (info.userId != null) {
            this.userInfo.userId = info.userId;
        }
        if (info.serverId != null) {
            this.userInfo.serverId = info.serverId;
        }
        if (info.serverName != null) {
            this.userInfo.serverName = info.serverName;
        }
        if (info.createTime != 0) {
            this.userInfo.createTime = info.createTime;
        }

        if (info.channelUserId != null) {
            this.userInfo.channelUserId = info.channelUserId;
        }

        if (info.sex != null) {
            this.userInfo.sex = info.sex;
        }

        if (info.friendParams != null) {
            this.userInfo.friendParams = info.friendParams;
        }

        if (info.serverIdNum != 0 && info.serverIdNum != this.userInfo.serverIdNum) {
            this.userInfo.serverIdNum = info.serverIdNum;
        }

        if (info.level > 0 && info.level > this.userInfo.level) {
            this.userInfo.level = info.level;
        }

        if (info.vip > 0 && info.vip > this.userInfo.vip) {
            this.userInfo.vip = info.vip;
        }

        if (info.rank > 0 && info.rank != this.userInfo.rank) {
            this.userInfo.rank = info.rank;
        }

    }

    public void onLogin(FragmentActivity activity, UserInfo userInfo) {
        updateUserInfo(userInfo);
    }

    public void onUpdate(FragmentActivity activity, UserInfo userInfo) {
        updateUserInfo(userInfo);
    }

    public void onPay(FragmentActivity activity, PayInfo payInfo, UserInfo userInfo) {
        updateUserInfo(userInfo);
    }

    public void onRegister(FragmentActivity activity, UserInfo userInfo) {
        updateUserInfo(userInfo);
    }

    public void onServerSelect(FragmentActivity activity, UserInfo userInfo) {
        updateUserInfo(userInfo);
    }

    /**
     * Activity lifecycle and system hooks are empty here; subclasses override the ones their SDK
     * needs.
     */
    public void onCreate(FragmentActivity activity, Bundle bundle) {

    }

    public void onResume(FragmentActivity activity) {

    }

    public void onStart(FragmentActivity activity) {

    }

    public void onPause(FragmentActivity activity) {

    }


    public void onStop(FragmentActivity activity) {

    }


    public void onRestart(FragmentActivity activity) {

    }

    public void onDestroy(FragmentActivity activity) {

    }

    public void onNewIntent(Intent intent) {

    }

    public void onBackPressed() {
    }

    public void onActivityResult(FragmentActivity activity, int requestCode, int resultCode, Intent data) {

    }

    public void onRequestPermissionsResult(FragmentActivity activity, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

    }

    public void onConfigurationChanged(Configuration newConfig) {

    }

    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Set by doExit.
     */
    public SDKCallback doExitCallback;

    /**
     * Returns false unless a subclass overrides it.
     */
    public boolean keyDown(FragmentActivity activity, int keyCode, KeyEvent event) {

        return false;
    }

    public void marketFeedback(FragmentActivity activity, String userId) {
    }
}
