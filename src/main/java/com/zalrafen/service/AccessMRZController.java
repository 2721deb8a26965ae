package com.zalrafen.service;

/**
 * The access MRZ reader of the CredenceOne V3 (USB 0x0DB5:0x013E).
 * SKELETON: to be written.
 */
public class AccessMRZController implements CredenceService.ServiceController {
    private final CredenceService service;

    AccessMRZController(CredenceService service) {
        this.service = service;
    }

    @Override public void open() { service.sendErrorMessageToClient(30); }
    @Override public void close(boolean forceSendCloseMessage, int reason) { }
    @Override public void onCancel() { }
    @Override public void onBind() { }
    @Override public void onUnbind() { }
    @Override public void onDestroy() { }
    @Override public boolean isOpening() { return false; }
    @Override public void startApiTimeout() { }
    @Override public void stopApiTimeout() { }
    @Override public boolean isPeripheralAvailable() { return false; }

    void execute() { service.sendErrorMessageToClient(26); }
}
