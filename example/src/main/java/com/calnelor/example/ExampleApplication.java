package com.calnelor.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Outside the xstop package, so that xStop arrives through its auto-configuration.
 */
@SpringBootApplication
public class ExampleApplication {

  /**
   * Any command-line arguments pass on to Spring as property overrides.
   */
  public static void main(final String[] args) {
    SpringApplication.run(ExampleApplication.class, args);
  }
}
