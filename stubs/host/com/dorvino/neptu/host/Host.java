package com.dorvino.neptu.host;

import android.content.Context;

import com.dorvino.neptu.backup.CallLogHandler;
import com.dorvino.neptu.backup.CategoryManager;
import com.dorvino.neptu.backup.ContactManager;
import com.dorvino.neptu.backup.SmsSyncManager;
import com.dorvino.neptu.backup.SyncHandler;
import com.dorvino.neptu.backup.UpgradeHandler;
import com.dorvino.neptu.backup.UserServerHandler;
import com.dorvino.neptu.model.PimCategory;
import com.dorvino.neptu.model.SyncCategory;
import com.dorvino.neptu.service.HttpService;
import com.loopj.android.http.AsyncHttpClient;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host's part of a run (the start and the tests), not the app's code: what the phone and the
 * outside world give the app. {@link #up} installs the phone's content providers, starts the
 * backend stand-in on 127.0.0.1 (which points the app at it), and plugs the device stand-in in
 * when asked; {@link #down} unplugs it and stops the backend. Android starts each Application in a
 * new process; this JVM runs one after another, so {@link #up} first clears the app's singletons
 * that would otherwise carry an earlier run's state into this one.
 */
public final class Host {

    public final BackendStandIn backend;
    /** The attached device, or null when the run has none. */
    public final ChargerDevice device;

    private Host(BackendStandIn backend, ChargerDevice device) {
        this.backend = backend;
        this.device = device;
    }

    public static Host up(boolean withDevice) throws IOException, ReflectiveOperationException {
        field(UserServerHandler.class, "instance").set(null, null); // the signed-in user, read from prefs when made
        field(UpgradeHandler.class, "instance").set(null, null); // the charger service of the Application that made it
        // what was read from the phone and from the device
        for (SyncCategory category : CategoryManager.getInstance().getCategories()) category.reset();
        SyncHandler.getInstance().resetCategories();
        // and what was ticked of it
        List<SyncCategory> ticked = new ArrayList<>(CategoryManager.getInstance().getCategories());
        ticked.addAll(SyncHandler.categories);
        for (SyncCategory category : ticked) {
            if (category instanceof PimCategory) {
                Arrays.fill(((PimCategory) category).pimSelectedInfo, (byte) 0);
                Arrays.fill(((PimCategory) category).pimCheckedInfo, (byte) 0);
            }
        }
        ContactManager.getInstance().clearContacts();
        SmsSyncManager.getInstance().clearLists();
        CallLogHandler.getInstance().clearLogs();
        Context app = RuntimeEnvironment.getApplication();
        PhoneContent.install(app);
        return new Host(BackendStandIn.start(), withDevice ? ChargerDevice.plugIn(app) : null);
    }

    /** A static field of the app's that it keeps to itself. */
    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    public void down() {
        if (device != null) {
            device.unplug();
        }
        backend.stop();
        try {
            // the run's process ends, and the requests it still had out with it: they would
            // otherwise retry and answer into the next run
            ((AsyncHttpClient) field(HttpService.class, "client").get(null)).cancelAllRequests(true);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
