/*
 * Holds seven document fields, one a string array, and lets Android pass them between components
 * as a Parcelable. writeToParcel flattens the fields in a fixed order, and CREATOR rebuilds an
 * object through the Parcel constructor, which reads them back in that same order, so both lists
 * must change together. Fields are public and the getters return them as stored.
 */
package com.zalrafen.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class DocumentData implements Parcelable {

    public String issuingAuthority;
    public String dateOfIssue;
    public String[] otherPersons;
    public String endorsements;
    public String taxRequirements;
    public String documentPersonalizationDate;
    public String serialNumberPersonalizationSystem;

    public DocumentData(String issuingAuthority, String dateOfIssue, String[] otherPersons,
                        String endorsements, String taxRequirements,
                        String documentPersonalizationDate, String serialNumberPersonalizationSystem) {
        this.issuingAuthority = issuingAuthority;
        this.dateOfIssue = dateOfIssue;
        this.otherPersons = otherPersons;
        this.endorsements = endorsements;
        this.taxRequirements = taxRequirements;
        this.documentPersonalizationDate = documentPersonalizationDate;
        this.serialNumberPersonalizationSystem = serialNumberPersonalizationSystem;
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them; parcel data carries no field
     * names, so a mismatch shifts values into the wrong fields.
     */
    protected DocumentData(Parcel in) {
        issuingAuthority = in.readString();
        dateOfIssue = in.readString();
        // A null array written with writeStringArray comes back as null here, not as an empty
        // array.
        otherPersons = in.createStringArray();
        endorsements = in.readString();
        taxRequirements = in.readString();
        documentPersonalizationDate = in.readString();
        serialNumberPersonalizationSystem = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(issuingAuthority);
        dest.writeString(dateOfIssue);
        dest.writeStringArray(otherPersons);
        dest.writeString(endorsements);
        dest.writeString(taxRequirements);
        dest.writeString(documentPersonalizationDate);
        dest.writeString(serialNumberPersonalizationSystem);
    }

    /**
     * Android locates this field by its name when unparceling, so it must stay public, static and
     * named CREATOR.
     */
    public static final Creator<DocumentData> CREATOR = new Creator<DocumentData>() {
        @Override
        public DocumentData createFromParcel(Parcel in) {
            return new DocumentData(in);
        }

        @Override
        public DocumentData[] newArray(int size) {
            return new DocumentData[size];
        }
    };

    public String getIssuingAuthority() {
        return issuingAuthority;
    }

    public String getDateOfIssue() {
        return dateOfIssue;
    }

    /**
     * Returns the stored array itself, so a caller that changes its elements changes this object.
     */
    public String[] getOtherPersons() {
        return otherPersons;
    }

    public String getEndorsements() {
        return endorsements;
    }

    public String getTaxRequirements() {
        return taxRequirements;
    }

    public String getDocumentPersonalizationDate() {
        return documentPersonalizationDate;
    }

    public String getSerialNumberPersonalizationSystem() {
        return serialNumberPersonalizationSystem;
    }
}
