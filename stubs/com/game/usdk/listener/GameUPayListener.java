/*
 * Stand-in for a GameU channel SDK listener.
 */
package com.game.usdk.listener;

public interface GameUPayListener {
    void payFail(int errorCode, String msg);
    void paySuccess();
}
