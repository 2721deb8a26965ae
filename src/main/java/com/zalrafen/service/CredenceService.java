/*
 * Connects client apps to the device's peripherals over a Messenger. onCreate() identifies the
 * model from Build.MODEL, picks the device family and creates only the controllers that model has.
 * IncomingHandler, running on the main looper, routes each request code to one of those
 * controllers. Opening requests go through powerThen(), which asks the power controller for the
 * peripheral's mode and delays the controller's open() by the start-up time, while closing
 * requests go through powerOff(). Every reply funnels through sendMessageToClient() to the
 * Messenger remembered from the latest request that carried one, and most requests for a
 * peripheral the model lacks get RESULT_FAIL.
 */
package com.zalrafen.service;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;

import com.zalrafen.biometrics.ApduCommand;
import com.zalrafen.elyctis.firmware.FirmwareUpdateListener;
import com.zalrafen.msp430.firmware.Msp430UpdateTool;
import com.zalrimex.ServiceConstants;

/**
 * The service that client apps bind to with the action com.zalrafen.service.SERVICE. Each request
 * is a Message whose what is a ServiceConstants command code; the service hands it to the
 * controller of the peripheral that this device has, and every reply goes to the replyTo of the
 * client that sent the last request.
 */
public class CredenceService extends Service {
    private static final String TAG = CredenceService.class.getName();

    /**
     * A peripheral's controller, as the service and the power controllers drive it.
     */
    public interface ServiceController {
        void open();

        /**
         * forceSendCloseMessage asks for the close reply even when nothing was open;
         * AccessMRZController passes reason back to the client in arg2.
         */
        void close(boolean forceSendCloseMessage, int reason);

        void onCancel();

        void onBind();

        void onUnbind();

        void onDestroy();

        boolean isOpening();

        void startApiTimeout();

        void stopApiTimeout();

        boolean isPeripheralAvailable();
    }

    /**
     * A smart card reader's controller.
     */
    public interface CardController extends ServiceController {
        void execute(int mode, boolean protocol_t0_t1, byte[] data, ApduCommand apdu_command);

        /**
         * CredenceCardChannel reads the result as response data followed by SW1 SW2, and treats
         * null or fewer than two bytes as no answer.
         */
        byte[] sendAndReceive(ApduCommand command);

        void connectToCard();

        void disconnectToCard();
    }

    PowerController powerController;
    /**
     * Model flags set in onCreate; isCredenceTabV3_FM and isCredenceTabV4_FCM decide
     * EPASSPORT_READER in configuration().
     */
    boolean isCredenceTabFamily = false;
    boolean isCredenceTabV3_FM = false;
    boolean isCredenceTabV4_FCM = false;
    boolean isTrident_1 = false;
    boolean isTrident_2 = false;

    /**
     * These stay InvalidDevice, and productNameId stays unknown, when Build.MODEL matches no
     * product name; then no power controller and no peripheral controller is created.
     */
    private DeviceType deviceType = DeviceType.InvalidDevice;
    private DeviceFamily deviceFamily = DeviceFamily.InvalidDevice;
    private int productNameId = R.string.unknown_product_name;

    /**
     * Each controller field is null unless onCreate created it for this model, and the handlers
     * test them before use.
     */
    private IbFingerprintController ibFingerprintController;
    private UareUFingerprintController uruFingerprintController;
    private GrabFingerprintController grabFingerprintController;
    private IrisController irisController;
    private ElyctisMRZController elyctisMrzController;
    private AccessMRZController accessMRZController;
    private CardController cardController;
    private ICAODocumentReader icaoDocumentReader;
    private UareUEngine uareUEngine;

    /**
     * Used by powerThen to run a request after the start-up delay on the main thread, the same
     * thread IncomingHandler runs on.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Messenger messenger = new Messenger(new IncomingHandler());

    /**
     * The client that sent the last request; replies go to it.
     */
    private Messenger client;

