/*
 * Stand-in for com.scdroid.ccid.USBReader (SCDroid CCID reader library): a CCID reader on USB as
 * the host's UsbManager lists it; here the Elyctis RF reader 0x1FFA:0x0002. The card it sees is
 * ContactlessChip (stubs.input/chip). Only the members this project calls.
 */
package com.scdroid.ccid;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.scdroid.smartcard.Card;
import com.scdroid.smartcard.SCException;

import java.util.ArrayList;
import java.util.List;

public class USBReader {
    /** WaitCardEvent: wait until a card is in the field. */
    public static final int CARD_EVENT_DETECED = 1;

    /** CCID bmICCStatus values returned by GetSlotStatus. */
    private static final int ICC_ACTIVE = 0, ICC_INACTIVE = 1, ICC_ABSENT = 2;

    private static final int[][] SUPPORTED = {{0x1FFA, 0x0002}};

    private final Context context;
    private final UsbDevice device;
    private UsbDeviceConnection connection;
    private ContactlessChip chip;

    private USBReader(Context context, UsbDevice device) {
        this.context = context;
        this.device = device;
    }

    /** The supported readers plugged in now. */
    public static List<USBReader> getReaders(Context context) {
        List<USBReader> readers = new ArrayList<>();
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice d : manager.getDeviceList().values()) {
            for (int[] id : SUPPORTED) {
                if (d.getVendorId() == id[0] && d.getProductId() == id[1]) {
                    readers.add(new USBReader(context, d));
                }
            }
        }
        return readers;
    }

    public int getVID() {
        return device.getVendorId();
    }

    public int getPID() {
        return device.getProductId();
    }

    public String getProductName() {
        return device.getProductName();
    }

    public String getVendorName() {
        return device.getManufacturerName();
    }

    public String getReaderName() {
        return device.getManufacturerName() + " " + device.getProductName();
    }

    public boolean hasPermission() {
        return usbManager().hasPermission(device);
    }

    public void requestPermission() {
        usbManager().requestPermission(device, PendingIntent.getBroadcast(context, 0,
                new Intent("com.scdroid.ccid.USB_PERMISSION"), PendingIntent.FLAG_IMMUTABLE));
    }

    public synchronized void Open() throws SCException {
        if (connection != null) {
            return;
        }
        if (!usbManager().getDeviceList().containsValue(device)) {
            throw new SCException("Reader not attached");
        }
        connection = usbManager().openDevice(device);
        if (connection == null) {
            throw new SCException("Cannot open reader");
        }
    }

    public synchronized void Close() {
        chip = null;
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    public synchronized boolean isCardPresent() throws SCException {
        return GetSlotStatus() != ICC_ABSENT;
    }

    /** The CCID slot status: 0 card powered, 1 card present and unpowered, 2 no card. */
    public synchronized int GetSlotStatus() throws SCException {
        checkOpen();
        if (!ContactlessChip.isInField()) {
            chip = null;
            return ICC_ABSENT;
        }
        return chip != null ? ICC_ACTIVE : ICC_INACTIVE;
    }

    /** Waits until the event happens (CARD_EVENT_DETECED: a card comes in the field). */
    public boolean WaitCardEvent(int event) throws SCException {
        while (event == CARD_EVENT_DETECED && !isCardPresent()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /**
     * Powers the card on and builds an object of the named Card class for it.
     *
     * @param protocol bit 0 T=0, bit 1 T=1
     */
    public synchronized Card ConnectCard(String className, byte protocol) throws SCException {
        checkOpen();
        ContactlessChip powered = ContactlessChip.inField();
        if (powered == null) {
            throw new SCException("No card");
        }
        Card card;
        try {
            card = (Card) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new SCException("Cannot build " + className + ": " + e);
        }
        if (!card.IdentifyCard(powered.getAtr())) {
            throw new SCException("Card not identified by " + className);
        }
        chip = powered;
        card.setReader(this);
        return card;
    }

    /** Sends a command APDU to the powered card. */
    public synchronized byte[] Transmit(byte[] apdu) throws SCException {
        checkOpen();
        if (chip == null || !ContactlessChip.isInField()) {
            chip = null;
            throw new SCException("Card removed or not powered");
        }
        return chip.transmit(apdu);
    }

    private void checkOpen() throws SCException {
        if (connection == null) {
            throw new SCException("Reader not open");
        }
    }

    private UsbManager usbManager() {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }
}
