/*
 * Carries one POP/IMAP mail account setup across Android Binder calls as a Parcelable: server
 * addresses and ports, credentials, mail and attachment limits, S/MIME settings, display values
 * and the admin component. writeToParcel flattens the fields in a fixed order. readFromParcel,
 * reached through the Parcel constructor and CREATOR, reads them back in that same order, so the
 * two methods must always be edited together. The five booleans travel last, after the admin
 * component, packed into one array. toString builds a multi-line dump for logs.
 */
package com.lge.mdm.config;

import android.content.ComponentName;
import android.os.Parcel;
import android.os.Parcelable;

/** {@hide} */
public class LGMDMPOPIMAPConfig implements Parcelable {
	public String name;
	public int accountType;
	public String userEmail;

    public String POPIMAPserverAddress;
    public String POPIMAPserverPort;
    /**
     * The defaults set here hold only for objects built with the no-arg constructor.
     * readFromParcel overwrites every field, so a parceled copy carries the sender's values
     * instead.
     */
    public int POPIMAPSecureType = 1;
    public String POPIMAPuserName;
    public String POPIMAPpassword;

    public String SMTPServerAddress;
    public String SMTPServerPort;
    public int SMTPSecureType = 1;
    public String SMTPuserName;
    public String SMTPPassword;
    public boolean SMTPpasswordAuthentication = true;
    public int maxMailsToShow = 0;
    public int retrieveInterval = 15;
    public boolean attachmentsEnabled = true;
    public int maxAttachmentSize = -1;
    public int signedSMIMEAlgorithm = 0;
    public int requireEncryptionSMIMEAlgorithm = 0;
    public int allowSMIMEEncryptionAlgorithmNegotiation = 2;
    public boolean requireEncryptedSMIMEMessages = false;
    public boolean requireSignedSMIMEMessages = false;
    public boolean allowSMIMESoftCerts = true;
    public String senderSignature;
    public String yourName;
    public ComponentName admin;
    public int setAsDefault;

    /**
     * Leaves every String and the admin null. writeToParcel still works because writeString and
     * writeParcelable both accept null, and the null comes back as null on the reading side.
     */
    public LGMDMPOPIMAPConfig() {
	}
	
	public LGMDMPOPIMAPConfig(Parcel in) {
		readFromParcel(in);
	}
	
	
	/**
	 * Parcel looks up this static field by name to rebuild instances; createFromParcel delegates
	 * all the reading to the Parcel constructor.
	 */
	public static final Parcelable.Creator<LGMDMPOPIMAPConfig> CREATOR = new Parcelable.Creator<LGMDMPOPIMAPConfig>() {
        public LGMDMPOPIMAPConfig createFromParcel(Parcel in) {
            return new LGMDMPOPIMAPConfig(in);
        }


        public LGMDMPOPIMAPConfig[] newArray(int size) {
            return new LGMDMPOPIMAPConfig[size];
        }
    };

	@Override
	public int describeContents() {
		// Zero because no file descriptors are written into the parcel.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Parcels carry no field names, only positions. Adding, removing or reordering a write
		// here without the same change in readFromParcel shifts every later value into the wrong
		// field.
		dest.writeString(name);
		dest.writeInt(accountType);
		dest.writeString(userEmail);
		dest.writeString(POPIMAPserverAddress);
		dest.writeString(POPIMAPserverPort);
		dest.writeInt(POPIMAPSecureType);
		dest.writeString(POPIMAPuserName);
		dest.writeString(POPIMAPpassword);
		dest.writeString(SMTPServerAddress);
		dest.writeString(SMTPServerPort);
		dest.writeInt(SMTPSecureType);
		dest.writeString(SMTPuserName);
		dest.writeString(SMTPPassword);
		dest.writeInt(maxMailsToShow);
		dest.writeInt(retrieveInterval);
		dest.writeInt(maxAttachmentSize);
		dest.writeInt(signedSMIMEAlgorithm);
		dest.writeInt(requireEncryptionSMIMEAlgorithm);
		dest.writeInt(allowSMIMEEncryptionAlgorithmNegotiation);
		dest.writeString(senderSignature);
		dest.writeString(yourName);
		dest.writeInt(setAsDefault);
		
		// Writes the component's class name before its contents so readParcelable can recreate it;
		// a null admin is written as a null marker and read back as null.
		dest.writeParcelable(admin, 0);
		// Packs the booleans by index: 0 SMTPpasswordAuthentication, 1 attachmentsEnabled, 2
		// requireEncryptedSMIMEMessages, 3 requireSignedSMIMEMessages, 4 allowSMIMESoftCerts.
		// readFromParcel unpacks the same indices.
		dest.writeBooleanArray(new boolean[]{
				SMTPpasswordAuthentication,
				attachmentsEnabled,
				requireEncryptedSMIMEMessages,
				requireSignedSMIMEMessages,
				allowSMIMESoftCerts,});
	}

