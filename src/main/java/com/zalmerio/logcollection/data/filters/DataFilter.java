/*
 * Abstract base for data filters that adds nothing to the Filter contract.
 */
package com.zalmerio.logcollection.data.filters;

public abstract class DataFilter implements Filter {}
