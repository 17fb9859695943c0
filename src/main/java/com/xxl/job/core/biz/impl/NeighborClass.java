package com.xxl.job.core.biz.impl;

/**
 * A class of ExecutorBizImpl's package, so that the rewritten ExecutorBizImpl can be defined
 * beside it.
 */
public class NeighborClass {
}
