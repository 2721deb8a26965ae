/*
 * Switches two GPIO-driven devices and a red LED on or off through sysfs files, using two native
 * methods from a library loaded when the class initializes. Each setter writes "1" or "0" to the
 * device's GPIO value and "255" or "0" to the shared LED brightness. Each status check reads the
 * GPIO value back and parses it. Errors are caught inside, so callers get "Unknown" or false
 * instead of exceptions.
 */
package mistral.lib;

import java.io.IOException;

public class SysfsHelper {
    static {
        // Runs once at class initialization, so the native methods are bound before any instance
        // calls them.
        System.loadLibrary("SysfsLibrary");
    }
    private static final String TAG = SysfsHelper.class.getSimpleName();
    private static final String FPS_PATH = "/sys/class/gpio/gpio22/value";
    private static final String CARD_READER_PATH = "/sys/class/gpio/gpio23/value";
    private static final String SENSOR_RED_PATH = "/sys/class/leds/sensor_red/brightness";

    public String readFromSysfs(String path) throws IOException, NullPointerException {
        // Returned unchanged when the native read throws; the status checks cannot parse it and so
        // report false.
        String value = "Unknown";
        try {
            value = readSysfs(path);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return value;
    }

    public void writeToSysfs(String path, String value) throws IOException, NullPointerException {
        try{
            writeSysfs(path, value);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    public void setFingerPrintSensorEnabled(boolean enabled) {
        try {
            if (enabled) {
                writeToSysfs(FPS_PATH, "1");
                writeToSysfs(SENSOR_RED_PATH, "255");
            } else {
                writeToSysfs(FPS_PATH, "0");
                writeToSysfs(SENSOR_RED_PATH, "0");

            }
        } catch (Exception e){}
    }

    public void setSmartCardReaderEnabled(boolean enabled) {
        try {
            if (enabled) {
                writeToSysfs(CARD_READER_PATH, "1");
                // The LED path is shared with the fingerprint setter, so whichever setter runs
                // last decides the LED state.
                writeToSysfs(SENSOR_RED_PATH, "255");
            } else {
                writeToSysfs(CARD_READER_PATH, "0");
                writeToSysfs(SENSOR_RED_PATH, "0");
            }
        } catch (Exception e){}
    }

    public boolean isFingerPrintSensorEnabled() {
        boolean enabled = false;

        try {
            // Any nonzero integer counts as enabled; unreadable or non-numeric content falls
            // through to false.
            if (Integer.parseInt(readFromSysfs(FPS_PATH)) != 0) {
                enabled = true;
            }
        } catch (Exception e) {}
        return enabled;
    }

    public boolean isSmartCardReaderEnabled() {
        boolean enabled = false;

        try {
            if (Integer.parseInt(readFromSysfs(CARD_READER_PATH)) != 0) {
                enabled = true;
            }
        } catch (Exception e) {}
        return enabled;
    }

    private native String readSysfs(String path);
    private native void writeSysfs(String path, String value);
}
