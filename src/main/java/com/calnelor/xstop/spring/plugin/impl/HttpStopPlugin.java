/*
 * Holds a readiness flag that starts at UP, with Lombok @Data generating the getReadiness and
 * setReadiness that StopService calls through StopPlugin; pre-stop sets it to DOWN.
 */
package com.calnelor.xstop.spring.plugin.impl;

import com.calnelor.xstop.spring.model.Status;
import com.calnelor.xstop.spring.plugin.StopPlugin;

import lombok.Data;

import org.springframework.stereotype.Component;

@Component
@Data
public class HttpStopPlugin implements StopPlugin {

  private Status readiness = Status.UP;

  @Override
  public void preStop() {
    setReadiness(Status.DOWN);
  }
}
