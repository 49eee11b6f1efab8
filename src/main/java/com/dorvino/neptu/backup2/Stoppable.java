/*
 * Declares a single stop operation for tasks that can be halted.
 */
package com.dorvino.neptu.backup2;

public interface Stoppable {
    void stop();
}
