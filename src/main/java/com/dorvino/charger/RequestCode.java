/*
 * Hands out increasing integer codes starting at 1; AtomicInteger gives concurrent callers
 * distinct values.
 */
package com.dorvino.charger;

import java.util.concurrent.atomic.AtomicInteger;

public class RequestCode {

    private static AtomicInteger counter = new AtomicInteger(1);

    public static int next() {
        return counter.getAndIncrement();
    }
}
