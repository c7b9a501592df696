/*
 * Carries one Exchange account setup as public fields and moves it across a Parcel. Both
 * constructors assign the same defaults. The Parcel constructor then calls readFromParcel, which
 * reassigns every field, so those defaults only last for objects built empty. writeToParcel and
 * readFromParcel must keep the same order: strings and ints in sequence, then the admin component,
 * then ten flags packed into one boolean array. CREATOR rebuilds instances through the Parcel
 * constructor, and toString prints every field except password.
 */
package com.lge.mdm.config;

import android.content.ComponentName;
import android.os.Parcel;
import android.os.Parcelable;

public class LGMDMEXCHANGEConfig implements Parcelable {
    /**
     * Component of the admin that owns this config. It is written with writeParcelable, so a null
     * admin is written as a null marker and read back as null.
     */
    public ComponentName admin;
    public int allowSMIMEEncryptionAlgorithmNegotiation;
    public boolean allowSMIMESoftCerts;
    public boolean attachmentsEnabled;
    public boolean allowHTMLEmail;
    public boolean CalendarSyncronization;
    public String certAlias;
    public String domain;
    public int EXCHGSecureType;
    public boolean ContactsSyncronization;
    public boolean EmailSyncronization;
    public int maxAttachmentSize;
    public int maxCalenderAgeFilter;
    public int maxEmailAgeFilter;
    public int maxEmailBodyTruncationSize;
    public int maxEmailHTMLBodyTruncationSize;
    public int requireEncryptionSMIMEAlgorithm;
    public boolean requireEncryptedSMIMEMessages;
    public boolean requireSignedSMIMEMessages;
    public int retrieveInterval;
    public String name;
    public String senderSignature;
    public String serverAddress;
    public int setAsDefault;
    public boolean smsSynchronization;
    public int signedSMIMEAlgorithm;
    public String userEmail;
    public String userName;
    /**
     * Travels through the parcel as a plain string in the seventh slot, but toString leaves it
     * out.
     */
    public String password;
    public String sEmailCertID;
    public boolean TasksSyncronization;
    public String yourName;

    /**
     * Defaults: all five sync flags, attachments, HTML mail and soft certificates are on, and both
     * S/MIME requirement flags are off. The two age filters and both S/MIME algorithm codes are 0.
     * The retrieve interval and the three size limits are -1, and negotiation is 2. Strings, admin
     * and setAsDefault keep Java defaults (null and 0).
     */
    public LGMDMEXCHANGEConfig() {
        this.EXCHGSecureType = 4;
        this.ContactsSyncronization = true;
        this.CalendarSyncronization = true;
        this.EmailSyncronization = true;
        this.TasksSyncronization = true;
        this.smsSynchronization = true;
        this.maxCalenderAgeFilter = 0;
        this.maxEmailAgeFilter = 0;
        this.retrieveInterval = -1;
        this.attachmentsEnabled = true;
        this.allowHTMLEmail = true;
        this.maxAttachmentSize = -1;
        this.maxEmailBodyTruncationSize = -1;
        this.maxEmailHTMLBodyTruncationSize = -1;
        this.signedSMIMEAlgorithm = 0;
        this.requireEncryptionSMIMEAlgorithm = 0;
        this.requireEncryptedSMIMEMessages = false;
        this.requireSignedSMIMEMessages = false;
        this.allowSMIMEEncryptionAlgorithmNegotiation = 2;
        this.allowSMIMESoftCerts = true;
    }

    /**
     * Assigns the same defaults as the empty constructor before reading. Because readFromParcel
     * reassigns every one of the 32 fields, these values are overwritten whenever the read
     * completes.
     */
    public LGMDMEXCHANGEConfig(Parcel in) {
        this.EXCHGSecureType = 4;
        this.ContactsSyncronization = true;
        this.CalendarSyncronization = true;
        this.EmailSyncronization = true;
        this.TasksSyncronization = true;
        this.smsSynchronization = true;
        this.maxCalenderAgeFilter = 0;
        this.maxEmailAgeFilter = 0;
        this.retrieveInterval = -1;
        this.attachmentsEnabled = true;
        this.allowHTMLEmail = true;
        this.maxAttachmentSize = -1;
        this.maxEmailBodyTruncationSize = -1;
        this.maxEmailHTMLBodyTruncationSize = -1;
        this.signedSMIMEAlgorithm = 0;
        this.requireEncryptionSMIMEAlgorithm = 0;
        this.requireEncryptedSMIMEMessages = false;
        this.requireSignedSMIMEMessages = false;
        this.allowSMIMEEncryptionAlgorithmNegotiation = 2;
        this.allowSMIMESoftCerts = true;
        readFromParcel(in);
    }

