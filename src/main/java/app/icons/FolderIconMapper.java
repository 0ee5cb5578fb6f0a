/*
 * Picks a folder icon name for a container node from its path. The path elements after the first
 * are joined with '/', lowercased, and looked up in one of two fixed tables chosen by the node's
 * catalog kind. The local filesystem root uses PATH_ICONS, and local user storage uses NAME_ICONS.
 * Any other kind, a path of one element or less, or a path not found in the table gives null.
 */
package app.icons;

import node.ContainerNode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import nextapp.xf.dir.DirectoryCatalog;

public class FolderIconMapper {
    /**
     * Keys are lowercase folder names under user storage. Because the whole relative path is
     * looked up, a nested folder does not match: Music gives folder_music, but Music/Rock becomes
     * music/rock and gives null. dcim/camera is the only nested key.
     */
    private static final Map<String,String> NAME_ICONS;
    static {
        Map<String,String> m = new HashMap<String,String>();
        m.put("alarms", "folder_alarm");
        m.put("amazonmp3", "folder_music");
        m.put("android", "folder_android");
        m.put("audio", "folder_music");
        m.put("bluetooth", "folder_bluetooth");
        m.put("books", "folder_book");
        m.put("browser", "folder_earth");
        m.put("dcim", "folder_camera");
        m.put("dcim/camera", "folder_camera");
        m.put("document", "folder_document");
        m.put("documents", "folder_document");
        m.put("download", "folder_download");
        m.put("downloads", "folder_download");
        m.put("ebooks", "folder_book");
        m.put("kindle", "folder_book");
        m.put("lost.dir", "folder_junk");
        m.put("image", "folder_image");
        m.put("images", "folder_image");
        m.put("movies", "folder_video");
        m.put("mp3", "folder_music");
        m.put("music", "folder_music");
        m.put("my documents", "folder_document");
        m.put("notifications", "folder_notification");
        m.put("picture", "folder_image");
        m.put("pictures", "folder_image");
        m.put("podcasts", "folder_podcast");
        m.put("ringtones", "folder_ringtone");
        m.put("tmp", "folder_temp");
        m.put("temp", "folder_temp");
        m.put("video", "folder_video");
        m.put("videos", "folder_video");
        NAME_ICONS = Collections.unmodifiableMap(m);
    }
    
    /**
     * Keys are full paths below the filesystem root, and each nested key maps on its own. So
     * system/media/audio/ringtones gets folder_speaker, while its parent system/media/audio gets
     * folder_music.
     */
    private static final Map<String,String> PATH_ICONS;
    static {
        Map<String,String> m = new HashMap<String,String>();
        m.put("bin", "folder_monitor_command");
        m.put("cache", "folder_android");
        m.put("cdrom", "folder_media_optical");
        m.put("data", "folder_android");
        m.put("dev", "folder_io");
        m.put("etc", "folder_settings");
        m.put("mnt", "folder_media_drive");
        m.put("preinstall", "folder_package");
        m.put("proc", "folder_monitor_pulse");
        m.put("root", "folder_no_entry");
        m.put("sbin", "folder_monitor_command");
        m.put("sys", "folder_monitor_pulse");
        m.put("system", "folder_app");
        m.put("system/app", "folder_package");
        m.put("system/bin", "folder_monitor_command");
        m.put("system/etc", "folder_settings");
        m.put("system/fonts", "folder_font");
        m.put("system/lost+found", "folder_junk");
        m.put("system/xbin", "folder_monitor_command");
        m.put("system/media/audio", "folder_music");
        m.put("system/media/audio/alarms", "folder_alarm");
        m.put("system/media/audio/alert", "folder_notification");
        m.put("system/media/audio/notifications", "folder_notification");
        m.put("system/media/audio/ringtones", "folder_speaker");
        m.put("system/media/audio/ui", "folder_music");
        m.put("tmp", "folder_temp");
        
        PATH_ICONS = Collections.unmodifiableMap(m);
    }
    
    public static String iconFor(ContainerNode node) {
        DirectoryCatalog.Kind type = node.getCatalog().getKind();
        if (node.getPath().size() <= 1)
            // Paths of one element or less get no folder-specific icon.
            return null;
        
        // The path below the catalog root, e.g. "system/media/audio", so that nested keys match.
        StringBuilder relativePath = new StringBuilder(node.getPath().getElement(1).toString());
        for (int i = 2; i < node.getPath().size(); i++) {
            relativePath.append('/').append(node.getPath().getElement(i));
        }
        String name = relativePath.toString();
        Map<String,String> map;
        // A null kind would throw NullPointerException at this switch, because Java's switch on an
        // enum does not accept null.
        switch (type) {
        case LOCAL_FILESYSTEM_ROOT:
            map = PATH_ICONS;
            break;
        case LOCAL_USER_STORAGE:
            map = NAME_ICONS;
            break;
        default:
            return null;
        }
        return lookupIcon(map, name);
    }
    
    private static String lookupIcon(Map<String,String> map, String name) {
        if (name == null)
            return null;
        // Lowercasing uses the default locale and makes the match case-insensitive, so DCIM finds
        // the dcim key.
        return map.get(name.toLowerCase());
    }
}
