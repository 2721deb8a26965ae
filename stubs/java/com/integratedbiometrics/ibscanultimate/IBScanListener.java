// Stand-in for the Integrated Biometrics IBScanUltimate SDK's IBScanListener
// (com.integratedbiometrics.ibscanultimate): what IBScan tells about scanners on the bus.
package com.integratedbiometrics.ibscanultimate;

public interface IBScanListener {

    void scanDeviceAttached(int deviceId);

    void scanDeviceDetached(int deviceId);

    void scanDevicePermissionGranted(int deviceId, boolean granted);

    void scanDeviceCountChanged(int deviceCount);

    /** Progress of an openDeviceAsync, 0 to 100. */
    void scanDeviceInitProgress(int deviceIndex, int progressValue);

    /** End of an openDeviceAsync: the device, or null and the exception. */
    void scanDeviceOpenComplete(int deviceIndex, IBScanDevice device, IBScanException exception);
}
