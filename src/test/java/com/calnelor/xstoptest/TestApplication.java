package com.calnelor.xstoptest;

import java.util.concurrent.atomic.AtomicReference;

import org.springframework.amqp.rabbit.annotation.Queue;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * The host application of the tests, outside the xstop package: the library arrives through its
 * auto-configuration.
 */
@SpringBootApplication
public class TestApplication {

  /**
   * Tests switch the health through this static field and must reset it afterwards.
   */
  public static final AtomicReference<Health> HEALTH = new AtomicReference<>(Health.up().build());

  @Bean
  HealthIndicator switchableHealth() {
    // The reference is read on every health check, so a new value takes effect at once.
    return HEALTH::get;
  }

  /**
   * The container does not start with the context, so the plugin tests can watch xStop start it.
   */
  @RabbitListener(id = "orders", autoStartup = "false",
      queuesToDeclare = @Queue(name = "xstop-test-orders", durable = "false", autoDelete = "true"))
  public void onOrder(final String order) {
  }
}
