/*
 * Base class for the view factories that show builds. It keeps the DAO and SDK component passed
 * in, and exposes the message it holds through getMessage, which cacheShownMessage reads when a
 * message closes.
 */
package io.selvedex.sdk.inappmessage;

import io.selvedex.sdk.controller.SdkComponentProvider;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.ui.inappmessage.InAppMessageDao;
import io.selvedex.sdk.ui.inappmessage.InAppMessageViewFactory;

public abstract class InAppMessageState implements InAppMessageViewFactory {

    public DfnInAppMessage message;
    public InAppMessageDao store;
    public SdkComponentProvider config;

    public InAppMessageState(InAppMessageDao store, SdkComponentProvider config) {
        this.store = store;
        this.config = config;
    }

    @Override
    public DfnInAppMessage getMessage() {
        return message;
    }
}
