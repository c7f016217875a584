/*
 * Lists the identifier kinds ADID, LOG_ID and NONE as constants.
 */
package io.selvedex.sdk.domain.model;

public enum IdType {
    ADID, LOG_ID, NONE
}
