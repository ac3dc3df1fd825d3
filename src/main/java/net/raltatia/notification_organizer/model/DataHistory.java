/*
 * Holds one captured notification record: a record number, source package, post time, four text
 * fields, an optional large icon, up to three action strings and an enable flag. A record is built
 * either with the full constructor or with the blank default, which setters then fill. The class
 * implements Parcelable: writeToParcel flattens a record into a Parcel and the nested Creator
 * rebuilds it. The Creator must read the fields in exactly the order they were written. equals and
 * hashCode cover all twelve fields.
 */
package net.raltatia.notification_organizer.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import runtime.RuntimeHelpers;

/*
 * 通知のデータを保持するためのクラス。
 */
public final class DataHistory implements Parcelable {
    /**
     * The full constructor checks only packageName and the four content strings for null;
     * largeIcon and the three action fields may be null.
     */
    private int recno;
    private String packageName;
    private long postTime;
    private String contentTitle;
    private String contentText;
    private String subText;
    private String contentInfo;
    private Bitmap largeIcon;
    private String action1;
    private String action2;
    private String action3;
    private boolean enable;

    public final int getRecno() {
        return recno;
    }
    public final String getAction1() {
        return action1;
    }
    public final String getAction2() {
        return action2;
    }
    public final String getAction3() {
        return action3;
    }
    public final String getContentInfo() {
        return contentInfo;
    }
    public final String getContentText() {
        return contentText;
    }
    public final String getContentTitle() {
        return contentTitle;
    }
    public final boolean isEnable() {
        return enable;
    }
    public final Bitmap getLargeIcon() {
        return largeIcon;
    }
    public final String getPackageName() {
        return packageName;
    }
    public final long getPostTime() {
        return postTime;
    }
    public final String getSubText() {
        return subText;
    }
    public final void setAction1(String str) {
        this.action1 = str;
    }
    public final void setAction2(String str) {
        this.action2 = str;
    }
    public final void setAction3(String str) {
        this.action3 = str;
    }
    public final void setContentInfo(String str) {
        this.contentInfo = str;
    }
    public final void setContentText(String str) {
        this.contentText = str;
    }
    public final void setContentTitle(String str) {
        this.contentTitle = str;
    }
    public final void setEnable(boolean flg) {
        this.enable = flg;
    }
    public final void setLargeIcon(Bitmap image) {
        this.largeIcon = image;
    }
    public final void setPackageName(String str) {
        this.packageName = str;
    }
    public final void setPostTime(long lng) {
        this.postTime = lng;
    }
    public final void setRecno(int rec) {
        this.recno = rec;
    }
    public final void setSubText(String str) {
        this.subText = str;
    }
    /**
     * Rejects null for packageName and the four content strings through RuntimeHelpers. largeIcon
     * and action1 to action3 are stored as given, null included.
     */
    public DataHistory(int recno, String packageName, long postTime, String contentTitle, String contentText, String subText, String contentInfo, Bitmap largeIcon, String action1, String action2, String action3, boolean enable) {
        RuntimeHelpers.checkNotNullParameter(packageName, "packageName");
        RuntimeHelpers.checkNotNullParameter(contentTitle, "contentTitle");
        RuntimeHelpers.checkNotNullParameter(contentText, "contentText");
        RuntimeHelpers.checkNotNullParameter(subText, "subText");
        RuntimeHelpers.checkNotNullParameter(contentInfo, "contentInfo");
        this.recno = recno;
        this.packageName = packageName;
        this.postTime = postTime;
        this.contentTitle = contentTitle;
        this.contentText = contentText;
        this.subText = subText;
        this.contentInfo = contentInfo;
        this.largeIcon = largeIcon;
        this.action1 = action1;
        this.action2 = action2;
        this.action3 = action3;
        this.enable = enable;
    }
    /**
     * Builds a blank record: number 0, time 0, empty strings for the required text fields, null
     * for the icon and actions, and disabled.
     */
    public DataHistory() {
        this(0, "", 0L, "", "", "", "", null, null, null, null, false);
    }
    @Override
    public final int describeContents() {
        // Returns 0 because the parcel carries no file descriptors, the one kind of special
        // content Parcelable flags.
        return 0;
    }

