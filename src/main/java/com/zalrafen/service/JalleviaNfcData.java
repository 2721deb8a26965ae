/*
 * Parcelable carrier for identity-card data: personal details as strings plus eight byte buffers,
 * each with a separate length field giving how many bytes are valid. writeToParcel and
 * readFromParcel move only totalTime, the eight length-prefixed buffers and isActivated, in the
 * same fixed order. The other strings and the two fingerprint indexes are not parcelled, so a copy
 * made by CREATOR leaves them null and 0. clear() gives a new instance zero lengths with 3000-byte
 * buffers ready to fill.
 */
package com.zalrafen.service;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.Arrays;

public class JalleviaNfcData implements Parcelable
{
    /**
     * Each buffer is valid only up to its matching ...Len field; after clear() the remaining bytes
     * are 0xFF.
     */
    public byte[] photograph;
    public byte[] bioData;
    public byte[] signature;
    public byte[] fpos1;
    public byte[] fpos2;
    public byte[] SAMID;
    public byte[] ReaderID;
    public byte[] CardID;

    public String NIK;
    public String name;
    public String placeOfBirth;
    public String dob;
    public String bloodGroup;
    public String address;
    public String RT;
    public String RW;
    public String subDistrict;
    public String village;
    public String regency;
    public String regency_2;
    public String province;
    public String gender;
    public String religion;
    public String maritialStatus;
    public String occupation;
    public String expiryDate;
    public String totalTime;

    /**
     * Valid-byte counts for the buffers above; each must not exceed its buffer's length, since
     * writeToParcel copies that many bytes from offset 0.
     */
    public int readerIDLen;
    public int samIDLen;
    public int cardIDLen;
    public int photographLen;
    public int bioDataLen;
    public int signatureLen;
    public int fpos1Len;
    public int fpos2Len;
    public int primaryFingerprintIndex;
    public int secondaryFingerprintIndex;
    public int isActivated;

    public JalleviaNfcData()
    {
        clear();
    }

    /**
     * Used by CREATOR; clear() is not run, so fields absent from the parcel keep Java defaults and
     * a buffer whose length is 0 stays null.
     */
    public JalleviaNfcData(Parcel in)
    {
        readFromParcel(in);
    }

