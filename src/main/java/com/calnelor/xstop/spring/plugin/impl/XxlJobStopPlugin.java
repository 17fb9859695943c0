/*
 * Rejects XXL-JOB executor work once shutdown begins. The constructor installs this bean as
 * ExecutorBizImpl's static _preProcessor. After preStop sets the shared volatile status to DOWN,
 * run does not block. It answers at once with false and a failure ReturnT instead of true and
 * null.
 */
package com.calnelor.xstop.spring.plugin.impl;

import com.calnelor.xstop.spring.model.PreProcessor;
import com.calnelor.xstop.spring.model.Status;
import com.calnelor.xstop.spring.plugin.StopPlugin;
import com.xxl.job.core.biz.impl.ExecutorBizImpl;
import com.xxl.job.core.biz.model.ReturnT;

import java.lang.reflect.Field;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnClass(ExecutorBizImpl.class)
public class XxlJobStopPlugin implements StopPlugin, PreProcessor {

    /**
     * Volatile so run sees the DOWN set by preStop from another thread.
     */
    private volatile Status status = Status.UP;

    public XxlJobStopPlugin() throws IllegalAccessException, NoSuchFieldException {
        Field preProcessorField = ExecutorBizImpl.class.getDeclaredField("_preProcessor");
        // Relies on a static field, whose target argument Field.set ignores; failure here aborts
        // bean creation.
        preProcessorField.set(ExecutorBizImpl.class, this);
    }

    @Override
    public Object[] run() {
        if (status == Status.UP) {
            return new Object[]{true, null};
        } else {
            // The second slot holds a ReturnT with FAIL_CODE and an abort message, where the UP
            // case gives null.
            return new Object[]{false, new ReturnT(ReturnT.FAIL_CODE, "xStop aborted the task")};
        }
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
