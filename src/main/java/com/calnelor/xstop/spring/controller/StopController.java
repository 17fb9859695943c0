/*
 * Serves REST endpoints under /x-stop. The readiness and liveness endpoints return the status
 * aggregated by StopService, with 200 when it is UP and 403 otherwise; startup reuses liveness.
 * The write endpoints change readiness or run the pre-stop hook only when the request's remote
 * host matches a loopback form, and otherwise return 400 "BAD IP". Pre-stop blocks the request
 * thread until StopService finishes its timed wait.
 */
package com.calnelor.xstop.spring.controller;

import com.calnelor.xstop.spring.model.Status;
import com.calnelor.xstop.spring.service.StopService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashSet;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/x-stop")
public class StopController {

  /**
   * Matched exactly against getRemoteHost; the IPv6 entry is the full eight-group loopback form.
   */
  private static final Set<String> LOCAL_ADDR = new HashSet<>();
  private final StopService stopService;
  /**
   * Used only to fill in the help text; it falls back to 8080 when server.port is unset.
   */
  @Value("${server.port:8080}")
  private int port;

  static {
    LOCAL_ADDR.add("0:0:0:0:0:0:0:1");
    LOCAL_ADDR.add("127.0.0.1");
    LOCAL_ADDR.add("localhost");
  }

  public StopController(final StopService stopService) {
    this.stopService = stopService;
  }

  @GetMapping("/readiness")
  public ResponseEntity<String> readiness() {
    var status = stopService.getReadiness();

    if (status == Status.UP) {
      return ResponseEntity.ok(status.name());
    }

    // Any non-UP status gets 403, so a probe that treats non-2xx as failure sees the instance as
    // not ready.
    return new ResponseEntity<>(status.name(), HttpStatus.FORBIDDEN);
  }

  @GetMapping("/liveness")
  public ResponseEntity<String> liveness() {
    var status = stopService.getLiveness();

    if (status == Status.UP) {
      return ResponseEntity.ok(status.name());
    }

    return new ResponseEntity<>(status.name(), HttpStatus.FORBIDDEN);
  }

  @GetMapping("/startup")
  public ResponseEntity<String> startup() {
    // Startup reports exactly what liveness reports.
    return liveness();
  }

  /*
      This API can only be called from the local host
   */
  @PutMapping("/readiness/{readiness}")
  public ResponseEntity<String> putReadiness(@PathVariable("readiness") final String readiness,
      final HttpServletRequest request) {

    log.info("xStop: set readiness was triggered, readiness = {}", readiness);

    if (!LOCAL_ADDR.contains(request.getRemoteHost())) {
      log.warn("xStop: set readiness was triggered, but remote host is not local host");
      return ResponseEntity.badRequest().body("BAD IP");
    }

    // Accepts "up" or "down" in any case; uppercasing maps it onto the enum, e.g. "Down" becomes
    // Status.DOWN. Any other text is rejected before valueOf could throw.
    if (readiness.equalsIgnoreCase("UP") || readiness.equalsIgnoreCase("DOWN")) {
      stopService.setReadiness(Status.valueOf(readiness.toUpperCase()));
      // Answers with the aggregate after the change, so setting "up" can still return 403 DOWN if
      // any plugin still reports DOWN.
      return readiness();
    }

    return ResponseEntity.badRequest().body(String.format("unknown readiness status %s", readiness));
  }

  /*
      This pre-stop hook also can only be triggered from the local host
   */
  @PostMapping("/hooks/pre-stop")
  public ResponseEntity<String> preStop(@RequestParam("timeout") final int timeout,
      final HttpServletRequest request) {

    log.info("xStop: preStop was triggered, timeout = {}s", timeout);

    if (!LOCAL_ADDR.contains(request.getRemoteHost())) {
      log.warn("xStop: preStop was triggered, but remote host is not local host");
      return ResponseEntity.badRequest().body("BAD IP");
    }

    // Returns only after every plugin's preStop and about timeout seconds of sleep.
    stopService.preStop(timeout);

    return ResponseEntity.ok("OK");
  }

  @GetMapping(value = "/help", produces = MediaType.TEXT_PLAIN_VALUE)
  public String help() {
    // Both %d placeholders receive the same configured port.
    return String.format("1. Set Readiness Probe Up: curl -X PUT http://127.0.0.1:%d/x-stop/readiness/up\n"
        + "2. Set Readiness Probe Down: curl -X PUT http://127.0.0.1:%d/x-stop/readiness/down\n", port, port);
  }

}