    /**
     * Raw Creator type, so callers get JalleviaNfcData only through the overridden method signatures.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
    {
        @Override
        public JalleviaNfcData createFromParcel(Parcel source)
        {
            return new JalleviaNfcData(source);
        }

        @Override
        public JalleviaNfcData[] newArray(int size)
        {
            return new JalleviaNfcData[size];
        }
    };

    @Override
    public int describeContents()
    {
        // No file descriptors are written, so no content flags apply.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Layout: totalTime, then per buffer an int length followed by the bytes only when it is
        // positive, then isActivated; e.g. photographLen 1200 writes 1200 and then
        // photograph[0..1199], while 0 writes the int alone.
        dest.writeString(this.totalTime);
        dest.writeInt(this.photographLen);
        Log.d("DualNfcData", "Writing photographLen " + photographLen);
        // A zero or negative length writes no byte block, and readFromParcel applies the same > 0
        // test so the stream stays aligned.
        if (photographLen > 0)
            dest.writeByteArray(this.photograph, 0, photographLen);
        dest.writeInt(this.bioDataLen);
        Log.d("DualNfcData", "Writing bioDataLen " + bioDataLen);
        if (bioDataLen > 0)
            dest.writeByteArray(this.bioData, 0, bioDataLen);
        dest.writeInt(this.signatureLen);
        Log.d("DualNfcData", "Writing signatureLen " + signatureLen);
        if (signatureLen > 0)
            dest.writeByteArray(this.signature, 0, signatureLen);
        dest.writeInt(this.fpos1Len);
        Log.d("DualNfcData", "Writing fpos1Len " + fpos1Len);
        if (fpos1Len > 0)
        {
            Log.d("DualNfcData", "Writing fpos1 bytes " + fpos1Len);
            dest.writeByteArray(this.fpos1, 0, fpos1Len);
        }

        dest.writeInt(this.fpos2Len);
        Log.d("DualNfcData", "Writing fpos2Len " + fpos2Len);
        if (fpos2Len > 0)
        {
            Log.d("DualNfcData", "Writing fpos2 bytes " + fpos2Len);
            dest.writeByteArray(this.fpos2, 0, fpos2Len);
        }

        dest.writeInt(this.samIDLen);
        Log.d("DualNfcData", "Writing sam id Len " + samIDLen);
        if (samIDLen > 0)
        {
            Log.d("DualNfcData", "Writing SAMID bytes " + samIDLen);
            dest.writeByteArray(this.SAMID, 0, samIDLen);
        }

        dest.writeInt(this.readerIDLen);
        Log.d("DualNfcData", "Writing readeridLen" + readerIDLen);
        if (readerIDLen > 0)
        {
            Log.d("DualNfcData", "Writing ReaderID bytes " + readerIDLen);
            dest.writeByteArray(this.ReaderID, 0, readerIDLen);
        }

        dest.writeInt(this.cardIDLen);
        Log.d("DualNfcData", "Writing cardidLen" + cardIDLen);
        if (cardIDLen > 0)
        {
            Log.d("DualNfcData", "Writing CardID bytes " + cardIDLen);
            dest.writeByteArray(this.CardID, 0, cardIDLen);
        }

        dest.writeInt(this.isActivated);

    }

    // CONDITION IS WRITE ORDER SHOULD BE WRITTEN 100% SAME IN READ ORDER
    private void readFromParcel(Parcel in)
    {
        // Each buffer is allocated to exactly the length just read, so readByteArray, which
        // requires the stored count to match the array size, fills it completely.
        this.totalTime = in.readString();

        this.photographLen = in.readInt();
        Log.d("DualNfcData", "readParcel photo len " + photographLen);
        if (photographLen > 0)
        {
            this.photograph = new byte[photographLen];
            in.readByteArray(this.photograph);
        }

        this.bioDataLen = in.readInt();
        Log.d("DualNfcData", "readParcel bioDataLen " + bioDataLen);
        if (bioDataLen > 0)
        {
            this.bioData = new byte[bioDataLen];
            in.readByteArray(this.bioData);
        }

        this.signatureLen = in.readInt();
        Log.d("DualNfcData", "readParcel signatureLen " + signatureLen);
        if (signatureLen > 0)
        {
            this.signature = new byte[signatureLen];
            in.readByteArray(this.signature);
        }

        this.fpos1Len = in.readInt();
        Log.d("DualNfcData", "readParcel fpos1Len " + fpos1Len);
        if (fpos1Len > 0)
        {
            this.fpos1 = new byte[fpos1Len];
            in.readByteArray(this.fpos1);
        }

        this.fpos2Len = in.readInt();
        Log.d("DualNfcData", "readParcel fpos1Len " + fpos2Len);
        if (fpos2Len > 0)
        {
            this.fpos2 = new byte[fpos2Len];
            in.readByteArray(this.fpos2);
        }

        this.samIDLen = in.readInt();
        Log.d("DualNfcData", "readParcel samIDlen " + samIDLen);
        if (samIDLen > 0)
        {
            this.SAMID = new byte[samIDLen];
            in.readByteArray(this.SAMID);
        }

        this.readerIDLen = in.readInt();
        Log.d("DualNfcData", "readParcel readeridLen " + readerIDLen);
        if (readerIDLen > 0)
        {
            this.ReaderID = new byte[readerIDLen];
            in.readByteArray(this.ReaderID);
        }

        this.cardIDLen = in.readInt();
        Log.d("DualNfcData", "readParcel cardidLen " + cardIDLen);
        if (cardIDLen > 0)
        {
            this.CardID = new byte[cardIDLen];
            in.readByteArray(this.CardID);
        }

        this.isActivated = in.readInt();
        Log.d("DualNfcData", "readParcel isActivated " + isActivated);
    }

    /**
     * Resets every parcelled field: lengths to 0, totalTime to "", isActivated to 0, and each
     * buffer to a fresh 3000-byte array filled with 0xFF. The other strings and indexes keep their
     * values. With all lengths 0, a cleared object parcels as "" followed by nine zero ints.
     */
    public void clear()
    {
        this.totalTime = "";
        this.photographLen = 0;
        // Fresh arrays replace the old ones, so arrays handed out earlier are not overwritten.
        this.photograph = new byte[3000];
        Arrays.fill(this.photograph, 0, 3000, (byte) 0xFF);
        this.bioDataLen = 0;
        this.bioData = new byte[3000];
        Arrays.fill(this.bioData, 0, 3000, (byte) 0xFF);
        this.signatureLen = 0;
        this.signature = new byte[3000];
        Arrays.fill(this.signature, 0, 3000, (byte) 0xFF);
        this.fpos1Len = 0;
        this.fpos1 = new byte[3000];
        Arrays.fill(this.fpos1, 0, 3000, (byte) 0xFF);
        this.fpos2Len = 0;
        this.fpos2 = new byte[3000];
        Arrays.fill(this.fpos2, 0, 3000, (byte) 0xFF);
        this.samIDLen = 0;
        this.SAMID = new byte[3000];
        Arrays.fill(this.SAMID, 0, 3000, (byte) 0xFF);
        this.readerIDLen = 0;
        this.ReaderID = new byte[3000];
        Arrays.fill(this.ReaderID, 0, 3000, (byte) 0xFF);
        this.cardIDLen = 0;
        this.CardID = new byte[3000];
        Arrays.fill(this.CardID, 0, 3000, (byte) 0xFF);
        this.isActivated = 0;
    }
}