    /**
     * Product-name strings in the order of DeviceType; Build.MODEL is matched against them.
     */
    private static final int[] PRODUCT_NAMES = {
            R.string.credence_one_v1_product_name, R.string.credence_one_v2_product_name,
            R.string.credence_one_v3_product_name, R.string.credence_one_ektp_product_name,
            R.string.credence_two_v1_product_name, R.string.credence_two_v2_product_name,
            R.string.trident1_product_name, R.string.trident2_product_name,
            R.string.starlight_product_name,
            R.string.credencetab_v1_product_name, R.string.credencetab_v2_product_name,
            R.string.credencetab_v3_product_name, R.string.credencetab_v4_product_name,
            R.string.twizzler_product_name};

    @Override
    public void onCreate() {
        super.onCreate();
        // A match at index i selects the DeviceType of ordinal i, so this list and the enum must
        // stay in step. The comparison ignores case, and a later match overrides an earlier one.
        for (int i = 0; i < PRODUCT_NAMES.length; i++) {
            if (getString(PRODUCT_NAMES[i]).equalsIgnoreCase(Build.MODEL)) {
                deviceType = DeviceType.values()[i];
                productNameId = PRODUCT_NAMES[i];
            }
        }
        Log.d(TAG, "onCreate - model " + Build.MODEL + " is " + deviceType);

        switch (deviceType) {
            case CredenceOneV1_F:
            case CredenceOneV2_FC:
            case CredenceOneV3_FCM:
            case CredenceOneV4_E:
                deviceFamily = DeviceFamily.CredenceOne;
                // The second argument is true only for V3 and the third for every model except V1,
                // so CredenceOneV3_FCM gets (this, true, true).
                powerController = new CredenceOneV2OtgController(this, deviceType == DeviceType.CredenceOneV3_FCM,
                        deviceType != DeviceType.CredenceOneV1_F);
                grabFingerprintController = new GrabFingerprintController(this);
                // V4 gets EktpCardReaderController, V2 and V3 get AthenaCardController, and V1
                // gets no card reader.
                if (deviceType == DeviceType.CredenceOneV4_E) {
                    cardController = new EktpCardReaderController(this);
                } else if (deviceType != DeviceType.CredenceOneV1_F) {
                    cardController = new AthenaCardController(this);
                }
                if (deviceType == DeviceType.CredenceOneV3_FCM) {
                    accessMRZController = new AccessMRZController(this);
                }
                break;
            case CredenceTwoV1_F:
            case CredenceTwoV2_FC:
                deviceFamily = DeviceFamily.CredenceTwo;
                powerController = new CredenceTwoGpioController(this);
                ibFingerprintController = new IbFingerprintController(this);
                if (deviceType == DeviceType.CredenceTwoV2_FC) {
                    cardController = new AthenaCardController(this);
                }
                break;
            case Trident_1:
            case Trident_2:
                isTrident_1 = deviceType == DeviceType.Trident_1;
                isTrident_2 = deviceType == DeviceType.Trident_2;
                deviceFamily = isTrident_1 ? DeviceFamily.TridentOne : DeviceFamily.TridentTwo;
                powerController = new TridentGpioController(this);
                ibFingerprintController = new IbFingerprintController(this);
                irisController = new IrisController(this);
                break;
            case CredenceTabV1_F:
            case CredenceTabV1_FC:
            case CredenceTabV1_FM:
            case CredenceTabV1_FCM:
            case Starlight:
                // Starlight shares the tablet controllers but is reported as its own family.
                isCredenceTabFamily = deviceType != DeviceType.Starlight;
                isCredenceTabV3_FM = deviceType == DeviceType.CredenceTabV1_FM;
                isCredenceTabV4_FCM = deviceType == DeviceType.CredenceTabV1_FCM;
                deviceFamily = isCredenceTabFamily ? DeviceFamily.CredenceTAB : DeviceFamily.Starlight;
                powerController = new TabletGpioController(this);
                ibFingerprintController = new IbFingerprintController(this);
                // Card reader for FC, FCM and Starlight; MRZ reader for FM, FCM and Starlight;
                // CredenceTabV1_F gets neither.
                if (deviceType != DeviceType.CredenceTabV1_F && deviceType != DeviceType.CredenceTabV1_FM) {
                    cardController = new AthenaCardController(this);
                }
                if (deviceType != DeviceType.CredenceTabV1_F && deviceType != DeviceType.CredenceTabV1_FC) {
                    elyctisMrzController = new ElyctisMRZController(this);
                }
                break;
            case Twizzler:
                deviceFamily = DeviceFamily.Twizzler;
                powerController = new TwizzlerGpioController(this);
                uruFingerprintController = new UareUFingerprintController(this);
                uruFingerprintController.setContext(this);
                cardController = new AthenaCardController(this);
                break;
            // InvalidDevice leaves powerController null, so powerThen and powerOff answer FAIL.
            default:
                break;
        }
        // The ICAO reader works through the card controller, so it exists only where a card reader
        // does.
        if (cardController != null) {
            icaoDocumentReader = new ICAODocumentReader(this, cardController);
        }
        // The matching engine is created for every model, including an unrecognised one.
        uareUEngine = new UareUEngine(this);
        MtpController.getInstance();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        // Controllers are called in the fixed order of controllers(), and only those created for
        // this model are called.
        for (ServiceController controller : controllers()) {
            controller.onBind();
        }
        return messenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind");
        for (ServiceController controller : controllers()) {
            controller.onUnbind();
        }
        if (powerController != null) {
            // Every peripheral is switched off when the last client unbinds; returning false means
            // onRebind is not called for later binds.
            powerController.setAllOffMode(ServiceConstants.SYSTEM_NORMAL, false);
        }
        // Later replies are dropped until a new request brings a replyTo.
        client = null;
        return false;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        if (powerController != null) {
            powerController.onDestroy(false, ServiceConstants.SYSTEM_OFF);
        }
        super.onDestroy();
    }

