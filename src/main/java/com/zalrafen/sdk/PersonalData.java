/*
 * Bundles thirteen personal fields, including a string array of other names and a raw byte array
 * for proofOfCitizenship, into a Parcelable so Android can move them between components.
 * writeToParcel fixes the order, the Parcel constructor reads the same order back, and CREATOR
 * connects incoming parcels to that constructor. The public constructor stores the arrays it is
 * given without copying them, and the getters hand the same references out again.
 */
package com.zalrafen.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class PersonalData implements Parcelable {

    public String nameOfHolder;
    public String[] otherNames;
    public String personalNumber;
    public String dateOfBirth;
    public String placeOfBirth;
    public String permanentAddress;
    public String telephone;
    public String profession;
    public String title;
    public String personalSummary;
    public byte[] proofOfCitizenship;
    public String otherTDNumbers;
    public String custodyInformation;

    public PersonalData(String nameOfHolder, String[] otherNames, String personalNumber, String
            dateOfBirth, String placeOfBirth, String permanentAddress, String telephone, String
                                profession, String title, String personalSummary, byte[] proofOfCitizenship, String
                                otherTDNumbers, String custodyInformation) {
        this.nameOfHolder = nameOfHolder;
        this.otherNames = otherNames;
        this.personalNumber = personalNumber;
        this.dateOfBirth = dateOfBirth;
        this.placeOfBirth = placeOfBirth;
        this.permanentAddress = permanentAddress;
        this.telephone = telephone;
        this.profession = profession;
        this.title = title;
        this.personalSummary = personalSummary;
        this.proofOfCitizenship = proofOfCitizenship;
        this.otherTDNumbers = otherTDNumbers;
        this.custodyInformation = custodyInformation;
    }

    /**
     * Mirrors writeToParcel line for line; because the parcel holds only values in sequence,
     * inserting a field on one side alone would make every later read return the wrong data.
     */
    protected PersonalData(Parcel in) {
        nameOfHolder = in.readString();
        otherNames = in.createStringArray();
        personalNumber = in.readString();
        dateOfBirth = in.readString();
        placeOfBirth = in.readString();
        permanentAddress = in.readString();
        telephone = in.readString();
        profession = in.readString();
        title = in.readString();
        personalSummary = in.readString();
        // createByteArray pairs with writeByteArray below, reading a length and then the bytes; a
        // null array written there comes back as null.
        proofOfCitizenship = in.createByteArray();
        otherTDNumbers = in.readString();
        custodyInformation = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(nameOfHolder);
        dest.writeStringArray(otherNames);
        dest.writeString(personalNumber);
        dest.writeString(dateOfBirth);
        dest.writeString(placeOfBirth);
        dest.writeString(permanentAddress);
        dest.writeString(telephone);
        dest.writeString(profession);
        dest.writeString(title);
        dest.writeString(personalSummary);
        // Writes the whole byte array with its length; the Parcel constructor must read it at this
        // same position with createByteArray.
        dest.writeByteArray(proofOfCitizenship);
        dest.writeString(otherTDNumbers);
        dest.writeString(custodyInformation);
    }

    /**
     * Android finds the creator through this exact public static field name, so renaming it breaks
     * unparceling.
     */
    public static final Creator<PersonalData> CREATOR = new Creator<PersonalData>() {
        @Override
        public PersonalData createFromParcel(Parcel in) {
            return new PersonalData(in);
        }

        @Override
        public PersonalData[] newArray(int size) {
            return new PersonalData[size];
        }
    };

    public String getNameOfHolder() {
        return nameOfHolder;
    }

    public String[] getOtherNames() {
        return otherNames;
    }

    public String getPersonalNumber() {
        return personalNumber;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public String getPlaceOfBirth() {
        return placeOfBirth;
    }

    public String getPermanentAddress() {
        return permanentAddress;
    }

    public String getTelephone() {
        return telephone;
    }

    public String getProfession() {
        return profession;
    }

    public String getTitle() {
        return title;
    }

    public String getPersonalSummary() {
        return personalSummary;
    }

    /**
     * Returns the array field itself, so writing into it alters this object's data.
     */
    public byte[] getProofOfCitizenship() {
        return proofOfCitizenship;
    }

    public String getOtherTDNumbers() {
        return otherTDNumbers;
    }

    public String getCustodyInformation() {
        return custodyInformation;
    }
}
