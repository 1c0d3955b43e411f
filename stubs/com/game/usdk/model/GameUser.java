/*
 * Stand-in for the GameU channel SDK's signed-in user.
 */
package com.game.usdk.model;

public class GameUser {
    private String token;

    public GameUser(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
