package com.calnelor.xstoptest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.amazonaws.AmazonWebServiceRequest;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.handlers.RequestHandler2;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.calnelor.apollo.janus.standalone.sdk.message.messageBus.MBClient;
import com.xxl.job.core.biz.ExecutorBiz;
import com.xxl.job.core.biz.impl.ExecutorBizImpl;
import com.xxl.job.core.biz.model.TriggerParam;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.amqp.rabbit.listener.RabbitListenerEndpointRegistry;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The rewritten clients appear only inside method bodies, so none loads before the context starts.
 */
@SpringBootTest(classes = TestApplication.class)
@AutoConfigureMockMvc
@ExtendWith(OutputCaptureExtension.class)
class PluginHooksTest {

  @Autowired
  private MockMvc mvc;

  /**
   * Leaving readiness up after every test keeps a failed test from leaving the next one's clients
   * waiting.
   */
  @AfterEach
  void backUp() throws Exception {
    readiness("up");
  }

  private void readiness(final String status) throws Exception {
    // Only the side effect matters here, so the response is not checked.
    mvc.perform(put("/x-stop/readiness/" + status));
  }

  @Test
  void rabbitDownStopsTheListenerContainersAndUpStartsThem(
      @Autowired final RabbitListenerEndpointRegistry registry) throws Exception {
    var container = registry.getListenerContainer("orders");
    // The container is declared with autoStartup false, so finding it running after up shows that
    // up started it.
    readiness("down");
    readiness("up");
    assertThat(container.isRunning()).isTrue();
    readiness("down");
    assertThat(container.isRunning()).isFalse();
  }

  @Test
  void sqsReceiveWaitsWhileDownAndGoesOnIntoTheClientAfterUp() throws Exception {
    AmazonSQS sqs = AmazonSQSClientBuilder.standard().withRegion("us-east-1")
        .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("key", "secret")))
        .withRequestHandlers(new RequestHandler2() {
          @Override
          public AmazonWebServiceRequest beforeExecution(final AmazonWebServiceRequest request) {
            // Throwing on entry marks the point where the call reaches the client's own body,
            // before any network traffic.
            throw new IllegalStateException("in the client's body");
          }
        }).build();
    readiness("down");
    // Receiving runs on another thread because it blocks while readiness is down.
    var receive = CompletableFuture.runAsync(() -> sqs.receiveMessage(new ReceiveMessageRequest("orders")));
    // Still blocked after one second.
    assertThatThrownBy(() -> receive.get(1, TimeUnit.SECONDS)).isInstanceOf(TimeoutException.class);
    readiness("up");
    // After up the wait ends, and the call goes on into the client.
    assertThatThrownBy(() -> receive.get(10, TimeUnit.SECONDS))
        .isInstanceOf(ExecutionException.class).hasRootCauseMessage("in the client's body");
  }

  @Test
  void messageBusSubWaitsWhileDownAndGoesOnIntoTheClientAfterUp(final CapturedOutput output) throws Exception {
    readiness("down");
    var sub = CompletableFuture.runAsync(() -> new MBClient().sub());
    assertThatThrownBy(() -> sub.get(1, TimeUnit.SECONDS)).isInstanceOf(TimeoutException.class);
    // The stub logs this from its body, so its absence shows that the body has not run yet.
    assertThat(output).doesNotContain("MBClient subscribed");
    readiness("up");
    sub.get(10, TimeUnit.SECONDS);
    assertThat(output).contains("MBClient subscribed");
  }

  @Test
  void xxlJobRunIsAbortedWhileDownAndRunsItsOwnBodyWhileUp() throws Exception {
    ExecutorBiz executor = new ExecutorBizImpl();
    var trigger = new TriggerParam();
    trigger.setGlueType("BEAN");
    // The handler does not exist, so a run that is not aborted fails with a message naming it.
    trigger.setExecutorHandler("missingHandler");
    readiness("down");
    var aborted = executor.run(trigger);
    // While readiness is down, the hook returns its own result instead of running the method.
    assertThat(aborted.getCode()).isEqualTo(500);
    assertThat(aborted.getMsg()).isEqualTo("xStop aborted the task");
    readiness("up");
    assertThat(executor.run(trigger).getMsg()).contains("missingHandler");
  }
}
