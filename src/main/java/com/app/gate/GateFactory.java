/*
 * Lazily creates and caches one shared ActivityGate behind a synchronized getter. A null context
 * yields null, and the first non-null context builds the instance that every later call returns.
 */
package com.app.gate;

import android.content.Context;

//////////这里是单例模式,程序只会有一个对象,那个对象是Activitygate
public class GateFactory
{
    private static ActivityGate gate;

    public static synchronized ActivityGate getGate(final Context context) {
        if (context == null) {
            return null;
        }
        if (GateFactory.gate == null) {
            GateFactory.gate = new DefaultActivityGate(context);
        }
        return GateFactory.gate;
    }
}
