/*
 * Spring configuration that component-scans com.calnelor.xstop.spring, which brings in its
 * controller, service and plugins, and logs one line when constructed.
 */
package com.calnelor.xstop.spring.configuration;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Slf4j
@Configuration
@ComponentScan("com.calnelor.xstop.spring")
public class StopAutoConfiguration {

  public StopAutoConfiguration() {
    log.info("xStop was installed");
  }

}
