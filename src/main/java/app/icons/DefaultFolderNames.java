/*
 * Supplies a fixed set of folder icon names. A static block fills the list once, at class load,
 * and wraps it in a read-only view. getFolderNames returns that same shared view on every call, so
 * no caller can change the set.
 */
package app.icons;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class DefaultFolderNames
implements FolderNameSource {
    private static final Collection<String> FOLDER_NAMES;
    static {
        // The plain folder and the colour variants come first, then the themed names. Every icon
        // value that FolderIconMapper returns appears in this list.
        List<String> l = new ArrayList<String>();
        l.add("folder");
        l.add("folder_c_red");
        l.add("folder_c_orange");
        l.add("folder_c_yellow");
        l.add("folder_c_green");
        l.add("folder_c_blue");
        l.add("folder_c_violet");
        l.add("folder_alarm");
        l.add("folder_android");
        l.add("folder_app");
        l.add("folder_bluetooth");
        l.add("folder_book");
        l.add("folder_bookmark");
        l.add("folder_camera");
        l.add("folder_card");
        l.add("folder_document");
        l.add("folder_download");
        l.add("folder_earth");
        l.add("folder_font");
        l.add("folder_image");
        l.add("folder_io");
        l.add("folder_junk");
        l.add("folder_media_drive");
        l.add("folder_media_optical");
        l.add("folder_media_player");
        l.add("folder_monitor_command");
        l.add("folder_monitor_pulse");
        l.add("folder_music");
        l.add("folder_no_entry");
        l.add("folder_notification");
        l.add("folder_package");
        l.add("folder_pie");
        l.add("folder_podcast");
        l.add("folder_ringtone");
        l.add("folder_speaker");
        l.add("folder_settings");
        l.add("folder_temp");
        l.add("folder_video");
        // MutableFolderNames copies from this view rather than changing it, which is why it can be
        // shared by all instances.
        FOLDER_NAMES = Collections.unmodifiableCollection(l);
    }
    
    @Override
    public Collection<String> getFolderNames() {
        return FOLDER_NAMES;
    }
}
