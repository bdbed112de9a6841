/*
 * Describes a file on the device and carries it across a Parcel. The public constructor reads
 * path, name, size, modification time and read/write access from a File. File type, category and
 * app version are left to the setters. The wire form is a version int of 1 followed by thirteen
 * fields in a fixed order, which CREATOR mirrors exactly. The private no-arg constructor is used
 * only by that CREATOR.
 */
package com.motorola.csp.aidl;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.motorola.csp.util.CSPLog;
import com.motorola.csp.util.CSPUtils;

import java.io.File;

public class LocalFileDetails implements Parcelable {

    private String owningApp;
    private String fileType;
    private String path;
    /**
     * Both owner ids stay -1 when the object is built from a File, because that constructor sets
     * neither of them.
     */
    private int owningUser = -1;
    private int owningGroup = -1;
    /**
     * The File constructor overwrites readable and writeable with canRead and canWrite. executable
     * keeps false on that path.
     */
    private boolean readable = true;
    private boolean writeable = true;
    private boolean executable = false;
    private String owningAppVersion;
    private String category;
    private long lastModifiedTime;
    private long fileSize;
    private String fileTitle;
    public static final String TAG = LocalFileDetails.class.getSimpleName();

    public static Parcelable.Creator<LocalFileDetails> CREATOR = new Creator<LocalFileDetails>() {
        
        @Override
        public LocalFileDetails createFromParcel(Parcel source) {
            LocalFileDetails lfd = new LocalFileDetails();
            // Only version 1 is decoded. Otherwise nothing past the version int is read, and the
            // instance keeps its defaults: owner ids -1, readable and writeable true, executable
            // false.
            int version = source.readInt();
            if (version == 1) {
                lfd.owningApp = source.readString();
                lfd.fileType = source.readString();
                lfd.path = source.readString();
                lfd.owningUser = source.readInt();
                lfd.owningGroup = source.readInt();
                // The three flags are one byte each and are converted back by CSPUtils.byteToBool,
                // in the order readable, writeable, executable.
                lfd.readable = CSPUtils.byteToBool(source.readByte());
                lfd.writeable = CSPUtils.byteToBool(source.readByte());
                lfd.executable = CSPUtils.byteToBool(source.readByte());
                lfd.owningAppVersion = source.readString();
                lfd.category = source.readString();
                lfd.lastModifiedTime = source.readLong();
                lfd.fileSize = source.readLong();
                lfd.fileTitle = source.readString();
            } else {
                CSPLog.e(TAG, "Version " + version + " of LocalFileDetails is not supported");
            }
            return lfd;
        }

        @Override
        public LocalFileDetails[] newArray(int size) {
            return new LocalFileDetails[size];
        }

    };

    private LocalFileDetails() {
    }

    public LocalFileDetails(Context context, File file) {
        // owningApp is the package name of the given Context.
        owningApp = context.getPackageName();
        path = file.getAbsolutePath();
        fileTitle = file.getName();
        // File.length and lastModified both return 0 for a missing file. For example, a path that
        // doesn't exist yields fileSize 0 and lastModifiedTime 0.
        fileSize = file.length();
        lastModifiedTime = file.lastModified();
        // Access is checked once, here. Permission changes made later aren't reflected until a new
        // instance is built.
        readable = file.canRead();
        writeable = file.canWrite();
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int version = 1;
        dest.writeInt(version);
        dest.writeString(owningApp);
        dest.writeString(fileType);
        dest.writeString(path);
        dest.writeInt(owningUser);
        dest.writeInt(owningGroup);
        dest.writeByte(CSPUtils.boolToByte(readable));
        dest.writeByte(CSPUtils.boolToByte(writeable));
        dest.writeByte(CSPUtils.boolToByte(executable));
        dest.writeString(owningAppVersion);
        dest.writeString(category);
        dest.writeLong(lastModifiedTime); 
        dest.writeLong(fileSize);
        dest.writeString(fileTitle);
    }

    /**
     * Leaves out the three permission flags. Values come from the getters, so null strings print
     * as "null".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(LocalFileDetails.class.getSimpleName()).append(" {\n");
        sb.append("fileTitle = ").append(getFileTitle()).append("\n");
        sb.append("path = ").append(getPath()).append("\n");
        sb.append("category = ").append(getCategory()).append("\n");
        sb.append("fileType = ").append(getFileType()).append("\n");
        sb.append("fileSize = ").append(getFileSize()).append("\n");
        sb.append("lastModifiedTime = ").append(getLastModifiedTime()).append("\n");
        sb.append("owningApp = ").append(getOwningApp()).append("\n");
        sb.append("owningAppVersion = ").append(getOwningAppVersion()).append("\n");
        sb.append("owningUser = ").append(getOwningUser()).append("\n");
        sb.append("owningGroup = ").append(getOwningGroup()).append("\n");
        sb.append("}");
        return sb.toString();
    }

    public String getOwningApp() {
        return owningApp;
    }

    public String getFileType() {
        return fileType;
    }

    public String getPath() {
        return path;
    }

    public int getOwningUser() {
        return owningUser;
    }

    public int getOwningGroup() {
        return owningGroup;
    }
    
    public String getOwningAppVersion() {
        return owningAppVersion;
    }

    public String getCategory() {
        return category;
    }
    
    public long getFileSize() {
        return fileSize;
    }

    public long getLastModifiedTime() {
        return lastModifiedTime;
    }

    public String getFileTitle() {
        return fileTitle;
    }

    public boolean isReadable() {
        return readable;
    }

    public void setOwningApp(String owningApp) {
        this.owningApp = owningApp;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setOwningAppVersion(String owningAppVersion) {
        this.owningAppVersion = owningAppVersion;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * These setters overwrite values the File constructor read, so they take effect only when
     * called after construction.
     */
    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setLastModifiedTime(long lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    public void setFileTitle(String fileTitle) {
        this.fileTitle = fileTitle;
    }
}
