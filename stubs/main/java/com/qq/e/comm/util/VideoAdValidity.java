/*
 * Stand-in for the GDT ad SDK's ad validity (no registry serves it): the states GDTAd checks.
 */
package com.qq.e.comm.util;

public enum VideoAdValidity {
    VALID, SHOWED, OVERDUE, NONE_CACHE
}
