/*
 * Holds back SQS client work once shutdown starts. The constructor stores this bean in
 * AmazonSQSClient's static _preProcessor field. preStop sets the shared volatile status to DOWN,
 * after which each run call blocks its thread until status returns to UP.
 */
package com.calnelor.xstop.spring.plugin.impl;

import com.amazonaws.services.sqs.AmazonSQSClient;
import com.calnelor.xstop.spring.model.PreProcessor;
import com.calnelor.xstop.spring.model.Status;
import com.calnelor.xstop.spring.plugin.StopPlugin;

import java.lang.reflect.Field;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnClass(AmazonSQSClient.class)
public class SqsStopPlugin implements StopPlugin, PreProcessor {

    /**
     * Volatile so a DOWN written by the stopping thread is seen by threads looping in run.
     */
    private volatile Status status = Status.UP;

    public SqsStopPlugin() throws IllegalAccessException, NoSuchFieldException {
        Field preProcessorField = AmazonSQSClient.class.getDeclaredField("_preProcessor");
        // Field.set ignores its target for a static field; a missing or inaccessible field throws
        // and fails bean creation.
        preProcessorField.set(AmazonSQSClient.class, this);
    }

    @Override
    public Object[] run() throws InterruptedException {
        // Polls every three seconds and leaves only after setReadiness(UP) or an interrupt, which
        // propagates as InterruptedException.
        while (status == Status.DOWN) {
            Thread.sleep(3000);
        }
        return new Object[]{true, null};
    }

    @Override
    public void setReadiness(Status status) {
        if (this.status == status) {
            return;
        }
        this.status = status;
    }

    @Override
    public void preStop() {
        setReadiness(Status.DOWN);
    }

}
