/*
 * Models one push notification and moves it between three forms: the server's fastjson object
 * (jsonObjectToString), a database row (the Cursor constructor) and ContentValues for writing such
 * a row (toContentValues), the last two using the same column names so a written row can be read
 * back into the same fields. Type and sub type travel as numeric strings and become enums through
 * fromValue, with unknown values becoming null; the message list travels as JSON array text.
 * copyWithMessages makes a copy carrying a different message list, and getBundleExtras gives the
 * package and id as strings.
 */
package com.telmera.firebase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.launcher3.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One push notification, as the push server sends it (JSON) and as it is kept in the "notification"
 * and "push" tables. Its messages are stored as JSON in the "messages" column.
 */
public class NotificationContent {
    static final String SURVEY_SINGLE = "single";

    /**
     * An Integer, so it can be null when the JSON lacks id_notif; getBundleExtras and
     * toContentValues pass that null on.
     */
    private Integer notificationId;
    private String notifTitle;
    private String redirectUrl;
    private String displayUrl;
    private String postbackUrl;
    private String channelId;
    /**
     * Defaults to the string "false"; jsonObjectToString keeps this default when the JSON lacks
     * the key, while the Cursor constructor takes the column as it is, null included.
     */
    private String lockScreenDisplay = "false";
    private String segmentationGender;
    private String segmentationAgeMin;
    private String segmentationAgeMax;
    private String triggeredCondition;
    /**
     * Null whenever the stored or received number matches no constant, e.g. "9" gives null.
     */
    private NOTIFICATION_TYPE_ENUM notificationType;
    private String startDate;
    private String endDate;
    private String frequency;
    private String waitTime;
    private NOTIFICATION_SUB_TYPE_ENUM subType;
    private String effectiveDays;
    private String appType;
    /**
     * Starts as an empty list, so a notification without messages is stored as "[]".
     */
    private List<Message> mMessage = new ArrayList<>();
    /**
     * Read from and written to the status_code column; jsonObjectToString never sets it, so
     * objects built from server JSON carry 0.
     */
    private int statusCode;
    /** The survey's answer mode: "single" for one answer, anything else for several. */
    private String status;
    private String packageName;

    /** How the notification is drawn. */
    public enum NOTIFICATION_TYPE_ENUM {
        NOTIF_DROPDOWN_NORMAL(1),
        NOTIF_DROPDOWN_BANNER(2),
        NOTIF_DROPDOWN_GRID(3),
        NOTIF_DROPDOWN_GRID_DOWNLOAD(4),
        NOTIF_TITLE_NORMAL(5),
        NOTIF_TITLE_IMAGE(6),
        NOTIF_TITLE_MIXED(7),
        NOTIF_DROPDOWN_SURVERY(8);

        private final int value;

        NOTIFICATION_TYPE_ENUM(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static NOTIFICATION_TYPE_ENUM fromValue(String value) {
            for (NOTIFICATION_TYPE_ENUM type : values()) {
                // Matches on the decimal text of the value, so "3" finds NOTIF_DROPDOWN_GRID but
                // "03", " 3" or null find nothing and give null.
                if (String.valueOf(type.value).equals(value)) return type;
            }
            return null;
        }
    }

    /** What a tap does: download or open an app, open a web page, or answer a survey. */
    public enum NOTIFICATION_SUB_TYPE_ENUM {
        DOWNLOAD(1),
        OPEN_APP(2),
        OPEN_H5(3),
        OPEN_H5_AND_DOWNLOAD(4),
        SURVEY(5);

        private final int value;

        NOTIFICATION_SUB_TYPE_ENUM(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static NOTIFICATION_SUB_TYPE_ENUM fromValue(String value) {
            for (NOTIFICATION_SUB_TYPE_ENUM type : values()) {
                if (String.valueOf(type.value).equals(value)) return type;
            }
            return null;
        }
    }

    /**
     * The notification channels. The value is also the notification id of the launcher's own
     * notification posted on that channel.
     */
    public enum CHANNEL_ENUM {
        /**
         * Channel ids are upper-case and matched exactly by getByChannelId.
         */
        INFO("INFO", 90001, R.string.channel_info),
        RECOMMENDATION("RECOMMENDATION", 90002, R.string.channel_recommendation),
        PROMOTION("PROMOTION", 90003, R.string.channel_promotion),
        SURVEY("SURVEY", 90004, R.string.channel_survey);

        private final String channelId;
        private final int value;
        private final int nameRes;

        CHANNEL_ENUM(String channelId, int value, int nameRes) {
            this.channelId = channelId;
            this.value = value;
            this.nameRes = nameRes;
        }

        public String getChannelId() {
            return channelId;
        }

        public int getValue() {
            return value;
        }

