/*
 * Describes one file stored in the cloud by strings and numbers, and carries it across a Parcel.
 * Apart from setFileSize, the fields are filled only when CREATOR reads a parcel; everything else
 * is exposed through getters alone. The wire form is a version int of 1 followed by the ten fields
 * in a fixed order. That order differs from the declaration order, so writeToParcel and
 * createFromParcel must always change together.
 */
package com.motorola.csp.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.motorola.csp.util.CSPLog;

public class CloudFileDetails implements Parcelable {

    private String googleDriveFileId;
    private String owningApp;
    private String owningAppVersion;
    private String fileType;
    private String originalLocation;
    /**
     * fileSize and lastModifiedTime travel as longs. All the other fields are strings, and any of
     * them may be null.
     */
    private long fileSize;
    private long lastModifiedTime;
    private String fileTitle;
    private String category;
    private String sourceDeviceId;

	public static final String TAG = CloudFileDetails.class.getSimpleName();

    public static Parcelable.Creator<CloudFileDetails> CREATOR = new Creator<CloudFileDetails>() {

        @Override
        public CloudFileDetails createFromParcel(Parcel source) {
            // The version is read before anything else. Any value but 1 is logged, and an instance
            // with null strings and zero numbers is returned without reading further.
            int version = source.readInt();
            CloudFileDetails lfd = new CloudFileDetails();
            if (version == 1) {
                lfd.googleDriveFileId = source.readString();
                lfd.owningApp = source.readString();
                lfd.fileType = source.readString();
                lfd.originalLocation = source.readString();
                // owningAppVersion is read fifth, after originalLocation. This matches
                // writeToParcel's order, not the declaration order.
                lfd.owningAppVersion = source.readString();
                lfd.fileSize = source.readLong();
                lfd.lastModifiedTime = source.readLong();
                lfd.fileTitle = source.readString();
                lfd.category = source.readString();
                lfd.sourceDeviceId = source.readString();
            } else {
                CSPLog.e(TAG, "Version " + version + " of CloudFileDetails is not supported");
            }
            return lfd;
        }

        @Override
        public CloudFileDetails[] newArray(int size) {
            return new CloudFileDetails[size];
        }

    };
    
    @Override
    public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
        // The writes below must stay in the same sequence as the reads in createFromParcel, since
        // a Parcel carries no field names.
        int version = 1;
        dest.writeInt(version);
		dest.writeString(googleDriveFileId);
		dest.writeString(owningApp);
		dest.writeString(fileType);
		dest.writeString(originalLocation);
		dest.writeString(owningAppVersion);
		dest.writeLong(fileSize); 
		dest.writeLong(lastModifiedTime);
		dest.writeString(fileTitle);
		dest.writeString(category);
		dest.writeString(sourceDeviceId);
	}

	@Override
	public String toString() {
		// Builds a multi-line dump for logging. Each value goes through a getter, so null strings
		// print as "null".
		StringBuilder sb = new StringBuilder();
		sb.append(LocalFileDetails.class.getSimpleName()).append(" {\n");
		sb.append("googleDriveFileId = ").append(getGoogleDriveFileId()).append("\n");
		sb.append("fileTitle = ").append(getFileTitle()).append("\n");
		sb.append("originalLocation = ").append(getOriginalLocation()).append("\n");
		sb.append("category = ").append(getCategory()).append("\n");
		sb.append("fileType = ").append(getFileType()).append("\n");
		sb.append("fileSize = ").append(getFileSize()).append("\n");
		sb.append("lastModifiedTime = ").append(getLastModifiedTime()).append("\n");
		sb.append("owningApp = ").append(getOwningApp()).append("\n");
		sb.append("owningAppVersion = ").append(getFileType()).append("\n");
		sb.append("owningUser = ").append(getFileType()).append("\n");
		sb.append("owningGroup = ").append(getFileType()).append("\n");
		sb.append("sourceDeviceId = ").append(getSourceDeviceId()).append("\n");
		sb.append("}");
		return sb.toString();
	}

	public String getGoogleDriveFileId() {
		return googleDriveFileId;
	}

	public String getOwningApp() {
		return owningApp;
	}

	public String getFileType() {
		return fileType;
	}

	public String getOriginalLocation() {
		return originalLocation;
	}

	public long getFileSize() {
		return fileSize;
	}

	/**
	 * This is the only setter, so size is the one field a caller can change after unparceling.
	 */
	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public long getLastModifiedTime() {
		return lastModifiedTime;
	}

	public String getFileTitle() {
		return fileTitle;
	}

	public String getCategory() {
		return category;
	}

	public String getSourceDeviceId() {
		return sourceDeviceId;
	}

}
