/*
 * Extends IDataModel with one method that returns a URL as a string.
 */
package io.selvedex.sdk.event;

import io.selvedex.sdk.domain.model.IDataModel;

public interface Request extends IDataModel {
    String getUrlString();
}
