/*
 * Callback through which the update tool reports progress and the final result.
 */
package com.zalrafen.elyctis.firmware;

public interface FirmwareUpdateListener {

    enum RESULT_CODE {
        NO_DEVICE, IN_PROGRESS, FAILURE, UPDATE_COMPLETE, MSP_UPDATE_COMPLETE
    }

    void OnProgressUpdate(RESULT_CODE resultCode, int result, String reason);
}
