/*
 * Two-state flag that plugins flip from UP to DOWN when stopping.
 */
package com.calnelor.xstop.spring.model;

public enum Status {

    UP,
    DOWN

}
