/*
 * Carries eight strings, a sex flag and an array of given names across Android component
 * boundaries as a Parcelable. CREATOR hands each incoming Parcel to the Parcel constructor, which
 * mirrors writeToParcel field for field. The public constructor takes isFemale in the middle of
 * its parameters, while the parcel layout places it after lastName, so parameter order is no guide
 * to the order on the wire.
 */
package com.zalrafen.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class MRZData implements Parcelable {

    public String type, documentType, issuer, documentNumber, dateOfBirth, expirationDate, nationality, lastName;

    public boolean isFemale;

    public String[] givenNames;

    public MRZData(String type, String documentType, String issuer, String
            documentNumber, String dateOfBirth, boolean isFemale,
                   String expirationDate, String nationality, String lastName, String[] givenNames) {

        this.type = type;
        this.documentType = documentType;
        this.issuer = issuer;
        this.documentNumber = documentNumber;
        this.dateOfBirth = dateOfBirth;
        this.isFemale = isFemale;
        this.expirationDate = expirationDate;
        this.nationality = nationality;
        this.lastName = lastName;
        this.givenNames = givenNames;
    }

    /**
     * Reads the same sequence writeToParcel writes: eight strings, isFemale as a byte, then
     * givenNames as a string array. Both sides must change together, or later fields get shifted
     * values.
     */
    protected MRZData(Parcel in) {
        type = in.readString();
        documentType = in.readString();
        issuer = in.readString();
        documentNumber = in.readString();
        dateOfBirth = in.readString();
        expirationDate = in.readString();
        nationality = in.readString();
        lastName = in.readString();
        // Any non-zero byte reads as true; writeToParcel only ever writes 1 or 0.
        isFemale = in.readByte() != 0;
        givenNames = in.createStringArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order defines the parcel layout and must stay in step with the Parcel constructor.
        dest.writeString(type);
        dest.writeString(documentType);
        dest.writeString(issuer);
        dest.writeString(documentNumber);
        dest.writeString(dateOfBirth);
        dest.writeString(expirationDate);
        dest.writeString(nationality);
        dest.writeString(lastName);
        dest.writeByte((byte) (isFemale ? 1 : 0));
        dest.writeStringArray(givenNames);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must keep this exact public static name, since Android looks up CREATOR by reflection to
     * rebuild MRZData objects.
     */
    public static final Creator<MRZData> CREATOR = new Creator<MRZData>() {
        @Override
        public MRZData createFromParcel(Parcel in) {
            return new MRZData(in);
        }

        @Override
        public MRZData[] newArray(int size) {
            return new MRZData[size];
        }
    };


    public String getType() {
        return type;
    }

    public String getDocumentType() {
        return documentType;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getDocumentNumber() {
        return documentNumber;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    /**
     * Shares its name with the public boolean field; both give the same value.
     */
    public boolean isFemale() {
        return isFemale;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public String getNationality() {
        return nationality;
    }

    public String getLastName() {
        return lastName;
    }

    /**
     * Returns the stored array, not a copy, so changes made through it show up in this object and
     * in any later parcel.
     */
    public String[] getGivenNames() {
        return givenNames;
    }

}
