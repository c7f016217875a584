/*
 * Callback interface that receives the activity and the close reason when an in-app message
 * closes.
 */
package io.selvedex.sdk.inappmessage;

import android.app.Activity;

import io.selvedex.sdk.domain.model.InAppCloseReason;

public interface InAppMessageListener {

    void onClose(Activity activity, InAppCloseReason reason);
}