    private ServiceController[] controllers() {
        // Packs the non-null controllers to the front of the array in place; writing all[n] never
        // overwrites an unread entry because n never passes the index being read. For a Twizzler
        // the result is uru, card and ICAO reader, length 3.
        ServiceController[] all = {ibFingerprintController, uruFingerprintController, grabFingerprintController,
                irisController, elyctisMrzController, accessMRZController, cardController, icaoDocumentReader};
        int n = 0;
        for (ServiceController controller : all) {
            if (controller != null) {
                all[n++] = controller;
            }
        }
        return java.util.Arrays.copyOf(all, n);
    }

    /**
     * Sends a reply to the client that sent the last request; without a client nothing is sent.
     */
    public void sendMessageToClient(Message msg) {
        // The field is read once, so the null check and the send use the same Messenger even if
        // onUnbind clears it in between.
        Messenger to = client;
        if (to == null) {
            Log.w(TAG, "sendMessageToClient - no client for " + msg.what);
            return;
        }
        try {
            to.send(msg);
        } catch (RemoteException e) {
            Log.w(TAG, "sendMessageToClient - " + e.getMessage());
        }
    }

    /**
     * Replies (what, RESULT_FAIL).
     */
    public void sendErrorMessageToClient(int what) {
        sendMessageToClient(Message.obtain(null, what, ServiceConstants.RESULT_FAIL, 0));
    }

    private void sendResult(int what, boolean ok, Bundle bundle) {
        Message msg = Message.obtain(null, what, ok ? ServiceConstants.RESULT_OK : ServiceConstants.RESULT_FAIL, 0);
        if (bundle != null) {
            msg.setData(bundle);
        }
        sendMessageToClient(msg);
    }

    /**
     * Powers the peripheral, then runs the request once it has had its start-up time; replies FAIL
     * when the power controller refuses.
     */
    void powerThen(PowerController.PowerMode mode, int what, Runnable request) {
        if (powerController == null) {
            sendErrorMessageToClient(what);
            return;
        }
        // Taken before updateMode is called, so it reflects the power state as this request found
        // it and decides whether the start-up delay applies.
        boolean needsEnabling = powerController.needsEnabling(mode);
        // A false return leaves the request unrun and answers FAIL.
        if (!powerController.updateMode(mode, true, ServiceConstants.SYSTEM_NORMAL, false)) {
            Log.w(TAG, "powerThen - power controller refused " + mode);
            sendErrorMessageToClient(what);
            return;
        }
        powerController.setAllOffModeAfterDelay();
        // With no delay the request is still posted, so it runs after the current message finishes
        // rather than inside it.
        handler.postDelayed(request, needsEnabling ? powerController.getPowerStartupDelay() : 0);
    }