    /**
     * Writes in a fixed order that readFromParcel replays field for field. Inserting, removing or
     * reordering a write on one side without the other shifts every later read onto the wrong
     * field. The flags argument is not used.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.userEmail);
        dest.writeString(this.serverAddress);
        dest.writeString(this.domain);
        dest.writeInt(this.EXCHGSecureType);
        dest.writeString(this.userName);
        dest.writeString(this.password);
        dest.writeInt(this.maxCalenderAgeFilter);
        dest.writeInt(this.maxEmailAgeFilter);
        dest.writeInt(this.retrieveInterval);
        dest.writeInt(this.maxAttachmentSize);
        dest.writeInt(this.maxEmailBodyTruncationSize);
        dest.writeInt(this.maxEmailHTMLBodyTruncationSize);
        dest.writeInt(this.signedSMIMEAlgorithm);
        dest.writeInt(this.requireEncryptionSMIMEAlgorithm);
        dest.writeInt(this.allowSMIMEEncryptionAlgorithmNegotiation);
        dest.writeString(this.senderSignature);
        dest.writeString(this.yourName);
        dest.writeInt(this.setAsDefault);
        dest.writeString(this.sEmailCertID);
        dest.writeString(this.certAlias);
        // Write flag 0 asks for no special handling of the component.
        dest.writeParcelable(this.admin, 0);

        // The booleans are packed into one array. Each flag's index here is the index
        // readFromParcel reads it from: for example smsSynchronization sits at 4 and
        // allowSMIMESoftCerts at 9.
        boolean[] values = new boolean[]{this.ContactsSyncronization, 
                this.CalendarSyncronization, 
                this.EmailSyncronization, 
                this.TasksSyncronization, 
                this.smsSynchronization, 
                this.attachmentsEnabled, 
                this.allowHTMLEmail, 
                this.requireEncryptedSMIMEMessages, 
                this.requireSignedSMIMEMessages, 
                this.allowSMIMESoftCerts};
        // writeBooleanArray stores the array length (10) ahead of the values, and readFromParcel
        // relies on that count.
        dest.writeBooleanArray(values);
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them. A parcel written in any other
     * order, or by another type, yields mixed-up fields or an exception partway through.
     */
    public void readFromParcel(Parcel in) {
        this.name = in.readString();
        this.userEmail = in.readString();
        this.serverAddress = in.readString();
        this.domain = in.readString();
        this.EXCHGSecureType = in.readInt();
        this.userName = in.readString();
        this.password = in.readString();
        this.maxCalenderAgeFilter = in.readInt();
        this.maxEmailAgeFilter = in.readInt();
        this.retrieveInterval = in.readInt();
        this.maxAttachmentSize = in.readInt();
        this.maxEmailBodyTruncationSize = in.readInt();
        this.maxEmailHTMLBodyTruncationSize = in.readInt();
        this.signedSMIMEAlgorithm = in.readInt();
        this.requireEncryptionSMIMEAlgorithm = in.readInt();
        this.allowSMIMEEncryptionAlgorithmNegotiation = in.readInt();
        this.senderSignature = in.readString();
        this.yourName = in.readString();
        this.setAsDefault = in.readInt();
        this.sEmailCertID = in.readString();
        this.certAlias = in.readString();
        // A null class loader makes Parcel fall back to its default loader to rebuild the
        // ComponentName.
        this.admin = in.readParcelable(null);
        // The array must have length 10, because readBooleanArray throws when the stored length
        // differs. Adding a flag therefore means growing this array, the written array and the
        // index mapping together.
        boolean[] values = new boolean[10];
        in.readBooleanArray(values);
        this.ContactsSyncronization = values[0];
        this.CalendarSyncronization = values[1];
        this.EmailSyncronization = values[2];
        this.TasksSyncronization = values[3];
        this.smsSynchronization = values[4];
        this.attachmentsEnabled = values[5];
        this.allowHTMLEmail = values[6];
        this.requireEncryptedSMIMEMessages = values[7];
        this.requireSignedSMIMEMessages = values[8];
        this.allowSMIMESoftCerts = values[9];
    }

