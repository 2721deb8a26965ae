package com.zalrafen.service;

import com.zalrafen.biometrics.ApduCommand;

/**
 * The e-KTP card reader of the CredenceOne V4 (USB 0x1DB2:0x080E).
 * SKELETON: to be written.
 */
public class EktpCardReaderController implements CredenceService.CardController {
    private final CredenceService service;

    EktpCardReaderController(CredenceService service) {
        this.service = service;
    }

    @Override public void open() { service.sendErrorMessageToClient(24); }
    @Override public void close(boolean forceSendCloseMessage, int reason) { }
    @Override public void onCancel() { }
    @Override public void onBind() { }
    @Override public void onUnbind() { }
    @Override public void onDestroy() { }
    @Override public boolean isOpening() { return false; }
    @Override public void startApiTimeout() { }
    @Override public void stopApiTimeout() { }
    @Override public boolean isPeripheralAvailable() { return false; }
    @Override public void execute(int mode, boolean protocol_t0_t1, byte[] data, ApduCommand apdu_command) { service.sendErrorMessageToClient(mode); }
    @Override public byte[] sendAndReceive(ApduCommand command) { return null; }
    @Override public void connectToCard() { service.sendErrorMessageToClient(50); }
    @Override public void disconnectToCard() { service.sendErrorMessageToClient(51); }

    void readNfc() { service.sendErrorMessageToClient(18); }
}
