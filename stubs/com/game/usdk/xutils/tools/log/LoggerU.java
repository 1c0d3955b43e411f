/*
 * Stand-in for the GameU channel SDK's logger.
 */
package com.game.usdk.xutils.tools.log;

public class LoggerU {
    public static int debugLevel;

    public static void setDebugLevel(int level) {
        debugLevel = level;
    }
}
