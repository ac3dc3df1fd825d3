/*
 * Carries one T_HISTORY row to the list screens as plain fields with getters and setters: the
 * posting package and time, the notification's title, text, sub text and info, its large icon
 * bytes, up to three action titles and an enabled flag. Several accessors are named apart from
 * their fields, so getTitle reads contentTitle, getContent reads contentText, getInfo reads
 * contentInfo and isActive reads enabled.
 */
package app.model;

/**
 * One row of T_HISTORY as the lists show it. On a grouped row the number is the package's row
 * count; on a page row it is the recno.
 */
public class HistoryItem {

    private int number;
    private String packageName;
    private long postTime;
    private String contentTitle;
    private String contentText;
    private String subText;
    private String contentInfo;
    /**
     * Image bytes as kept in the large_icon column, which ServiceOrganizer fills with PNG data and
     * leaves unset when a notification has no icon, so null must be handled.
     */
    private byte[] largeIcon;
    private String action1;
    private String action2;
    private String action3;
    /**
     * Read through isActive; ServiceOrganizer sets the enable column to 0 on every row when the
     * listener connects, because the kept intents are lost then.
     */
    private boolean enabled;

    public int getRecno() {
        return number;
    }

    public int getUnreadCount() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public long getPostTime() {
        return postTime;
    }

    public void setPostTime(long postTime) {
        this.postTime = postTime;
    }

    public String getTitle() {
        return contentTitle;
    }

    public void setContentTitle(String contentTitle) {
        this.contentTitle = contentTitle;
    }

    public String getContent() {
        return contentText;
    }

    public void setContentText(String contentText) {
        this.contentText = contentText;
    }

    public String getSubText() {
        return subText;
    }

    public void setSubText(String subText) {
        this.subText = subText;
    }

    public String getInfo() {
        return contentInfo;
    }

    public void setContentInfo(String contentInfo) {
        this.contentInfo = contentInfo;
    }

    public byte[] getLargeIcon() {
        return largeIcon;
    }

    public void setLargeIcon(byte[] largeIcon) {
        this.largeIcon = largeIcon;
    }

    public String getAction1() {
        return action1;
    }

    public void setAction1(String action1) {
        this.action1 = action1;
    }

    public String getAction2() {
        return action2;
    }

    public void setAction2(String action2) {
        this.action2 = action2;
    }

    public String getAction3() {
        return action3;
    }

    public void setAction3(String action3) {
        this.action3 = action3;
    }

    public boolean isActive() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
