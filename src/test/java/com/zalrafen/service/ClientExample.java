package com.zalrafen.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;

/**
 * The start: a client app and its host, as the README's start command runs them. System
 * properties: model (the device's Build.MODEL), usb (vid:pid,... in hex, plugged in first),
 * commands (what[:KEY=VALUE,...];...; a value true/false is a boolean, 0x... bytes, else a
 * string), wait (ms to wait for the replies of each command), activity (an intent action to start
 * instead, with output (a file path) as its EXTRA_OUTPUT, and press, the id name of a button the
 * user then presses).
 */
@RunWith(RobolectricTestRunner.class)
public class ClientExample {

    @Test
    public void run() throws Exception {
        String model = System.getProperty("model", "");
        for (String usb : System.getProperty("usb", "").split(",")) {
            if (!usb.isEmpty()) {
                String[] ids = usb.split(":");
                ServiceClient.plug(Integer.parseInt(ids[0], 16), Integer.parseInt(ids[1], 16));
            }
        }
        String action = System.getProperty("activity");
        if (action != null) {
            ShadowBuild.setModel(model);
            startActivity(action, System.getProperty("output"), System.getProperty("press"));
            return;
        }
        long wait = Long.parseLong(System.getProperty("wait", "3000"));
        ServiceClient client = ServiceClient.bind(model);
        for (String command : System.getProperty("commands", "1").split(";")) {
            String[] parts = command.split(":", 2);
            Bundle bundle = new Bundle();
            if (parts.length > 1) {
                for (String pair : parts[1].split(",")) {
                    String[] kv = pair.split("=", 2);
                    put(bundle, kv[0], kv.length > 1 ? kv[1] : "");
                }
            }
            int what = Integer.parseInt(parts[0].trim());
            System.out.println("> " + what + " " + describe(bundle));
            int before = client.replies.size();
            client.send(what, bundle);
            ServiceClient.idle(wait);
            for (int i = before; i < client.replies.size(); i++) {
                Message m = client.replies.get(i);
                System.out.println("< what=" + m.what + " arg1=" + m.arg1 + " arg2=" + m.arg2 + " " + describe(m.getData()));
            }
        }
        client.close();
    }

    private static void startActivity(String action, String output, String press) {
        Intent intent = new Intent(action);
        if (output != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, android.net.Uri.fromFile(new File(output)));
        }
        ServiceClient.addBackCamera();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                activityClass(intent), intent).setup();
        Activity activity = controller.get();
        ServiceClient.createSurfaces(activity.getWindow().getDecorView());
        System.out.println("started " + activity.getClass().getName() + " for " + action);
        if (press != null) {
            activity.findViewById(activity.getResources().getIdentifier(press, "id", activity.getPackageName())).performClick();
        }
        ServiceClient.idle(2000);
        System.out.println("finishing=" + activity.isFinishing() + " result=" + shadowOf(activity).getResultCode());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        android.content.pm.ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        try {
            return (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void put(Bundle bundle, String key, String value) {
        if (value.equals("true") || value.equals("false")) {
            bundle.putBoolean(key, Boolean.parseBoolean(value));
        } else if (value.startsWith("0x")) {
            bundle.putByteArray(key, Utils.toByteArray(value.substring(2)));
        } else {
            bundle.putString(key, value);
        }
    }

    private static String describe(Bundle bundle) {
        StringBuilder sb = new StringBuilder();
        for (String key : new java.util.TreeSet<>(bundle.keySet())) {
            Object v = bundle.get(key);
            String text;
            if (v instanceof Bitmap) {
                text = ((Bitmap) v).getWidth() + "x" + ((Bitmap) v).getHeight();
            } else if (v instanceof byte[]) {
                byte[] b = (byte[]) v;
                text = b.length + " bytes " + Utils.dumpBytes(java.util.Arrays.copyOf(b, Math.min(16, b.length)));
            } else {
                text = String.valueOf(v);
            }
            sb.append(key).append('=').append(text).append("; ");
        }
        return sb.toString();
    }
}
