/*
 * On the first application-prepared event, checks each of three client classes in turn (an SQS
 * client, a standalone message-bus client and an XXL-Job executor) and, for each one present,
 * passes its name, a companion class, a method name, the public modifier, parameter type names and
 * PreProcessor to JavassistUtil.installPreProcessor. Each block has its own existence check, so a
 * missing library skips only that block. Success is logged. The done flag turns any later delivery
 * of the event into a no-op.
 */
package com.calnelor.xstop.spring.configuration;

import com.amazonaws.services.sqs.AmazonSQS;
import com.calnelor.apollo.janus.standalone.sdk.message.messageBus.Constants;
import com.calnelor.xstop.spring.model.PreProcessor;
import com.calnelor.xstop.spring.util.JavassistUtil;
import com.xxl.job.core.biz.impl.NeighborClass;

import java.lang.reflect.Modifier;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.context.event.ApplicationPreparedEvent;
import org.springframework.context.ApplicationListener;

@Slf4j
public class StopApplicationPreparedListener implements ApplicationListener<ApplicationPreparedEvent> {

  /**
   * Per-instance flag; once true, onApplicationEvent returns at once.
   */
  private boolean done;

  @Override
  public void onApplicationEvent(final ApplicationPreparedEvent event) {
    if (this.done) {
      return;
    }

    // Set before any install runs, so an exception in a later step still leaves future events
    // skipped rather than retried.
    this.done = true;

    String amazonSqsClientClazz = "com.amazonaws.services.sqs.AmazonSQSClient";
    if (JavassistUtil.checkClassIfExist(amazonSqsClientClazz)) {
      var result = JavassistUtil.installPreProcessor(amazonSqsClientClazz,
          AmazonSQS.class,
          "receiveMessage",
          Modifier.PUBLIC,
          new String[]{"com.amazonaws.services.sqs.model.ReceiveMessageRequest"},
          PreProcessor.class);

      // A false result is not logged, so a failed install is silent here.
      if (result) {
        log.info("{} 已做字节码变更处理", amazonSqsClientClazz);
      }
    }

    String standaloneMbClientClazz = "com.calnelor.apollo.janus.standalone.sdk.message.messageBus.MBClient";
    if (JavassistUtil.checkClassIfExist(standaloneMbClientClazz)) {
      var result = JavassistUtil.installPreProcessor(standaloneMbClientClazz,
          Constants.class,
          "sub",
          Modifier.PUBLIC,
          new String[]{},
          PreProcessor.class);

      if (result) {
        log.info("{} 已做字节码变更处理", standaloneMbClientClazz);
      }
    }

    String xxlJobExecutorBizClazz = "com.xxl.job.core.biz.impl.ExecutorBizImpl";
    if (JavassistUtil.checkClassIfExist(xxlJobExecutorBizClazz)) {
      var result = JavassistUtil.installPreProcessor(xxlJobExecutorBizClazz,
          NeighborClass.class,
          "run",
          Modifier.PUBLIC,
          new String[]{"com.xxl.job.core.biz.model.TriggerParam"},
          PreProcessor.class);

      if (result) {
        log.info("{} 已做字节码变更处理", xxlJobExecutorBizClazz);
      }
    }
  }
}
