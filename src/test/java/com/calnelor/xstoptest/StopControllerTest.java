package com.calnelor.xstoptest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calnelor.xstop.spring.model.Status;
import com.calnelor.xstop.spring.plugin.impl.FlowStopPlugin;
import com.calnelor.xstop.spring.service.StopService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.RequestPostProcessor;

/**
 * The port is fixed because the help text embeds it.
 */
@SpringBootTest(classes = TestApplication.class, properties = "server.port=9123")
@AutoConfigureMockMvc
class StopControllerTest {

  /**
   * This host is not local, so the guarded endpoints answer it with BAD IP.
   */
  private static final RequestPostProcessor REMOTE_HOST = request -> {
    request.setRemoteHost("build-agent.example");
    return request;
  };

  @Autowired
  private MockMvc mvc;

  @Autowired
  private StopService stopService;

  /**
   * Readiness and the static health are both shared across tests, so each test resets them to keep
   * the order free.
   */
  @AfterEach
  void backUp() {
    stopService.setReadiness(Status.UP);
    TestApplication.HEALTH.set(Health.up().build());
  }

  @Test
  void readinessIsUpUntilAnyPluginIsDown(@Autowired final FlowStopPlugin flow) throws Exception {
    mvc.perform(get("/x-stop/readiness")).andExpect(status().isOk()).andExpect(content().string("UP"));
    // One plugin going down is enough to turn readiness down and the reply into 403.
    flow.preStop();
    mvc.perform(get("/x-stop/readiness")).andExpect(status().isForbidden()).andExpect(content().string("DOWN"));
  }

  @Test
  void livenessAndStartupFollowTheActuatorHealth() throws Exception {
    // Both probes follow the actuator health, not the readiness of the plugins.
    for (String probe : new String[]{"/x-stop/liveness", "/x-stop/startup"}) {
      TestApplication.HEALTH.set(Health.up().build());
      mvc.perform(get(probe)).andExpect(status().isOk()).andExpect(content().string("UP"));
      TestApplication.HEALTH.set(Health.down().build());
      mvc.perform(get(probe)).andExpect(status().isForbidden()).andExpect(content().string("DOWN"));
    }
  }

  @Test
  void putReadinessInAnyCaseSetsEveryPlugin() throws Exception {
    // The status is matched in any case, and down answers 403 with DOWN.
    mvc.perform(put("/x-stop/readiness/Down")).andExpect(status().isForbidden()).andExpect(content().string("DOWN"));
    mvc.perform(put("/x-stop/readiness/uP")).andExpect(status().isOk()).andExpect(content().string("UP"));
  }

  @Test
  void unknownStatusAndRemoteHostsAreRefused() throws Exception {
    // An unknown status gives 400, with the status named in the body.
    mvc.perform(put("/x-stop/readiness/sideways"))
        .andExpect(status().isBadRequest()).andExpect(content().string("unknown readiness status sideways"));
    mvc.perform(put("/x-stop/readiness/down").with(REMOTE_HOST))
        .andExpect(status().isBadRequest()).andExpect(content().string("BAD IP"));
    // Even a pre-stop with a zero timeout is refused from a remote host.
    mvc.perform(post("/x-stop/hooks/pre-stop?timeout=0").with(REMOTE_HOST))
        .andExpect(status().isBadRequest()).andExpect(content().string("BAD IP"));
    // None of the refused requests changed readiness.
    assertThat(stopService.getReadiness()).isEqualTo(Status.UP);
  }

  @Test
  void preStopRunsThePluginsWaitsAndLeavesReadinessDown() throws Exception {
    long start = System.nanoTime();
    mvc.perform(post("/x-stop/hooks/pre-stop?timeout=1")).andExpect(status().isOk()).andExpect(content().string("OK"));
    // With timeout=1 the hook waits at least one second, which is 1,000,000,000 ns.
    assertThat(System.nanoTime() - start).isGreaterThanOrEqualTo(1_000_000_000L);
    mvc.perform(get("/x-stop/readiness")).andExpect(status().isForbidden()).andExpect(content().string("DOWN"));
  }

  @Test
  void helpGivesTheCurlLinesWithTheServerPort() throws Exception {
    // The help text has two numbered lines, each ending in a newline.
    mvc.perform(get("/x-stop/help")).andExpect(status().isOk()).andExpect(content().string(
        "1. Set Readiness Probe Up: curl -X PUT http://127.0.0.1:9123/x-stop/readiness/up\n"
            + "2. Set Readiness Probe Down: curl -X PUT http://127.0.0.1:9123/x-stop/readiness/down\n"));
  }
}
