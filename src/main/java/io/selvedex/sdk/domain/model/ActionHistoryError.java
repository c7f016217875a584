/*
 * Each constant carries a fixed message, and getError turns that message into a failed Result for
 * any value type.
 */
package io.selvedex.sdk.domain.model;

/**
 * Failures of the action history calls, each with its message.
 */
public enum ActionHistoryError {
    SQLITE_QUERY_ERROR("Action history local database query failed."),
    SYNC_SERVER_ERROR("Action history sync with the server failed."),
    NULL_RESPONSE_ERROR("Action history server response is null."),
    NULL_ACTION_HISTORY_API_MODEL_ERROR("Action history request model could not be built."),
    DELETE_REMOTE_DB_FAIL_ERROR("Deleting action history on the server failed."),
    NO_APPKEY_ERROR("App key is not set."),
    NULL_ID_ERROR("Neither ADID nor user id is available.");

    private final String errorMessage;

    ActionHistoryError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Each call wraps the message in a new Exception inside an Error. An onFailure handler gets
     * the message back through getMessage, and the type parameter lets the same constant fail a
     * Result of any type.
     */
    public <T> Result<T> getError() {
        return Error.of(getErrorMessage());
    }
}
