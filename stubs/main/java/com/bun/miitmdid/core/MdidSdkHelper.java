/*
 * Stand-in for the MSA device-id SDK (no registry serves it), which asks the device's id service
 * for the OAID. There is no such service here: this device's OAID is a random UUID made once per
 * process. Like the SDK, InitSdk answers 1008614 (the result comes through OnSupport).
 */
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import java.util.UUID;

public class MdidSdkHelper {
    private static final int INIT_INFO_RESULT_DELAY = 1008614;
    private static final String OAID = UUID.randomUUID().toString();

    public static int InitSdk(Context context, boolean isLogOn, IIdentifierListener listener) {
        IdSupplier supplier = new IdSupplier() {
            @Override
            public String getOAID() {
                return OAID;
            }
        };
        listener.OnSupport(true, supplier);
        return INIT_INFO_RESULT_DELAY;
    }
}
