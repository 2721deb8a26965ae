package com.zalrafen.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.zalrafen.stubs.usb.UsbStandIn;
import com.zalrimex.ServiceConstants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * A client app as the service sees it, with the host's part that Robolectric leaves to the test:
 * it sets the device model, plugs in USB devices, resolves the service's action to its class,
 * binds it and collects every reply while the main looper runs.
 */
public class ServiceClient {
    /** Every reply, in the order it came. */
    public final List<Message> replies = new ArrayList<>();
    /**
     * Index just past the last reply an await returned. A match also skips every unmatched reply
     * before it, so a later await never sees those replies.
     */
    private int consumed = 0;
    private final Messenger replyTo;
    /**
     * Null until the connection is made and again after a disconnect. A send before the connection
     * throws NullPointerException.
     */
    private Messenger service;
    private ServiceController<? extends Service> controller;
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = new Messenger(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    private ServiceClient() {
        // Replies are handled on the main looper, so they arrive only while idle() drives it.
        replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The looper recycles msg once this method returns, so a copy is kept instead.
                Message copy = Message.obtain(msg);
                // await reads the list under the same lock.
                synchronized (replies) {
                    replies.add(copy);
                }
            }
        });
    }

    /** Sets Build.MODEL to the product name of the device type. */
    public static void setModel(int productNameId) {
        ShadowBuild.setModel(RuntimeEnvironment.getApplication().getString(productNameId));
    }

    /** Sets the model to the product name of the device type, then binds the service. */
    public static ServiceClient bind(int productNameId) {
        return bind(RuntimeEnvironment.getApplication().getString(productNameId));
    }

    /** Sets Build.MODEL, then binds the service through its action. */
    @SuppressWarnings("unchecked")
    public static ServiceClient bind(String model) {
        ShadowBuild.setModel(model);
        // Must run before the service is built, so that its onCreate makes a fresh MtpController.
        newProcess();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(ServiceConstants.CREDENCE_SERVICE).setPackage(app.getPackageName());
        // Null when no service in the manifest declares the action. That case fails at the class
        // lookup below.
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        ServiceClient client = new ServiceClient();
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(info.serviceInfo.name);
            // create() runs onCreate, which comes before the onBind call below, as it does on a
            // device.
            client.controller = Robolectric.buildService(cls, intent).create();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ComponentName component = new ComponentName(app, info.serviceInfo.name);
        IBinder binder = client.controller.get().onBind(intent);
        // Robolectric does not bind by itself. The binder is registered for this intent so that
        // bindService hands it to the connection.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
        app.bindService(intent, client.connection, Context.BIND_AUTO_CREATE);
        // onServiceConnected is posted to the main looper. Without this idle, service stays null.
        idle(10);
        return client;
    }

    /** The service object itself, for what only the host can see. */
    public Service service() {
        return controller.get();
    }

    public void send(int what, Bundle data) {
        send(what, 0, data);
    }

    public void send(int what, int arg1, Bundle data) {
        Message msg = Message.obtain(null, what, arg1, 0);
        if (data != null) {
            msg.setData(data);
        }
        // Without replyTo the service has nowhere to send its answers.
        msg.replyTo = replyTo;
        try {
            service.send(msg);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
        // Lets the service handle the message before send returns.
        idle(10);
    }

    /** Sends SET_PREFERENCES for one preference. */
    public void setPreference(String key, String value) {
        Bundle pref = new Bundle();
        pref.putString(ServiceConstants.PREFERENCES_KEY, key);
        pref.putString(ServiceConstants.PREFERENCES_VALUE, value);
        send(ServiceConstants.SET_PREFERENCES, pref);
    }

    /** Waits for the next reply not yet taken with this what and arg1; null after the timeout. */
    public Message await(int what, int arg1, long timeoutMs) {
        // The timeout counts real time. Each pass runs the looper for 10 ms, so replies keep
        // arriving while waiting.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            synchronized (replies) {
                for (int i = consumed; i < replies.size(); i++) {
                    Message m = replies.get(i);
                    if (m.what == what && m.arg1 == arg1) {
                        consumed = i + 1;
                        return m;
                    }
                }
            }
            if (System.currentTimeMillis() > end) {
                return null;
            }
            idle(10);
        }
    }

    /** Waits for the next reply not yet taken with this what, whatever its arg1. */
    public Message await(int what, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            synchronized (replies) {
                for (int i = consumed; i < replies.size(); i++) {
                    if (replies.get(i).what == what) {
                        consumed = i + 1;
                        return replies.get(i);
                    }
                }
            }
            if (System.currentTimeMillis() > end) {
                return null;
            }
            idle(10);
        }
    }

    /**
     * Each bind starts as a new app process would: the process-wide MtpController, bound to the
     * shared preferences of an earlier test's application, is dropped.
     */
    private static void newProcess() {
        try {
            // This name must match MtpController's static field. If that field is renamed, this
            // throws IllegalStateException.
            java.lang.reflect.Field instance = MtpController.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the main looper and its clock run for about ms milliseconds of real time. */
    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            // idleFor moves the looper clock forward, while sleep lets real time pass for other
            // threads. The do loop runs at least once, even when ms is 0.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops idling early.
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Unbinds and destroys the service, as the system does when the last client leaves. */
    public void close() {
        RuntimeEnvironment.getApplication().unbindService(connection);
        // Unbinds before destroying, the order the system uses.
        controller.unbind().destroy();
        idle(10);
    }

    /** Plugs a USB device into the host, with permission granted. */
    public static UsbDevice plug(int vendorId, int productId) {
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // Names count up from 002 by the number of devices already listed. With two plugged in,
        // the next one is /dev/bus/usb/001/004.
        String name = String.format("/dev/bus/usb/001/%03d", 2 + usbManager.getDeviceList().size());
        // The device has no configurations.
        UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "maker", "product", "1.0",
                new UsbConfiguration[0], null, false, false, false, false, false).build(new IUsbSerialReader.Default());
        // true grants permission.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** The host's part for USB stand-ins: a device that comes onto the bus is listed, with permission granted. */
    public static UsbStandIn.Host usbHost() {
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        return new UsbStandIn.Host() {
            @Override
            public void attach(UsbDevice device) {
                shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
            }

            @Override
            public void detach(UsbDevice device) {
                shadowOf(usbManager).removeUsbDevice(device);
            }
        };
    }

    /** Gives the host device a back camera (Robolectric's). */
    public static void addBackCamera() {
        android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
        back.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
    }

    /** Does the window system's part for a shown activity: creates the surfaces of its SurfaceViews. */
    public static void createSurfaces(android.view.View view) {
        if (view instanceof android.view.SurfaceView) {
            org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder =
                    shadowOf((android.view.SurfaceView) view).getFakeSurfaceHolder();
            for (android.view.SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
            }
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                createSurfaces(group.getChildAt(i));
            }
        }
        // Runs whatever the surface callbacks posted. This idle runs once for each visited view.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Makes a fresh stubs.input folder for what the device stand-ins sense, and points them at it. */
    public static File inputDir() {
        try {
            File dir = Files.createTempDirectory("stubs-input").toFile();
            System.setProperty("stubs.input", dir.getPath());
            return dir;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
