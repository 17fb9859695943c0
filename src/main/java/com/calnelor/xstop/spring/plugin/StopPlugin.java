/*
 * Shutdown hooks whose defaults report UP for readiness and liveness, while setReadiness and
 * preStop do nothing unless overridden.
 */
package com.calnelor.xstop.spring.plugin;

import com.calnelor.xstop.spring.model.Status;

public interface StopPlugin {

    default Status getReadiness() {
        return Status.UP;
    }

    default void setReadiness(Status status) {
    }

    default Status getLiveness() {
        return Status.UP;
    }

    default void preStop() {
    }

}
