/*
 * Stand-in for a GameU channel SDK listener.
 */
package com.game.usdk.listener;

import com.game.usdk.model.GameUser;

public interface GameULoginListener {
    void loginFail(int errorCode, String msg);
    void loginSuccess(GameUser user);
}
