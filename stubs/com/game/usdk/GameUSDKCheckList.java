/*
 * Stand-in for the GameU channel SDK's debug switch.
 */
package com.game.usdk;

public class GameUSDKCheckList {
    public static boolean isDebug = false;
}
