package com.taldario.androidegret;

/**
 * Handler for one message the game sends through the engine's runtime interface.
 */
public interface IRuntimeInterface {
    void callback(String message);
}
