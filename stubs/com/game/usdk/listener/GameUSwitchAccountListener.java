/*
 * Stand-in for a GameU channel SDK listener.
 */
package com.game.usdk.listener;

public interface GameUSwitchAccountListener {
    void logoutFail(int errorCode, String msg);
    void logoutSuccess();
}
