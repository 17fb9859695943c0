/*
 * Aggregates every StopPlugin bean that Spring injects. Readiness and liveness are UP only when
 * all plugins report UP; an empty list yields UP because allMatch on an empty stream is true.
 * setReadiness passes the status to each plugin in list order. preStop runs each plugin's hook
 * first, then sleeps one second per count of timeout while logging a countdown.
 */
package com.calnelor.xstop.spring.service;

import com.calnelor.xstop.spring.model.Status;
import com.calnelor.xstop.spring.plugin.StopPlugin;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@Slf4j
public class StopService {


  private final List<StopPlugin> stopPlugins;

  public StopService(final List<StopPlugin> stopPlugins) {
    this.stopPlugins = stopPlugins;
    log.info("xStop: {} plugin(s) has been loaded", stopPlugins.size());
    stopPlugins.forEach(plugin -> log.info("xStop plugin: {}", plugin.getClass().getSimpleName()));
  }

  public Status getReadiness() {
    return this.stopPlugins.stream().allMatch(t -> t.getReadiness() == Status.UP) ? Status.UP : Status.DOWN;
  }

  public Status getLiveness() {
    return this.stopPlugins.stream().allMatch(t -> t.getLiveness() == Status.UP) ? Status.UP : Status.DOWN;
  }

  public void setReadiness(final Status status) {
    log.info("xStop: readiness is set to [{}]", status);
    for (var stopPlugin : this.stopPlugins) {
      stopPlugin.setReadiness(status);
    }
  }

  /*
   * runs every plugin's pre-stop, then blocks for timeout seconds
   */
  public void preStop(final int timeout) {
    log.info("xStop preStop: is in plugin phrase");
    for (var stopPlugin : this.stopPlugins) {
      stopPlugin.preStop();
    }

    log.info("xStop preStop: is in waiting phrase");
    try {
      // For example, a timeout of 3 logs 3, 2 and 1 with a one-second sleep after each, then logs
      // 0, taking about 3 seconds; zero or a negative value skips the sleeps.
      for (int i = timeout; i > 0; i--) {
        log.info("xStop preStop: is remaining {}s before timeout", i);
        Thread.sleep(1000);
      }
      // Any Throwable, including an interrupt during sleep, ends the wait early, and nothing is
      // rethrown to the caller.
      log.info("xStop preStop: is remaining {}s before timeout", 0);
    } catch (Throwable ignore) {

    }
  }
}
