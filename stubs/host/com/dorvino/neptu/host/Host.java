package com.dorvino.neptu.host;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

/**
 * The host's part of a run (the start and the tests), not the app's code: what the phone and the
 * outside world give the app. {@link #up} installs the phone's content providers, starts the
 * backend stand-in on 127.0.0.1 (which points the app at it), and plugs the device stand-in in
 * when asked; {@link #down} unplugs it and stops the backend.
 */
public final class Host {

    public final BackendStandIn backend;
    /** The attached device, or null when the run has none. */
    public final ChargerDevice device;

    private Host(BackendStandIn backend, ChargerDevice device) {
        this.backend = backend;
        this.device = device;
    }

    public static Host up(boolean withDevice) throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        PhoneContent.install(app);
        return new Host(BackendStandIn.start(), withDevice ? ChargerDevice.plugIn(app) : null);
    }

    public void down() {
        if (device != null) {
            device.unplug();
        }
        backend.stop();
    }
}
