/*
 * Sends one GDPR request. run casts the held relay to RepositoryImpl and builds an erasure subject
 * request from the repository's preferences. It then sends that request through an ApiConnection
 * whose callback is a GdprRequest on the same repository. Errors raised while building or sending
 * are logged, and run returns null.
 */
package io.selvedex.sdk.jobs;

import io.selvedex.sdk.builder.ErasureModelBuilder;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.config2.ActionRelay;
import io.selvedex.sdk.domain.model.SubjectRequest;
import io.selvedex.sdk.engine.AbxControllerImpl;
import io.selvedex.sdk.network.ApiConnection;
import io.selvedex.sdk.repository.GdprRequest;
import io.selvedex.sdk.repository.RepositoryImpl;

public class ActionRequest {
    public ActionRelay job;

    public ActionRequest(ActionRelay job) {
        this.job = job;
    }

    public Void run() {
        // The cast sits outside the try block. If job is not a RepositoryImpl, the
        // ClassCastException reaches the caller instead of being logged.
        RepositoryImpl repository = (RepositoryImpl) job;

        try {
            ApiConnection apiCallback = new ApiConnection<>(new GdprRequest(repository), repository.preferences);
            SubjectRequest subjectRequest = new ErasureModelBuilder(repository.preferences).build();
            // The cast of repository.component to AbxControllerImpl is inside the try block, so a
            // failure there is caught and logged.
            apiCallback.execute(((AbxControllerImpl) repository.component).getRequestFactory().createGdprRequest(subjectRequest), false);
        } catch (Exception e) {
            AbxLog.e("GDPR Request Error: ", e, true);
        }

        return null;
    }
}