        /** Null for an unknown id. */
        public static CHANNEL_ENUM getByChannelId(String channelId) {
            for (CHANNEL_ENUM channel : values()) {
                // Case-sensitive, so "info" is unknown; a null id also gives null because
                // equals(null) is false.
                if (channel.channelId.equals(channelId)) return channel;
            }
            return null;
        }

        /** The user-visible name; the app's name for an unknown channel. */
        public static String getChannelName(Context context, CHANNEL_ENUM channel) {
            return context.getString(channel == null ? R.string.derived_app_name : channel.nameRes);
        }
    }

    public NotificationContent() {
    }

    /** A carrier of one package, for tracking hits. */
    public NotificationContent(String packageName) {
        // Leaves every other field at its default: null, an empty message list and "false" for the
        // lock-screen flag.
        this.packageName = packageName;
    }

    /** A row of the notification or push table. */
    public NotificationContent(Cursor c) {
        // Each column is looked up with getColumnIndexOrThrow, so a cursor missing any of these
        // columns throws IllegalArgumentException instead of reading a wrong field.
        notificationId = c.getInt(c.getColumnIndexOrThrow("id_notif"));
        notifTitle = string(c, "title");
        redirectUrl = string(c, "redirect_url");
        displayUrl = string(c, "display_url");
        postbackUrl = string(c, "postback_url");
        channelId = string(c, "channel_id");
        lockScreenDisplay = string(c, "lockscreen_display");
        segmentationGender = string(c, "segmentation_gender");
        segmentationAgeMin = string(c, "segmentation_age_min");
        segmentationAgeMax = string(c, "segmentation_age_max");
        triggeredCondition = string(c, "triggered_condition");
        notificationType = NOTIFICATION_TYPE_ENUM.fromValue(string(c, "notification_type"));
        startDate = string(c, "start_date");
        endDate = string(c, "end_date");
        frequency = string(c, "frequency");
        waitTime = string(c, "wait_time");
        subType = NOTIFICATION_SUB_TYPE_ENUM.fromValue(string(c, "sub_type"));
        effectiveDays = string(c, "effective_days");
        appType = string(c, "app_type");
        String messages = string(c, "messages");
        // A null column gives an empty list; otherwise the parsed list is copied into an ArrayList
        // the object owns.
        mMessage = messages == null ? new ArrayList<>() : new ArrayList<>(JSON.parseArray(messages, Message.class));
        statusCode = c.getInt(c.getColumnIndexOrThrow("status_code"));
        status = string(c, "status");
        packageName = string(c, "package_name");
    }

