package com.mivorio.dev622020.app1024791;

/**
 * How the user prefers tracks to be played.
 */
public enum PlayerPreference {
    STREAM
}
