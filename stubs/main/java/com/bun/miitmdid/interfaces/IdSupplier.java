/*
 * Stand-in for the MSA device-id SDK's id supplier (no registry serves it): what
 * BFDeviceIDHelper reads.
 */
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    String getOAID();
}
