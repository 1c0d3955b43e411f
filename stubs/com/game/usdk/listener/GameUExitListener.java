/*
 * Stand-in for a GameU channel SDK listener.
 */
package com.game.usdk.listener;

public interface GameUExitListener {
    void exitSuccess();
}
