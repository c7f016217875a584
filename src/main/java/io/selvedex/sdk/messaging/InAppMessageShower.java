package io.selvedex.sdk.messaging;

import io.selvedex.sdk.attribution.AttributionResult;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.controller.PushContext;
import io.selvedex.sdk.controller.SdkController;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Error;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.push.PushController;

/**
 * Static facade for the in-app message calls. It submits them to the live SdkController, which is
 * the core of the PushContext registered with PushController.
 */
public final class InAppMessageShower {

    /**
     * Static-only facade; it has no instances.
     */
    private InAppMessageShower() {
    }

    /** Receives the answer of a request made with a callback. */
    public interface ActionCallback {
        void onResult(AttributionResult result);
    }

    /** Colour of the notification light. */
    public enum NotificationLightColor {
        WHITE, RED, BLACK, BLUE, GREEN, YELLOW
    }

    /** Fetches the in-app message campaigns from the server into the local store. */
    public static void fetchInAppMessage(Completion<Result<Empty>> completion) {
        // actionName is used only in the log line and the error message.
        SdkController controller = getController("fetchInAppMessage", completion);
        if (controller != null) {
            controller.submit(SdkController.Action.FETCH_IN_APP_MESSAGE, completion);
        }
    }

    /** Shows the stored in-app message of the given campaign. */
    public static void showInAppMessage(String campaignId, Completion<Result<Empty>> completion) {
        SdkController controller = getController("showInAppMessage", completion);
        if (controller != null) {
            controller.submit(SdkController.Action.OPEN_IN_APP_MESSAGE, campaignId, completion);
        }
    }

    /**
     * Returns the SdkController of the registered PushContext. Without one, the call is logged and
     * the completion, if any, gets an Error.
     */
    private static SdkController getController(String actionName, Completion<Result<Empty>> completion) {
        // Read once into a local, so the check and the cast below use the same reference even if
        // another thread replaces it.
        PushContext pushContext = PushController.getInstance().pushContext;
        // instanceof also rejects a null core, so both the null and the wrong-type cases take the
        // error path.
        if (pushContext != null && pushContext.core instanceof SdkController) {
            return (SdkController) pushContext.core;
        }
        String message = actionName + ": the SDK is not initialized";
        AbxLog.w(message, true);
        if (completion != null) {
            // The completion fails synchronously on the caller's thread before null is returned.
            // Callers must stop on null.
            completion.handle(Error.of(message));
        }
        return null;
    }
}
