/*
 * Wraps one of two ServiceSnapshot transformations as a single-argument function, chosen by kind.
 * Kind 0 maps to the stopped snapshot used on destroy, and any other value to the reload
 * generation bump.
 */
package com.lantatra.sing_box.service;

import com.lantatra.sing_box.core.ServiceSnapshot;

import unnamed.SingleArgFunction;

public final class SnapshotMapper implements SingleArgFunction {
    public final int kind;

    public SnapshotMapper(int i) {
        this.kind = i;
    }

    @Override
    public final Object invoke(Object serviceSnapshot) {
        switch (this.kind) {
            case 0:
                return SingBoxVpnService$onDestroy$1.toStoppedSnapshot((ServiceSnapshot) serviceSnapshot);
            default:
                return SingBoxVpnService$reload$2$2.bumpGenerationIfStarted((ServiceSnapshot) serviceSnapshot);
        }
    }
}
