/*
 * Registered only when Actuator's HealthEndpoint class is present, and overrides only getLiveness.
 * It maps the overall Actuator health to this module's Status: UP stays UP, and any other Actuator
 * status, such as OUT_OF_SERVICE, becomes DOWN.
 */
package com.calnelor.xstop.spring.plugin.impl;

import com.calnelor.xstop.spring.model.Status;
import com.calnelor.xstop.spring.plugin.StopPlugin;

import org.springframework.boot.actuate.health.HealthEndpoint;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnClass(HealthEndpoint.class)
public class LivenessStopPlugin implements StopPlugin {

  private final HealthEndpoint healthEndpoint;

  public LivenessStopPlugin(final HealthEndpoint healthEndpoint) {
    this.healthEndpoint = healthEndpoint;
  }

  @Override
  public Status getLiveness() {
    return healthEndpoint.health().getStatus() == org.springframework.boot.actuate.health.Status.UP ? Status.UP
        : Status.DOWN;
  }

}
