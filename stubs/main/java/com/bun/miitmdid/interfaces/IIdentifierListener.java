/*
 * Stand-in for the MSA device-id SDK's listener (no registry serves it): what BFDeviceIDHelper
 * implements.
 */
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void OnSupport(boolean isSupport, IdSupplier idSupplier);
}
