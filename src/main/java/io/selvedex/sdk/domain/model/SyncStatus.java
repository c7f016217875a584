/*
 * Lists five sync states: NORMAL plus synced and unsynced init-restart and delete.
 */
package io.selvedex.sdk.domain.model;

public enum SyncStatus {
    NORMAL, INIT_RESTART_SYNCED, INIT_RESTART_NOT_SYNCED, DELETE_NOT_SYNCED, DELETE_SYNCED,
}
