package com.zalrafen.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;

import com.zalrafen.biometrics.ApduCommand;
import com.zalrafen.stubs.readers.AccessOcrReader;
import com.zalrafen.stubs.readers.EktpReaderUsb;
import com.zalrafen.stubs.usb.ElyctisScannerUsb;
import com.zalrafen.stubs.usb.Msp430HidBsl;
import com.zalrafen.stubs.usb.UsbStandIn;
import com.zalrimex.ServiceConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * The start: a client app and its host, as the README's start command runs them. System
 * properties: model (the device's Build.MODEL), usb (vid:pid,... in hex, plugged in first),
 * commands (what[:KEY=VALUE,...];...; a value true/false is a boolean, 0x... bytes, else a
 * string; APDU's value is the hex of an ApduCommand), wait (ms to wait for the replies of each
 * command), activity (an intent action to start instead, with output (a file path) as its
 * EXTRA_OUTPUT, and press, the id name of a button the user then presses). A device whose far end
 * stubs/java has is that stand-in's own device and answers over the cable.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowCable.class, ShadowPhotoCamera.class})
public class ClientExample {

    @Test
    public void run() throws Exception {
        String model = System.getProperty("model", "");
        // Formats a random 64-bit value as 16 zero-padded hex digits, so each run gets a different
        // ANDROID_ID.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                String.format("%016x", new java.util.Random().nextLong()));
        // The host is given to UsbStandIn before the loop below attaches any far end to it.
        UsbStandIn.Host host = ServiceClient.usbHost();
        UsbStandIn.setHost(host);
        // An empty usb property splits to a single empty entry, which the isEmpty check skips, so
        // nothing is plugged.
        for (String usb : System.getProperty("usb", "").split(",")) {
            if (!usb.isEmpty()) {
                String[] ids = usb.split(":");
                // Example: "2B78:0005" gives vid 0x2B78 and pid 0x0005, packed into 0x2B780005,
                // which farEnd maps to ElyctisScannerUsb; an entry with no ':' throws
                // ArrayIndexOutOfBoundsException at ids[1].
                int vid = Integer.parseInt(ids[0], 16), pid = Integer.parseInt(ids[1], 16);
                UsbStandIn farEnd = farEnd(vid << 16 | pid);
                if (farEnd != null) {
                    host.attach(farEnd.device());
                } else {
                    ServiceClient.plug(vid, pid);
                }
            }
        }
        String action = System.getProperty("activity");
        // With an activity action, the model goes straight to Build and the service is never
        // bound, so commands and wait are ignored.
        if (action != null) {
            ShadowBuild.setModel(model);
            startActivity(action, System.getProperty("output"), System.getProperty("press"));
            return;
        }
        // Each command gets 3000 ms for its replies unless wait says otherwise.
        long wait = Long.parseLong(System.getProperty("wait", "3000"));
        ServiceClient client = ServiceClient.bind(model);
        // With no commands property, one command is sent: what 1 with an empty bundle.
        for (String command : System.getProperty("commands", "1").split(";")) {
            // The limit of 2 splits only at the first ':'. Example: "5:A=true,B=0x0A0B" gives what
            // 5 and the pairs "A=true" and "B=0x0A0B".
            String[] parts = command.split(":", 2);
            Bundle bundle = new Bundle();
            if (parts.length > 1) {
                for (String pair : parts[1].split(",")) {
                    String[] kv = pair.split("=", 2);
                    // A pair without '=' is still put, with an empty value.
                    put(bundle, kv[0], kv.length > 1 ? kv[1] : "");
                }
            }
            // Only the what part is trimmed, and a non-numeric what throws NumberFormatException.
            int what = Integer.parseInt(parts[0].trim());
            System.out.println("> " + what + " " + describe(bundle));
            // Replies accumulate over all commands, so the size taken before the send marks where
            // this command's replies begin.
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

    /** The stand-in that answers for the device vid << 16 | pid, or null when none does. */
    private static UsbStandIn farEnd(int id) {
        // The case labels are vid << 16 | pid as packed by run; any other id gets null.
        switch (id) {
            case 0x2B780005:
                return new ElyctisScannerUsb();
            case 0x20470200:
                return new Msp430HidBsl();
            case 0x0DB5013E:
                return new AccessOcrReader();
            case 0x1DB2080E:
                return new EktpReaderUsb();
            default:
                return null;
        }
    }

    private static void startActivity(String action, String output, String press) {
        Intent intent = new Intent(action);
        if (output != null) {
            // The output path reaches the activity as a file Uri under EXTRA_OUTPUT.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, android.net.Uri.fromFile(new File(output)));
        }
        // The back camera is added before the activity is built, so it is already there while the
        // activity is set up.
        ServiceClient.addBackCamera();
        // setup() takes the activity through create, start and resume, and its class comes from
        // resolving the intent.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                activityClass(intent), intent).setup();
        Activity activity = controller.get();
        // Surfaces are created on the decor view only after setup, once the window exists.
        ServiceClient.createSurfaces(activity.getWindow().getDecorView());
        System.out.println("started " + activity.getClass().getName() + " for " + action);
        if (press != null) {
            // The button is looked up by its id name in the activity's package; a name that is not
            // found gives id 0, findViewById returns null, and performClick throws.
            activity.findViewById(activity.getResources().getIdentifier(press, "id", activity.getPackageName())).performClick();
        }
        // Idles 2000 ms after any press, so the finishing flag and result code reflect what the
        // activity did in that time.
        ServiceClient.idle(2000);
        System.out.println("finishing=" + activity.isFinishing() + " result=" + shadowOf(activity).getResultCode());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        // Takes the first activity the package manager resolves for the intent and loads its class
        // by name; a ClassNotFoundException is rethrown unchecked.
        android.content.pm.ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        try {
            return (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    // The checks run in this order. The APDU key always becomes an ApduCommand, whatever its
    // value. Only lowercase "true" or "false" becomes a boolean, so "TRUE" stays a string. A "0x"
    // prefix is dropped and the rest goes to Utils.toByteArray. Anything else is stored as a
    // string.
    private static void put(Bundle bundle, String key, String value) {
        if (key.equals(ServiceConstants.APDU)) {
            bundle.putParcelable(key, new ApduCommand(value));
        } else if (value.equals("true") || value.equals("false")) {
            bundle.putBoolean(key, Boolean.parseBoolean(value));
        } else if (value.startsWith("0x")) {
            bundle.putByteArray(key, Utils.toByteArray(value.substring(2)));
        } else {
            bundle.putString(key, value);
        }
    }

    private static String describe(Bundle bundle) {
        StringBuilder sb = new StringBuilder();
        // Keys are sorted through a TreeSet, so the printed order does not depend on the bundle's
        // own order.
        for (String key : new java.util.TreeSet<>(bundle.keySet())) {
            Object v = bundle.get(key);
            String text;
            if (v instanceof Bitmap) {
                text = ((Bitmap) v).getWidth() + "x" + ((Bitmap) v).getHeight();
            } else if (v instanceof byte[]) {
                byte[] b = (byte[]) v;
                // Example: a 40-byte array prints "40 bytes" followed by a dump of its first 16
                // bytes; an array shorter than 16 is dumped whole.
                text = b.length + " bytes " + Utils.dumpBytes(java.util.Arrays.copyOf(b, Math.min(16, b.length)));
            } else if (v instanceof android.os.Parcelable && v.getClass().getName().startsWith("com.zalrafen")) {
                text = fields(v);
            } else {
                text = String.valueOf(v);
            }
            sb.append(key).append('=').append(text).append("; ");
        }
        return sb.toString();
    }

    /** A parcel of the app's own as its public fields; a byte[] as its length. */
    private static String fields(Object v) {
        StringBuilder sb = new StringBuilder(v.getClass().getSimpleName()).append('{');
        // getFields returns public fields, inherited ones included; static ones are skipped. A
        // byte[] shows as its length, an Object[] through Arrays.toString, and anything else, null
        // included, by its string form.
        for (java.lang.reflect.Field f : v.getClass().getFields()) {
            if (!java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                Object x = ReflectionHelpers.getField(v, f.getName());
                sb.append(f.getName()).append('=').append(x instanceof byte[] ? ((byte[]) x).length + " bytes"
                        : x instanceof Object[] ? java.util.Arrays.toString((Object[]) x) : x).append(' ');
            }
        }
        return sb.append('}').toString();
    }
}
