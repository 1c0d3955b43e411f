/*
 * Stand-in for the Egret engine, which runs the game and is not part of this library. It keeps
 * each runtime interface by name so the game's side can call one with a message, and keeps what
 * callEgretInterface sends to the game, in order, for the game's side to read.
 */
package org.egret.egretframeworknative.engine;

import com.taldario.androidegret.IRuntimeInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EgretGameEngine {
    private final Map<String, IRuntimeInterface> interfaces = new HashMap<String, IRuntimeInterface>();

    /**
     * What was sent to the game, each as "event:message".
     */
    public final List<String> sentToGame = new ArrayList<String>();

    public void setRuntimeInterface(String name, IRuntimeInterface runtimeInterface) {
        interfaces.put(name, runtimeInterface);
    }

    public void callEgretInterface(String name, String message) {
        sentToGame.add(name + ":" + message);
    }

    /**
     * The game's side: calls the interface registered under name. Returns false when none is.
     */
    public boolean callFromGame(String name, String message) {
        IRuntimeInterface runtimeInterface = interfaces.get(name);
        if (runtimeInterface == null) {
            return false;
        }
        runtimeInterface.callback(message);
        return true;
    }
}