    void powerOff(PowerController.PowerMode mode, int what) {
        if (powerController == null) {
            sendErrorMessageToClient(what);
            return;
        }
        // The result is ignored and no reply is sent from here.
        powerController.updateMode(mode, false, ServiceConstants.SYSTEM_NORMAL, true);
    }

    private ServiceController fingerprintController() {
        // The order is ib, then uru, then grab; onCreate creates at most one of them for any
        // model.
        if (ibFingerprintController != null) {
            return ibFingerprintController;
        }
        if (uruFingerprintController != null) {
            return uruFingerprintController;
        }
        return grabFingerprintController;
    }

    private ServiceController mrzController() {
        // ElyctisMRZController is preferred; onCreate never creates both MRZ controllers.
        return elyctisMrzController != null ? elyctisMrzController : accessMRZController;
    }

    private class IncomingHandler extends Handler {
        IncomingHandler() {
            // Bound to the main looper, so requests are handled one at a time on the main thread.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(final Message msg) {
            Log.d(TAG, "handleMessage - " + msg.what);
            // A request without replyTo keeps the earlier client, so its reply goes to that
            // client.
            if (msg.replyTo != null) {
                client = msg.replyTo;
            }
            final int what = msg.what;
            // getData never returns null, so the getBoolean calls below read false for a missing
            // key.
            final Bundle data = msg.getData();
            switch (what) {
                case ServiceConstants.GET_CONFIGURATION:
                    sendResult(what, true, configuration());
                    break;
                case ServiceConstants.OPEN_FINGERPRINT:
                    final ServiceController fingerprint = fingerprintController();
                    if (fingerprint == null) {
                        sendErrorMessageToClient(what);
                    } else {
                        powerThen(PowerController.PowerMode.FINGERPRINT, what, fingerprint::open);
                    }
                    break;
                case ServiceConstants.GRAB_FINGERPRINT:
                case ServiceConstants.GRAB_FINGERPRINT_SYNC:
                    // Both flags are false when the client leaves them out; only the ib controller
                    // takes DATA_TYPE.
                    boolean save = data.getBoolean(ServiceConstants.FP_FILEPATH);
                    boolean raw = data.getBoolean(ServiceConstants.FP_RAW_IMAGE);
                    if (ibFingerprintController != null) {
                        ibFingerprintController.execute(data.getString(ServiceConstants.DATA_TYPE), save, raw, what);
                    } else if (uruFingerprintController != null) {
                        uruFingerprintController.execute(save, raw, what);
                    } else if (grabFingerprintController != null) {
                        grabFingerprintController.execute(save, raw, what);
                    } else {
                        sendErrorMessageToClient(what);
                    }
                    break;
                case ServiceConstants.CLOSE_FINGERPRINT:
                    powerOff(PowerController.PowerMode.FINGERPRINT, what);
                    break;
                case ServiceConstants.CANCEL_CAPTURE:
                    // The cancel reaches every created controller, whatever is running.
                    for (ServiceController controller : controllers()) {
                        controller.onCancel();
                    }
                    break;
                case ServiceConstants.GET_FINGER_QUALITY:
                    // The engine gets the whole Message and sends its own reply.
                    uareUEngine.getQuality(msg);
                    break;
                case ServiceConstants.CONVERT_FMD:
                    uareUEngine.convertFmd(msg);
                    break;
                case ServiceConstants.COMPARE_FMD:
                    uareUEngine.compareFmd(msg);
                    break;
                case ServiceConstants.CONVERT_WSQ:
                    uareUEngine.compressImage(msg);
                    break;
                case ServiceConstants.DECOMPRESS_WSQ:
                    uareUEngine.decompressWsq(msg);
                    break;
                case ServiceConstants.CAPTURE_IRISES:
                    if (irisController == null) {
                        sendErrorMessageToClient(what);
                    } else {
                        final String eye = data.getString(ServiceConstants.DATA_TYPE);
                        // The Message is recycled once handleMessage returns, so eye is read now
                        // rather than inside the delayed lambda.
                        powerThen(PowerController.PowerMode.IRIS, what, () -> irisController.execute(eye));
                    }
                    break;
                case ServiceConstants.CLOSE_IRIS:
                    powerOff(PowerController.PowerMode.IRIS, what);
                    break;
                case ServiceConstants.OPEN_MRZ:
                    final ServiceController mrz = mrzController();
                    if (mrz == null) {
                        sendErrorMessageToClient(what);
                    } else {
                        powerThen(PowerController.PowerMode.MRZ, what, mrz::open);
                    }
                    break;
                case ServiceConstants.READ_MRZ:
                    // READ_MRZ is not powered here; it relies on an earlier OPEN_MRZ, and
                    // AccessMRZController answers FAIL when that did not happen.
                    if (elyctisMrzController != null) {
                        elyctisMrzController.execute();
                    } else if (accessMRZController != null) {
                        accessMRZController.execute();
                    } else {
                        sendErrorMessageToClient(what);
                    }
                    break;
                case ServiceConstants.CLOSE_MRZ:
                    powerOff(PowerController.PowerMode.MRZ, what);
                    break;
                case ServiceConstants.EPASS_CARD_OPEN:
                    if (elyctisMrzController == null) {
                        sendErrorMessageToClient(what);
                    } else {
                        elyctisMrzController.openSCardReader();
                    }
                    break;
                case ServiceConstants.EPASS_CARD_COMMAND:
                    if (elyctisMrzController == null) {
                        sendErrorMessageToClient(what);
                    } else {
                        // arg1 carries the command mode, and the payload sits under the literal
                        // key data.
                        elyctisMrzController.executeEpassportRfCommand(msg.arg1,
                                data.getBoolean(ServiceConstants.PROTOCOL_T0_T1), data.getByteArray("data"));
                    }
                    break;
                case ServiceConstants.EPASS_CARD_CLOSE:
                    if (elyctisMrzController == null) {
                        sendErrorMessageToClient(what);
                    } else {
                        elyctisMrzController.closeSCardReader(true, ServiceConstants.SYSTEM_NORMAL);
                    }
                    break;
                case ServiceConstants.CARD_OPEN_COMMAND:
                    if (cardController == null) {
                        sendErrorMessageToClient(what);
                    } else {
                        powerThen(PowerController.PowerMode.CARD_READER, what, cardController::open);
                    }
                    break;
                case ServiceConstants.CARD_COMMAND:
                case ServiceConstants.CARD_SYNC_COMMAND:
                    if (cardController == null) {
                        sendErrorMessageToClient(what);
                    } else {
                        // The Bundle arrives unparcelled without the app's class loader, and
                        // without it getParcelable cannot build the ApduCommand.
                        data.setClassLoader(ApduCommand.class.getClassLoader());
                        cardController.execute(what, data.getBoolean(ServiceConstants.PROTOCOL_T0_T1),
                                data.getByteArray("data"), (ApduCommand) data.getParcelable(ServiceConstants.APDU));
                    }
                    break;
                case ServiceConstants.CARD_CONNECT_SYNC:
                    if (cardController == null) {
                        sendErrorMessageToClient(what);
                    } else {
                        cardController.connectToCard();
                    }
                    break;
                case ServiceConstants.CARD_DISCONNECT_SYNC:
                    if (cardController == null) {
                        sendErrorMessageToClient(what);
                    } else {
                        cardController.disconnectToCard();
                    }
                    break;
                case ServiceConstants.CARD_CLOSE_COMMAND:
                    powerOff(PowerController.PowerMode.CARD_READER, what);
                    break;
                case ServiceConstants.ICAO_READER_OPEN:
                    if (icaoDocumentReader == null) {
                        sendErrorMessageToClient(what);
                    } else {
                        icaoDocumentReader.open();
                    }
                    break;
                case ServiceConstants.ICAO_READER_READ:
                    if (icaoDocumentReader == null) {
                        sendErrorMessageToClient(what);
                    } else {
                        icaoDocumentReader.readDocument(msg);
                    }
                    break;
                case ServiceConstants.ICAO_READER_CLOSE:
                    if (icaoDocumentReader == null) {
                        sendErrorMessageToClient(what);
                    } else {
                        icaoDocumentReader.close();
                    }
                    break;
                case ServiceConstants.READ_NFC:
                    // Only the Ektp controller reads NFC; every other card controller gets FAIL.
                    if (cardController instanceof EktpCardReaderController) {
                        powerThen(PowerController.PowerMode.CARD_READER, what, ((EktpCardReaderController) cardController)::readNfc);
                    } else {
                        sendErrorMessageToClient(what);
                    }
                    break;
                case ServiceConstants.GET_PREFERENCES:
                case ServiceConstants.SET_PREFERENCES:
                    handlePreference(what, data);
                    break;
                case ServiceConstants.ENABLE_FILE_ACCESS_OVER_USB:
                    boolean enable = data.getBoolean(ServiceConstants.USB_FILE_ACCESS);
                    // commit writes before it returns, so the value read back for the reply is
                    // taken after the write.
                    android.preference.PreferenceManager.getDefaultSharedPreferences(CredenceService.this).edit()
                            .putBoolean(Preferences.Preference.PREF_USB_MTP.name(), enable).commit();
                    Bundle usb = new Bundle();
                    usb.putBoolean(ServiceConstants.USB_FILE_ACCESS, Preferences.getBooleanValue(Preferences.Preference.PREF_USB_MTP));
                    sendResult(what, true, usb);
                    break;
                case ServiceConstants.DO_FW_UPDATE:
                    updateFirmware(what);
                    break;
                case ServiceConstants.SCREEN_OFF:
                case ServiceConstants.ON_PAUSE:
                    if (powerController != null) {
                        // The request code itself is passed as the system state for the all-off.
                        powerController.setAllOffMode(what, true);
                    }
                    break;
                default:
                    Log.w(TAG, "handleMessage - unknown command " + what);
                    sendErrorMessageToClient(what);
                    break;
            }
        }
    }