	public void readFromParcel(Parcel in) {
		name = in.readString();
		accountType = in.readInt();
		userEmail = in.readString();
		POPIMAPserverAddress = in.readString();
		POPIMAPserverPort = in.readString();
		POPIMAPSecureType = in.readInt();
		POPIMAPuserName = in.readString();
		POPIMAPpassword = in.readString();
		SMTPServerAddress = in.readString();
		SMTPServerPort = in.readString();
		SMTPSecureType = in.readInt();
		SMTPuserName = in.readString();
		SMTPPassword = in.readString();
		maxMailsToShow = in.readInt();
		retrieveInterval = in.readInt();
		maxAttachmentSize = in.readInt();
		signedSMIMEAlgorithm = in.readInt();
		requireEncryptionSMIMEAlgorithm = in.readInt();
		allowSMIMEEncryptionAlgorithmNegotiation = in.readInt();
		senderSignature = in.readString();
		yourName = in.readString();
		setAsDefault = in.readInt();

		admin = in.readParcelable(null);
		
		// The length must stay 5, equal to the written array, because Parcel.readBooleanArray
		// throws when the stored length differs from the array passed in.
		boolean[] setFlags = new boolean[5];

		in.readBooleanArray(setFlags);
		SMTPpasswordAuthentication = setFlags[0];
		attachmentsEnabled = setFlags[1];
		requireEncryptedSMIMEMessages = setFlags[2];
		requireSignedSMIMEMessages = setFlags[3];
		allowSMIMESoftCerts = setFlags[4];
	}
	@Override
	public String toString() {
        // Writes one "label : value" line per field between dashed rules. Both password fields are
        // left out, so the dump never shows them, and a null String prints as "null" because
        // StringBuilder.append writes that for a null reference.
        StringBuilder sb = new StringBuilder();
        sb.append("---------------------------------------------------------\n");

        sb.append("name : ");
        sb.append(name);
        sb.append('\n');

        sb.append("accountType : ");
        sb.append(accountType);
        sb.append('\n');
        
        sb.append("userEmail : ");
        sb.append(userEmail);
        sb.append('\n');
        
        sb.append("POPIMAPserverAddress : ");
        sb.append(POPIMAPserverAddress);
        sb.append('\n');
        
        sb.append("POPIMAPserverPort : ");
        sb.append(POPIMAPserverPort);
        sb.append('\n');
        
        sb.append("POPIMAPSecureType : ");
        sb.append(POPIMAPSecureType);
        sb.append('\n');
        
        sb.append("POPIMAPuserName : ");
        sb.append(POPIMAPuserName);
        sb.append('\n');
        
        
        
        sb.append("SMTPServerAddress : ");
        sb.append(SMTPServerAddress);
        sb.append('\n');
        
        sb.append("SMTPServerPort : ");
        sb.append(SMTPServerPort);
        sb.append('\n');
        
        sb.append("SMTPSecureType : ");
        sb.append(SMTPSecureType);
        sb.append('\n');
        
        sb.append("SMTPuserName : ");
        sb.append(SMTPuserName);
        sb.append('\n');
        
        sb.append("SMTPpasswordAuthentication : ");
        sb.append(SMTPpasswordAuthentication);
        sb.append('\n');
        
        
        
        sb.append("maxMailsToShow : ");
        sb.append(maxMailsToShow);
        sb.append('\n');
        
        sb.append("retrieveInterval : ");
        sb.append(retrieveInterval);
        sb.append('\n');
       
        sb.append("attachmentsEnabled : ");
        sb.append(attachmentsEnabled);
        sb.append('\n');
        
        sb.append("maxAttachmentSize : ");
        sb.append(maxAttachmentSize);
        sb.append('\n');

        sb.append("senderSignature : ");
        sb.append(senderSignature);
        sb.append('\n');

        sb.append("yourName : ");
        sb.append(yourName);
        sb.append('\n');
        
        sb.append("setAsDefault : ");
        sb.append(setAsDefault);
        sb.append('\n');
        
        sb.append("signedSMIMEAlgorithm : ");
        sb.append(signedSMIMEAlgorithm);
        sb.append('\n');
        
        sb.append("requireEncryptionSMIMEAlgorithm : ");
        sb.append(requireEncryptionSMIMEAlgorithm);
        sb.append('\n');
        
        sb.append("requireEncryptedSMIMEMessages : ");
        sb.append(requireEncryptedSMIMEMessages);
        sb.append('\n');
        
        sb.append("requireSignedSMIMEMessages : ");
        sb.append(requireSignedSMIMEMessages);
        sb.append('\n');
        
        sb.append("allowSMIMEEncryptionAlgorithmNegotiation : ");
        sb.append(allowSMIMEEncryptionAlgorithmNegotiation);
        sb.append('\n');
        
        sb.append("allowSMIMESoftCerts : ");
        sb.append(allowSMIMESoftCerts);
        sb.append('\n');

		sb.append("admin : ");
        // toShortString is only called when admin is set; otherwise a fixed placeholder is printed
        // so the dump does not throw.
        if(admin != null)
        	sb.append(admin.toShortString());
        else
        	sb.append("admin is null");
		sb.append('\n');

        sb.append("---------------------------------------------------------\n");
        return sb.toString();
    }
}
