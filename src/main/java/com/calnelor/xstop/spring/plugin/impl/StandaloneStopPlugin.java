/*
 * Pauses message-bus client work during shutdown. Construction places this bean into MBClient's
 * static _preProcessor field. preStop marks the volatile status DOWN, so every later run call
 * sleeps in three-second steps until the status becomes UP again.
 */
package com.calnelor.xstop.spring.plugin.impl;

import com.calnelor.apollo.janus.standalone.sdk.message.messageBus.MBClient;
import com.calnelor.xstop.spring.model.PreProcessor;
import com.calnelor.xstop.spring.model.Status;
import com.calnelor.xstop.spring.plugin.StopPlugin;

import java.lang.reflect.Field;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnClass(MBClient.class)
public class StandaloneStopPlugin implements StopPlugin, PreProcessor {

    /**
     * Written by preStop on one thread and read in run on others, hence volatile.
     */
    private volatile Status status = Status.UP;

    public StandaloneStopPlugin() throws IllegalAccessException, NoSuchFieldException {
        Field preProcessorField = MBClient.class.getDeclaredField("_preProcessor");
        // The target argument is unused for a static field; lookup or access failure aborts
        // construction of this bean.
        preProcessorField.set(MBClient.class, this);
    }

    @Override
    public Object[] run() throws InterruptedException {
        // No timeout: once DOWN, only a switch back to UP or thread interruption ends the wait.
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