    private void handlePreference(int what, Bundle data) {
        Preferences.Preference preference;
        try {
            // valueOf throws IllegalArgumentException for an unknown name and NullPointerException
            // for a missing key; both end in FAIL.
            preference = Preferences.Preference.valueOf(data.getString(ServiceConstants.PREFERENCES_KEY));
        } catch (RuntimeException e) {
            Log.w(TAG, "handlePreference - unknown key " + data.getString(ServiceConstants.PREFERENCES_KEY));
            sendErrorMessageToClient(what);
            return;
        }
        boolean ok = true;
        // GET always reports ok, while SET reports whether validateAndSet accepted the value. In
        // both cases the reply carries the value read after the attempt.
        if (what == ServiceConstants.SET_PREFERENCES) {
            ok = preference.validateAndSet(this, data.getString(ServiceConstants.PREFERENCES_VALUE));
        }
        Bundle reply = new Bundle();
        reply.putString(ServiceConstants.PREFERENCES_KEY, preference.name());
        reply.putString(ServiceConstants.PREFERENCES_VALUE, preference.getValue(this));
        sendResult(what, ok, reply);
    }

    private void updateFirmware(final int what) {
        FirmwareUpdateListener listener = new FirmwareUpdateListener() {
            @Override
            public void OnProgressUpdate(RESULT_CODE resultCode, int result, String reason) {
                // IN_PROGRESS maps to RESULT_INTERMEDIATE, both completion codes map to RESULT_OK
                // and every other code maps to RESULT_FAIL; arg2 carries result unchanged.
                int arg1;
                switch (resultCode) {
                    case IN_PROGRESS:
                        arg1 = ServiceConstants.RESULT_INTERMEDIATE;
                        break;
                    case UPDATE_COMPLETE:
                    case MSP_UPDATE_COMPLETE:
                        arg1 = ServiceConstants.RESULT_OK;
                        break;
                    default:
                        arg1 = ServiceConstants.RESULT_FAIL;
                        break;
                }
                Message msg = Message.obtain(null, what, arg1, result);
                Bundle bundle = new Bundle();
                bundle.putString(ServiceConstants.DATA_TYPE, resultCode.name());
                bundle.putString(ServiceConstants.STATUS_STRING, reason);
                msg.setData(bundle);
                sendMessageToClient(msg);
            }
        };
        // Devices with ElyctisMRZController update through it, other CredenceOne models power the
        // MSP430 and run its update tool, and any other model gets NO_DEVICE, which is reported at
        // once as RESULT_FAIL.
        if (elyctisMrzController != null) {
            elyctisMrzController.updateFirmware(this, listener);
        } else if (deviceFamily == DeviceFamily.CredenceOne) {
            // powerController is set for every CredenceOne model in onCreate, so it is not null
            // here; the update starts without checking updateMode's result.
            powerController.updateMode(PowerController.PowerMode.MSP430, true, ServiceConstants.SYSTEM_NORMAL, false);
            new Msp430UpdateTool(this, listener).execute();
        } else {
            listener.OnProgressUpdate(FirmwareUpdateListener.RESULT_CODE.NO_DEVICE, 0, "No device to update");
        }
    }