    /**
     * Parcel readers and the AIDL stubs that pass this type use CREATOR to rebuild instances
     * through the Parcel constructor.
     */
    public static final Creator<LGMDMEXCHANGEConfig> CREATOR = new Creator<LGMDMEXCHANGEConfig>() {
        public LGMDMEXCHANGEConfig createFromParcel(Parcel in) {
            return new LGMDMEXCHANGEConfig(in);
        }

        public LGMDMEXCHANGEConfig[] newArray(int size) {
            return new LGMDMEXCHANGEConfig[size];
        }
    };

    /**
     * Reports that the contents hold no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Builds a multi-line dump between two dashed rules, with one "field : value" line per field.
     * The password is skipped, and a null admin prints "admin is null" in place of its short
     * component string.
     */
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("---------------------------------------------------------\n");
        builder.append("name : ").append(this.name).append('\n');
        builder.append("userEmail : ").append(this.userEmail).append('\n');
        builder.append("serverAddress : ").append(this.serverAddress).append('\n');
        builder.append("domain : ").append(this.domain).append('\n');
        builder.append("EXCHGSecureType : ").append(this.EXCHGSecureType).append('\n');
        builder.append("userName : ").append(this.userName).append('\n');
        builder.append("ContactsSyncronization : ").append(this.ContactsSyncronization).append('\n');
        builder.append("CalendarSyncronization : ").append(this.CalendarSyncronization).append('\n');
        builder.append("EmailSyncronization : ").append(this.EmailSyncronization).append('\n');
        builder.append("TasksSyncronization : ").append(this.TasksSyncronization).append('\n');
        builder.append("smsSynchronization : ").append(this.smsSynchronization).append('\n');
        builder.append("maxCalenderAgeFilter : ").append(this.maxCalenderAgeFilter).append('\n');
        builder.append("maxEmailAgeFilter : ").append(this.maxEmailAgeFilter).append('\n');
        builder.append("retrieveInterval : ").append(this.retrieveInterval).append('\n');
        builder.append("attachmentsEnabled : ").append(this.attachmentsEnabled).append('\n');
        builder.append("allowHTMLEmail : ").append(this.allowHTMLEmail).append('\n');
        builder.append("maxAttachmentSize : ").append(this.maxAttachmentSize).append('\n');
        builder.append("maxEmailBodyTruncationSize : ").append(this.maxEmailBodyTruncationSize).append('\n');
        builder.append("maxEmailHTMLBodyTruncationSize : ").append(this.maxEmailHTMLBodyTruncationSize).append('\n');
        builder.append("senderSignature : ").append(this.senderSignature).append('\n');
        builder.append("yourName : ").append(this.yourName).append('\n');
        builder.append("setAsDefault : ").append(this.setAsDefault).append('\n');
        builder.append("signedSMIMEAlgorithm : ").append(this.signedSMIMEAlgorithm).append('\n');
        builder.append("requireEncryptionSMIMEAlgorithm : ").append(this.requireEncryptionSMIMEAlgorithm).append('\n');
        builder.append("requireEncryptedSMIMEMessages : ").append(this.requireEncryptedSMIMEMessages).append('\n');
        builder.append("requireSignedSMIMEMessages : ").append(this.requireSignedSMIMEMessages).append('\n');
        builder.append("allowSMIMEEncryptionAlgorithmNegotiation : ").append(this.allowSMIMEEncryptionAlgorithmNegotiation).append('\n');
        builder.append("allowSMIMESoftCerts : ").append(this.allowSMIMESoftCerts).append('\n');
        builder.append("sEmailCertID : ").append(this.sEmailCertID).append('\n');
        builder.append("certAlias : ").append(this.certAlias).append('\n');
        builder.append("admin : ");
        if (this.admin != null) {
            builder.append(this.admin.toShortString());
        } else {
            builder.append("admin is null");
        }
        builder.append('\n');
        builder.append("---------------------------------------------------------\n");
        return builder.toString();
    }
}
