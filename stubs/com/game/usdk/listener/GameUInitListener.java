/*
 * Stand-in for a GameU channel SDK listener.
 */
package com.game.usdk.listener;

public interface GameUInitListener {
    void initFail(int errorCode, String msg);
    void initSuccess();
}