    @Override
    public final boolean equals(Object other) {
        // Compares every field in declaration order and stops at the first difference; the icon is
        // compared through its own equals.
        if (this == other) {
            return true;
        }
        if (!(other instanceof DataHistory)) {
            return false;
        }
        DataHistory other2 = (DataHistory) other;
        if (recno != other2.recno) {
            return false;
        }
        if (!RuntimeHelpers.areEqual(packageName, other2.packageName)) {
            return false;
        }
        if (postTime != other2.postTime) {
            return false;
        }
        if (!RuntimeHelpers.areEqual(contentTitle, other2.contentTitle)) {
            return false;
        }
        if (!RuntimeHelpers.areEqual(contentText, other2.contentText)) {
            return false;
        }
        if (!RuntimeHelpers.areEqual(subText, other2.subText)) {
            return false;
        }
        if (!RuntimeHelpers.areEqual(contentInfo, other2.contentInfo)) {
            return false;
        }
        if (!RuntimeHelpers.areEqual(largeIcon, other2.largeIcon)) {
            return false;
        }
        if (!RuntimeHelpers.areEqual(action1, other2.action1)) {
            return false;
        }
        if (!RuntimeHelpers.areEqual(action2, other2.action2)) {
            return false;
        }
        if (!RuntimeHelpers.areEqual(action3, other2.action3)) {
            return false;
        }
        return enable == other2.enable;
    }
    @Override
    public final int hashCode() {
        // Folds the twelve fields in the same order as equals, multiplying by 31 at each step.
        // Each nullable field adds 0 when null, and the flag adds Boolean.hashCode, which is 1237
        // for false and 1231 for true.
        int result = Integer.hashCode(recno);
        result = result * 31 + packageName.hashCode();
        result = result * 31 + Long.hashCode(postTime);
        result = result * 31 + contentTitle.hashCode();
        result = result * 31 + contentText.hashCode();
        result = result * 31 + subText.hashCode();
        result = result * 31 + contentInfo.hashCode();
        result = result * 31 + (largeIcon == null ? 0 : largeIcon.hashCode());
        result = result * 31 + (action1 == null ? 0 : action1.hashCode());
        result = result * 31 + (action2 == null ? 0 : action2.hashCode());
        result = result * 31 + (action3 == null ? 0 : action3.hashCode());
        result = result * 31 + Boolean.hashCode(enable);
        return result;
    }
    @Override
    public final String toString() {
        // Lists all twelve fields; the bitmap appears through its own toString.
        return "DataHistory(recno=" + recno + ", packageName=" + packageName + ", postTime=" + postTime + ", contentTitle=" + contentTitle + ", contentText=" + contentText + ", subText=" + subText + ", contentInfo=" + contentInfo + ", largeIcon=" + largeIcon + ", action1=" + action1 + ", action2=" + action2 + ", action3=" + action3 + ", enable=" + enable + ")";
    }

    /**
     * Rebuilds records from a Parcel. newArray only allocates an empty array of the requested
     * size.
     */
    public static final class Creator implements Parcelable.Creator<DataHistory> {

        @Override
        public final DataHistory createFromParcel(Parcel parcel) {
            RuntimeHelpers.checkNotNullParameter(parcel, "parcel");
            // Reads in the same order writeToParcel writes: int, string, long, four strings, the
            // bitmap as a Parcelable loaded with this class's class loader, three strings, then an
            // int. That last int becomes the flag, so 1 gives true and 0 gives false. Any change
            // to the field order must be made in both methods.
            return new DataHistory(parcel.readInt(), parcel.readString(), parcel.readLong(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), (Bitmap) parcel.readParcelable(DataHistory.class.getClassLoader()), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readInt() != 0);
        }
        @Override
        public final DataHistory[] newArray(int size) {
            return new DataHistory[size];
        }
    }
    @Override
    public final void writeToParcel(Parcel out, int flags) {
        RuntimeHelpers.checkNotNullParameter(out, "out");
        out.writeInt(recno);
        out.writeString(packageName);
        out.writeLong(postTime);
        out.writeString(contentTitle);
        out.writeString(contentText);
        out.writeString(subText);
        out.writeString(contentInfo);
        // Writes the bitmap as a nested Parcelable with the caller's flags. A null icon is allowed
        // and is read back as null.
        out.writeParcelable(largeIcon, flags);
        out.writeString(action1);
        out.writeString(action2);
        out.writeString(action3);
        // Stores the flag as 1 or 0, and createFromParcel reads it back by comparing with 0.
        out.writeInt(enable ? 1 : 0);
    }
    /**
     * Android looks up this static field by the name CREATOR when it unparcels a DataHistory, so
     * it must stay public, static and keep that name.
     */
    public static final Parcelable.Creator<DataHistory> CREATOR = new Creator();
}
