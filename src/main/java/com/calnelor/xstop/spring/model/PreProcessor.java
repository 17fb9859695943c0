/*
 * Hook that returns an array; implementations here return a proceed flag and a result.
 */
package com.calnelor.xstop.spring.model;

public interface PreProcessor {

    Object[] run() throws InterruptedException;

}
