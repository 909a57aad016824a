/*
 * Two game events; tests see each one arrive under its constant name.
 */
package com.opera.ognsdk.common;

/**
 * Events a game sends with OGN.sendEvent; the name is what is posted and stored.
 */
public enum Event {
    GAME_START,
    GAME_END
}
