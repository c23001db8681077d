package com.zenrilin.recorder;

/**
 * The service base under the name MonService uses; it is SyncService.
 */
public abstract class LogcatService extends SyncService {
}