    private Bundle configuration() {
        Bundle bundle = new Bundle();
        bundle.putString(ServiceConstants.PRODUCT_NAME, getString(productNameId));
        // If the package cannot be found, the version keys are left out of the reply.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            bundle.putString(ServiceConstants.VERSION_NAME, info.versionName);
            bundle.putInt(ServiceConstants.VERSION_CODE, info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "configuration - " + e.getMessage());
        }
        bundle.putString(ServiceConstants.DEVICE_ID, Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        bundle.putBoolean(ServiceConstants.FINGERPRINT_SCANNER, fingerprintController() != null);
        bundle.putString(ServiceConstants.FINGERPRINT_SCANNER_TYPE, fingerprintScannerType());
        bundle.putBoolean(ServiceConstants.IRIS_SCANNER, irisController != null);
        bundle.putBoolean(ServiceConstants.MRZ_READER, mrzController() != null);
        // Only the CredenceTabV1_FM and CredenceTabV1_FCM models report an e-passport reader.
        bundle.putBoolean(ServiceConstants.EPASSPORT_READER, isCredenceTabV3_FM || isCredenceTabV4_FCM);
        bundle.putBoolean(ServiceConstants.CARD_READER, cardController != null);
        // The face camera and USB camera entries are fixed values, not probed.
        bundle.putBoolean(ServiceConstants.FACE_CAMERA, true);
        bundle.putBoolean(ServiceConstants.USB_CAMERA, false);
        bundle.putBoolean(ServiceConstants.USB_FILE_ACCESS, Preferences.getBooleanValue(Preferences.Preference.PREF_USB_MTP));
        return bundle;
    }

