/*
 * Callback that reports whether the remote debug connection is up; Jackson ignores the "request"
 * and "other" properties.
 */
package com.dorvino.neptu.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties({"request", "other"})
public interface RemoteDebugListener {
    void onRemoteDebugState(boolean connected);
}
