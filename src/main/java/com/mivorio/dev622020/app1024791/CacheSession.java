package com.mivorio.dev622020.app1024791;

/**
 * A screen's session with the audio cache service; the screen drops it when the service
 * disconnects.
 */
public class CacheSession {
}
