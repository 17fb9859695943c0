/*
 * Holds a Spring-managed readiness status that starts UP and switches to DOWN once preStop runs.
 */
package com.calnelor.xstop.spring.plugin.impl;

import com.calnelor.xstop.spring.model.Status;
import com.calnelor.xstop.spring.plugin.StopPlugin;

import lombok.Data;
import org.springframework.stereotype.Component;

@Component
@Data
public class FlowStopPlugin implements StopPlugin {
    private Status readiness = Status.UP;
    @Override
    public void preStop() {
        // Nothing here resets it to UP; only the Lombok-generated setter can.
        this.readiness = Status.DOWN;
    }
}