    /**
     * The FBI FAP class of the device's fingerprint sensor.
     */
    private String fingerprintScannerType() {
        // Every CredenceOne model, CredenceTwoV2_FC and both Tridents report FAP10, Twizzler
        // reports FAP20 and an unrecognised model reports NONE. The rest (CredenceTwoV1_F, the
        // tablets and Starlight) report FAP30.
        switch (deviceType) {
            case CredenceOneV1_F:
            case CredenceOneV2_FC:
            case CredenceOneV3_FCM:
            case CredenceOneV4_E:
            case CredenceTwoV2_FC:
            case Trident_1:
            case Trident_2:
                return ServiceConstants.FAP10;
            case Twizzler:
                return ServiceConstants.FAP20;
            case InvalidDevice:
                return ServiceConstants.NONE;
            default:
                return ServiceConstants.FAP30;
        }
    }

    /**
     * Null on an unrecognised model, where onCreate creates no power controller.
     */
    public PowerController getPowerController() {
        return powerController;
    }

    /**
     * Null on CredenceOneV1_F, CredenceTwoV1_F, CredenceTabV1_F, CredenceTabV1_FM, both Tridents
     * and an unrecognised model.
     */
    public CardController getCardController() {
        return cardController;
    }

    public IbFingerprintController getIbFingerprintController() {
        return ibFingerprintController;
    }

    public UareUFingerprintController getUruFingerprintController() {
        return uruFingerprintController;
    }

    public GrabFingerprintController getGrabFingerprintController() {
        return grabFingerprintController;
    }

    public IrisController getIrisController() {
        return irisController;
    }

    public ElyctisMRZController getElyctisMrzController() {
        return elyctisMrzController;
    }

    public AccessMRZController getaccessMRZController() {
        return accessMRZController;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public DeviceFamily getDeviceFamily() {
        return deviceFamily;
    }
}
