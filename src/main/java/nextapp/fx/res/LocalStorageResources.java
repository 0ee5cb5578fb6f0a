/*
 * Translates a storage volume's type into three display values: an action icon name, a storage
 * icon name, and a string resource id for its label. Each method switches on VolumeInfo.type on
 * its own, and any type that none of them lists falls to a generic file icon or label.
 */
package nextapp.fx.res;

import app.mime.VolumeInfo;

import app.res.Strings;

public class LocalStorageResources {
    public static String getIconName(VolumeInfo info) {
        switch (info.type) {
            // USB and other external volumes share the media card action icon, but the two methods
            // below give them separate storage icons and labels.
            case USER_EXTERNAL_USB:
                return "action_media_card";
            case USER_EXTERNAL:
                return "action_media_card";
            case USER_INTERNAL:
                return "action_phone";
            case SYSTEM_ROOT:
                return "action_system_user";
            default:
                return "action_file";
        }
    }

    public static String getStorageIconName(VolumeInfo info) {
        switch (info.type) {
            case USER_EXTERNAL_USB:
                return "media_disk";
            case USER_EXTERNAL:
                return "card";
            case USER_INTERNAL:
                return "phone";
            case SYSTEM_ROOT:
                return "system_storage";
            default:
                return "file_generic";
        }
    }

    public static int getStorageLabelResId(VolumeInfo info) {
        switch (info.type) {
            case USER_EXTERNAL_USB:
                return Strings.LABEL_STORAGE_USB;
            case USER_EXTERNAL:
                return Strings.LABEL_STORAGE_CARD;
            case USER_INTERNAL:
                return Strings.LABEL_STORAGE_PHONE;
            case SYSTEM_ROOT:
                return Strings.LABEL_STORAGE_SYSTEM;
            default:
                return Strings.LABEL_FILE_GENERIC;
        }
    }
}
