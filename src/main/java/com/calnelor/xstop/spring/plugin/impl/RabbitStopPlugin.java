/*
 * Registered only when Spring AMQP's listener registry class is present, and ties readiness to
 * Rabbit listener consumption: DOWN stops the registry, UP starts it, and pre-stop requests DOWN.
 */
package com.calnelor.xstop.spring.plugin.impl;

import com.calnelor.xstop.spring.model.Status;
import com.calnelor.xstop.spring.plugin.StopPlugin;

import org.springframework.amqp.rabbit.listener.RabbitListenerEndpointRegistry;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnClass(RabbitListenerEndpointRegistry.class)
public class RabbitStopPlugin implements StopPlugin {

  private final RabbitListenerEndpointRegistry registry;
  /**
   * Starts as UP, taking the listeners as running, so an early UP request changes nothing.
   */
  private Status status = Status.UP;

  public RabbitStopPlugin(final RabbitListenerEndpointRegistry registry) {
    this.registry = registry;
  }

  @Override
  public void setReadiness(final Status status) {
    // Skips a repeated request, so the registry is stopped or started only on a real change of
    // state.
    if (this.status == status) {
      return;
    }

    this.status = status;

    if (status == Status.UP) {
      this.registry.start();
    } else if (status == Status.DOWN) {
      this.registry.stop();
    }
  }

  @Override
  public void preStop() {
    setReadiness(Status.DOWN);
  }
}
