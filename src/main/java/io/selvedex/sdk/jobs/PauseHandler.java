/*
 * When run, drains the repository's event buffer, passing a completion that does nothing unless
 * replaced.
 */
package io.selvedex.sdk.jobs;

import io.selvedex.sdk.config2.ActionRelay;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.repository.RepositoryImpl;

public class PauseHandler {

    public ActionRelay job;
    /**
     * Public and non-final, so a caller can swap in its own completion before run to observe the
     * drain result.
     */
    public Completion<Result<Empty>> completion;

    public PauseHandler(ActionRelay job) {
        this.job = job;
        // The no-op default means run never hands drainEventBuffer a null completion from this
        // class.
        completion = result -> {};
    }

    public Void run() {
        RepositoryImpl repository = (RepositoryImpl) job;
        repository.drainEventBuffer(completion);

        return null;
    }
}
