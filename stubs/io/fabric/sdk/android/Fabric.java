// Stand-in for the Fabric SDK (io.fabric.sdk.android): with() starts the given kits, and the kits of a kit
// group, by running each kit's background work on one background thread. Nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fabric {
    private final List<i> kits = new ArrayList<i>();

    public static Fabric with(Context context, i... kits) {
        final Fabric fabric = new Fabric();
        for (i kit : kits) {
            fabric.kits.add(kit);
            if (kit instanceof j) {
                fabric.kits.addAll(((j) kit).c());
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (i kit : fabric.kits) {
                    kit.e();
                }
            }
        }, "Fabric").start();
        return fabric;
    }
}