    private static String string(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    /** Reads a notification from the push server's JSON; null for null. */
    public static NotificationContent jsonObjectToString(JSONObject json) {
        if (json == null) return null;
        NotificationContent n = new NotificationContent();
        n.notificationId = json.getInteger("id_notif");
        n.notifTitle = json.getString("title");
        n.redirectUrl = json.getString("redirect_url");
        n.displayUrl = json.getString("display_url");
        n.postbackUrl = json.getString("postback_url");
        n.channelId = json.getString("channel_id");
        String lockScreen = json.getString("lockscreen_display");
        n.lockScreenDisplay = lockScreen == null ? "false" : lockScreen;
        n.segmentationGender = json.getString("segmentation_gender");
        n.segmentationAgeMin = json.getString("segmentation_age_min");
        n.segmentationAgeMax = json.getString("segmentation_age_max");
        n.triggeredCondition = json.getString("triggered_condition");
        n.notificationType = NOTIFICATION_TYPE_ENUM.fromValue(json.getString("notification_type"));
        n.startDate = json.getString("start_date");
        n.endDate = json.getString("end_date");
        n.frequency = json.getString("frequency");
        n.waitTime = json.getString("wait_time");
        n.subType = NOTIFICATION_SUB_TYPE_ENUM.fromValue(json.getString("sub_type"));
        n.effectiveDays = json.getString("effective_days");
        n.appType = json.getString("app_type");
        // The JSON's survey_type lands in status, the field isSingSurvey checks and the database
        // keeps under the status column.
        n.status = json.getString("survey_type");
        n.packageName = json.getString("package_name");
        JSONArray messages = json.getJSONArray("messages");
        // Without a messages array the list stays the empty one from the field initialiser; with
        // one, the converted list is copied into a new ArrayList.
        if (messages != null) n.mMessage = new ArrayList<>(messages.toJavaList(Message.class));
        return n;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("id_notif", notificationId);
        values.put("title", notifTitle);
        values.put("redirect_url", redirectUrl);
        values.put("display_url", displayUrl);
        values.put("postback_url", postbackUrl);
        values.put("channel_id", channelId);
        values.put("lockscreen_display", lockScreenDisplay);
        values.put("segmentation_gender", segmentationGender);
        values.put("segmentation_age_min", segmentationAgeMin);
        values.put("segmentation_age_max", segmentationAgeMax);
        values.put("triggered_condition", triggeredCondition);
        // Writes the enum's number as text, e.g. NOTIF_DROPDOWN_GRID becomes "3", which fromValue
        // in the Cursor constructor maps back to the same constant; a null type writes a null
        // column.
        values.put("notification_type", notificationType == null ? null : String.valueOf(notificationType.getValue()));
        values.put("start_date", startDate);
        values.put("end_date", endDate);
        values.put("frequency", frequency);
        values.put("wait_time", waitTime);
        values.put("sub_type", subType == null ? null : String.valueOf(subType.getValue()));
        values.put("effective_days", effectiveDays);
        values.put("app_type", appType);
        // The whole message list is written as one JSON array string, "[]" when empty, which the
        // Cursor constructor parses back with JSON.parseArray.
        values.put("messages", JSON.toJSONString(mMessage));
        values.put("status_code", statusCode);
        values.put("status", status);
        values.put("package_name", packageName);
        return values;
    }

    /** The package and the notification, as the package installer reads them from a hit. */
    public Bundle getBundleExtras() {
        Bundle extras = new Bundle();
        extras.putString("package_name", packageName);
        // The numeric id is turned into text, e.g. 42 becomes "42", and a null id stays null.
        extras.putString("notification_id", notificationId == null ? null : String.valueOf(notificationId));
        return extras;
    }

    public boolean isSingSurvey() {
        // A null status gives false, as equalsIgnoreCase(null) is false; "single" in any letter
        // case gives true.
        return SURVEY_SINGLE.equalsIgnoreCase(status);
    }

    public Integer getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(Integer notificationId) {
        this.notificationId = notificationId;
    }

    public String getNotifTitle() {
        return notifTitle;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getLockScreenDisplay() {
        return lockScreenDisplay;
    }

    public String getSegmentationGender() {
        return segmentationGender;
    }

    public String getSegmentationAgeMin() {
        return segmentationAgeMin;
    }

    public String getSegmentationAgeMax() {
        return segmentationAgeMax;
    }

    public String getTriggeredCondition() {
        return triggeredCondition;
    }

    public NOTIFICATION_TYPE_ENUM getNotificationType() {
        return notificationType;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getFrequency() {
        return frequency;
    }

    public String getWaitTime() {
        return waitTime;
    }

    public NOTIFICATION_SUB_TYPE_ENUM getSubType() {
        return subType;
    }

    public String getEffectiveDays() {
        return effectiveDays;
    }

    public String getAppType() {
        return appType;
    }

    /**
     * Returns the live list, not a copy, so changes made through it alter this notification and
     * what toContentValues writes next.
     */
    public List<Message> getmMessage() {
        return mMessage;
    }

    /**
     * Keeps the given list itself; later changes to it by the caller show here.
     */
    public void setmMessage(List<Message> messages) {
        this.mMessage = messages;
    }

    public String getPackageName() {
        return packageName;
    }

    /** A copy with its own message list: the fields are shared, the list is not. */
    NotificationContent copyWithMessages(List<Message> messages) {
        // The message list passed in is stored without copying, so the caller and the copy share
        // it; every other field is immutable (strings, enums, an Integer and an int), so sharing
        // them cannot carry changes across.
        NotificationContent copy = new NotificationContent();
        copy.mMessage = messages;
        copy.notificationId = notificationId;
        copy.notifTitle = notifTitle;
        copy.redirectUrl = redirectUrl;
        copy.displayUrl = displayUrl;
        copy.postbackUrl = postbackUrl;
        copy.channelId = channelId;
        copy.lockScreenDisplay = lockScreenDisplay;
        copy.segmentationGender = segmentationGender;
        copy.segmentationAgeMin = segmentationAgeMin;
        copy.segmentationAgeMax = segmentationAgeMax;
        copy.triggeredCondition = triggeredCondition;
        copy.notificationType = notificationType;
        copy.startDate = startDate;
        copy.endDate = endDate;
        copy.frequency = frequency;
        copy.waitTime = waitTime;
        copy.subType = subType;
        copy.effectiveDays = effectiveDays;
        copy.appType = appType;
        // statusCode and status are copied too, so the copy keeps the original's stored status and
        // survey mode.
        copy.statusCode = statusCode;
        copy.status = status;
        copy.packageName = packageName;
        return copy;
    }

    @Override
    public String toString() {
        // Prints enum constant names and "null" for any missing part, e.g. NotificationContent(42,
        // NOTIF_DROPDOWN_GRID, DOWNLOAD, Sale).
        return "NotificationContent(" + notificationId + ", " + notificationType + ", " + subType + ", " + notifTitle + ")";
    }
}
