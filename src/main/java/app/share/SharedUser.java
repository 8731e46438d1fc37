package app.share;

import com.soldebex.demo.utils.i_2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SharedUser carries information about a user whose document is shared.
 */
public class SharedUser {

    /**
     * Permission levels that can be applied to a user.
     */
    public enum Permission {
        NONE,                   // indicates no permission has been set
        READ_ONLY,              // read only
        COLLABORATOR,           // read and write
        OWNER                   // document owner
    }

    /**
     * The time period for receiving notifications of user activity.
     */
    public enum NotificationFrequency {
        OFF,                    // no notification
        HOURLY,                 // hourly
        DAILY,                  // daily
        UNKNOWN
    }

    /**
     * All state lives in this object, and getters use opt* so missing keys yield defaults instead
     * of exceptions.
     */
    private JSONObject json;

    /**
     * @param email      email address of target user
     * @param permission desired permission, one of {@link Permission}
     */
    public SharedUser(String email, Permission permission) throws Exception {
        json = new JSONObject();
        json.put("email", email);
        json.put("permission", permissionToInt(permission));
        // The author is the text before the first '@', or "anonymous" when there is none.
        json.put("author", nameFromEmail(email));
    }

    /**
     * @return email address of target user
     */
    public String getEmail() {
        return json.optString("email");
    }

    /**
     * @return permission of target user, one of {@link Permission}
     */
    public Permission getPermission() {
        // A missing permission reads as 1, which maps to READ_ONLY.
        return permissionFromInt(json.optInt("permission", 1));
    }

    /**
     * Set permission.
     *
     * @param permission permission to be set
     */
    public void setPermission(Permission permission) {
        try {
            json.put("permission", permissionToInt(permission));
        } catch (JSONException ignore) {
        }
    }

    /**
     * Set activity notification frequency.
     *
     * @param frequency notification frequency to be set
     */
    public void setActivityNotification(NotificationFrequency frequency) {
        try {
            json.put("activity_notification", frequencyToInt(frequency));
        } catch (JSONException ignore) {
        }
    }

    /**
     * Copies through toString so later changes to the argument do not reach this user.
     */
    public SharedUser(JSONObject json) {
        try {
            this.json = new JSONObject(json.toString());
        } catch (JSONException ignore) {
        }
    }

    /**
     * Returns a copy, or null if re-parsing fails.
     */
    public JSONObject toJson() {
        JSONObject retval = null;
        try {
            retval = new JSONObject(json.toString());
        } catch (JSONException x) {
            i_2.INSTANCE.e("xws", "XWSUser getJson " + x.getMessage());
        }
        return retval;
    }

    /**
     * Keeps the given reference rather than copying it, unlike the JSONObject constructor.
     */
    void setJson(JSONObject json) {
        this.json = json;
    }

    /**
     * Values from the argument overwrite keys already present.
     */
    void mergeJson(JSONObject json) {
        XwsUtils.putAllFields(this.json, json);
    }

    synchronized String getId() {
        return json.optString("id");
    }

    synchronized String getDocumentId() {
        return json.optString("document_id");
    }

    boolean isOwner() {
        return Permission.OWNER == getPermission();
    }

    /**
     * NONE has no stored value and is written as 1, so it reads back as READ_ONLY.
     */
    static int permissionToInt(Permission permission) {
        switch (permission) {
            case READ_ONLY:
                return 1;
            case COLLABORATOR:
                return 2;
            case OWNER:
                return 3;
            case NONE:
            default:
                return 1;
        }
    }

    /**
     * Unknown values fall back to READ_ONLY.
     */
    static Permission permissionFromInt(int permission) {
        switch (permission) {
            case 1:
                return Permission.READ_ONLY;
            case 2:
                return Permission.COLLABORATOR;
            case 3:
                return Permission.OWNER;
            default:
                return Permission.READ_ONLY;
        }
    }

    /**
     * OFF and UNKNOWN are both stored as 0.
     */
    static int frequencyToInt(NotificationFrequency frequency) {
        switch (frequency) {
            case HOURLY:
                return 1;
            case DAILY:
                return 2;
            case OFF:
            case UNKNOWN:
            default:
                return 0;
        }
    }

    /**
     * Email must not be null. For example, "ann@host" gives "ann".
     */
    static String nameFromEmail(String email) {
        int index = email.indexOf("@");
        if (-1 == index)
            return "anonymous";

        return email.substring(0, index);
    }
}
