// Stand-in for the DigitalPersona U.are.U SDK's ReaderCollection (com.digitalpersona.uareu):
// the U.are.U readers that the host's USB manager lists, found through dpfpddusbhost.
package com.digitalpersona.uareu;

import android.content.Context;

import com.digitalpersona.uareu.dpfpddusbhost.DPFPDDUsbDeviceInfo;
import com.digitalpersona.uareu.dpfpddusbhost.DPFPDDUsbHost;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * GetReaders refills the list from DPFPDDUsbHost, skipping null entries and turning a
 * RuntimeException into a FAILURE UareUException; get and size read that list.
 */
public class ReaderCollection extends AbstractList<Reader> {

    private final Context context;
    private final List<Reader> readers = new ArrayList<>();

    ReaderCollection(Context context) {
        this.context = context;
    }

    /** Lists the readers plugged in now. */
    public void GetReaders() throws UareUException {
        readers.clear();
        try {
            int count = DPFPDDUsbHost.DPFPDDUsbGetDeviceCount(context);
            if (count == 0) {
                return;
            }
            for (DPFPDDUsbDeviceInfo info : DPFPDDUsbHost.DPFPDDUsbQueryDevices(context, count)) {
                if (info != null) {
                    readers.add(new Reader(context, info));
                }
            }
        } catch (RuntimeException e) {
            throw new UareUException(UareUException.FAILURE, "GetReaders: " + e.getMessage());
        }
    }

    @Override
    public Reader get(int index) {
        return readers.get(index);
    }

    @Override
    public int size() {
        return readers.size();
    }
}
