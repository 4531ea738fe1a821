/*
 * Stand-in for the part of Android that runs the app's services: Robolectric records bindService
 * but starts nothing, so this creates FollowService and BleService once, as Android does on their
 * first bind, and hands their binders to every bindService for them. FollowService comes first,
 * because BleService binds it in onCreate. stop() destroys both.
 */
package com.oblavex.stubs;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.oblavex.add100.bleantilost.BleService;
import com.oblavex.add100.bleantilost.FollowService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class AndroidHost {

    private static final List<ServiceController<? extends Service>> SERVICES = new ArrayList<>();

    public static void runServices() {
        run(FollowService.class);
        run(BleService.class);
    }

    private static <T extends Service> void run(Class<T> service) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, service);
        ServiceController<T> controller = Robolectric.buildService(service, intent).create();
        SERVICES.add(controller);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service), controller.get().onBind(intent));
    }

    public static void stop() {
        for (int i = SERVICES.size() - 1; i >= 0; i--) {
            SERVICES.get(i).destroy();
        }
        SERVICES.clear();
    }
}
