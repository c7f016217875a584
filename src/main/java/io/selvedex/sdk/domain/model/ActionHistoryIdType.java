package io.selvedex.sdk.domain.model;

/**
 * Which id an action history request is keyed by.
 */
public enum ActionHistoryIdType {
    /**
     * Keyed by ADID; NULL_ID_ERROR covers the case where neither id exists.
     */
    ADID,
    USER_ID
}
