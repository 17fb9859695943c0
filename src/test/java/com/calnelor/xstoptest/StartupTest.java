package com.calnelor.xstoptest;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

@SpringBootTest(classes = TestApplication.class)
@ExtendWith(OutputCaptureExtension.class)
class StartupTest {

  @Test
  void startInstallsXStopLogsItsPluginsAndRewritesTheClients(final CapturedOutput output) throws Exception {
    // Seven plugins load, and only three of their names are checked.
    assertThat(output).contains("xStop was installed", "xStop: 7 plugin(s) has been loaded",
        "xStop plugin: SqsStopPlugin", "xStop plugin: RabbitStopPlugin", "xStop plugin: LivenessStopPlugin");
    for (String client : new String[]{"com.amazonaws.services.sqs.AmazonSQSClient",
        "com.calnelor.apollo.janus.standalone.sdk.message.messageBus.MBClient",
        "com.xxl.job.core.biz.impl.ExecutorBizImpl"}) {
      // The log names each rewritten client followed by a space.
      assertThat(output).contains(client + " ");
      // Class.forName loads the rewritten class, and a non-null static hook shows that it was
      // installed.
      assertThat(Class.forName(client).getDeclaredField("_preProcessor").get(null)).isNotNull();
    }
  }
}
