/*
 * Maps fixed numeric user ids to names and back, and sorts an id into system, application or
 * unknown. Each constant is built by register, which also adds it to registry. The second static
 * block then indexes registry by rank and by label into two read-only maps. fromName and fromUid
 * consult those maps first; otherwise they synthesize an ArchiveEntryName, using the "app_" prefix
 * for ids from 10000 to 65535.
 */
package app.device;

import app.util2.ArchiveEntryName;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class UserIds {
	/**
	 * Filled only by register during class initialization, before the lookup maps are built from
	 * it; categorize still reads it afterwards.
	 */
	private static final Set<ArchiveEntryName> registry;
	
	static {
		registry = new HashSet<>();
	}
	
	public final static ArchiveEntryName ROOT			= register(0,	"root");
	
	public final static ArchiveEntryName SYSTEM			= register(1000, "system");
	public final static ArchiveEntryName RADIO			= register(1001, "radio");
	public final static ArchiveEntryName BLUETOOTH		= register(1002, "bluetooth");
	public final static ArchiveEntryName GRAPHICS		= register(1003, "graphics");
	public final static ArchiveEntryName INPUT			= register(1004, "input");
	public final static ArchiveEntryName AUDIO			= register(1005, "audio");
	public final static ArchiveEntryName CAMERA			= register(1006, "camera");
	public final static ArchiveEntryName LOG			= register(1007, "log");
	public final static ArchiveEntryName COMPASS		= register(1008, "compass");
	public final static ArchiveEntryName MOUNT			= register(1009, "mount");
	public final static ArchiveEntryName WIFI			= register(1010, "wifi");
	public final static ArchiveEntryName ADB			= register(1011, "adb");
	public final static ArchiveEntryName INSTALL		= register(1012, "install");
	public final static ArchiveEntryName MEDIA			= register(1013, "media");
	public final static ArchiveEntryName DHCP			= register(1014, "dhcp");
	public final static ArchiveEntryName SDCARD_RW		= register(1015, "sdcard_rw");
	public final static ArchiveEntryName VPN			= register(1016, "vpn");
	public final static ArchiveEntryName KEYSTORE		= register(1017, "keystore");
	public final static ArchiveEntryName USB			= register(1018, "usb");
	public final static ArchiveEntryName DRM			= register(1019, "drm");
	public final static ArchiveEntryName MDNSR			= register(1020, "mdnsr");
	public final static ArchiveEntryName GPS			= register(1021, "gps");
	public final static ArchiveEntryName UNUSED1		= register(1022, "unused1");
	public final static ArchiveEntryName MEDIA_RW		= register(1023, "media_rw");
	public final static ArchiveEntryName MTP			= register(1024, "mtp");
	public final static ArchiveEntryName UNUSED2		= register(1025, "unused2");
	public final static ArchiveEntryName DRMRPC			= register(1026, "drmrpc");
	public final static ArchiveEntryName NFC			= register(1027, "nfc");
	public final static ArchiveEntryName SDCARD_R		= register(1028, "sdcard_r");
	public final static ArchiveEntryName CLAT			= register(1029, "clat");
	public final static ArchiveEntryName LOOP_RADIO		= register(1030, "loop_radio");
	public final static ArchiveEntryName MEDIA_DRM		= register(1031, "media_drm");
	public final static ArchiveEntryName PACKAGE_INFO	= register(1032, "package_info");
	public final static ArchiveEntryName SDCARD_PICS	= register(1033, "sdcard_pics");
	public final static ArchiveEntryName SDCARD_AV		= register(1034, "sdcard_av");
	public final static ArchiveEntryName SDCARD_ALL		= register(1035, "sdcard_all");
	public final static ArchiveEntryName LOGD			= register(1036, "logd");
	public final static ArchiveEntryName SHARED_RELRO	= register(1037, "shared_relro");
	public final static ArchiveEntryName DBUS			= register(1038, "dbus");
	public final static ArchiveEntryName TLSDATE		= register(1039, "tlsdate");
	public final static ArchiveEntryName MEDIA_EX		= register(1040, "media_ex");
	public final static ArchiveEntryName AUDIOSERVER	= register(1041, "audioserver");
	public final static ArchiveEntryName METRICS_COLL	= register(1042, "metrics_coll");
	public final static ArchiveEntryName METRICSD		= register(1043, "metricsd");
	public final static ArchiveEntryName WEBSERV		= register(1044, "webserv");
	public final static ArchiveEntryName DEBUGGERD		= register(1045, "debuggerd");
	public final static ArchiveEntryName MEDIA_CODEC	= register(1046, "media_codec");
	public final static ArchiveEntryName CAMERASERVER	= register(1047, "cameraserver");
	public final static ArchiveEntryName FIREWALL		= register(1048, "firewall");
	public final static ArchiveEntryName TRUNKS			= register(1049, "trunks");
	public final static ArchiveEntryName NVRAM			= register(1050, "nvram");
	public final static ArchiveEntryName DNS			= register(1051, "dns");
	public final static ArchiveEntryName DNS_TETHER		= register(1052, "dns_tether");
    public final static ArchiveEntryName WEBVIEW_ZYGOTE = register(1053, "webview_zygote");
	public final static ArchiveEntryName VEHICLE_NETWORK = register(1054, "vehicle_network");
	public final static ArchiveEntryName MEDIA_AUDIO    = register(1055, "media_audio");
	public final static ArchiveEntryName MEDIA_VIDEO    = register(1056, "media_video");
	public final static ArchiveEntryName MEDIA_IMAGE    = register(1057, "media_image");
	public final static ArchiveEntryName TOMBSTONED     = register(1058, "tombstoned");
	public final static ArchiveEntryName MEDIA_OBB      = register(1059, "media_obb");

	public final static ArchiveEntryName SHELL			= register(2000, "shell");
	public final static ArchiveEntryName CACHE			= register(2001, "cache");
	public final static ArchiveEntryName DIAG			= register(2002, "diag");
	
	public final static ArchiveEntryName NET_BT_ADMIN	= register(3001, "net_bt_admin");
	public final static ArchiveEntryName NET_BT			= register(3002, "net_bt");
	public final static ArchiveEntryName INET			= register(3003, "inet");
	public final static ArchiveEntryName NET_RAW		= register(3004, "net_raw");
	public final static ArchiveEntryName NET_ADMIN		= register(3005, "net_admin");
	
	public final static ArchiveEntryName MISC			= register(9998, "misc");
	public final static ArchiveEntryName NOBODY			= register(9999, "nobody");
	
	/**
	 * Both maps are assigned in the static block below, which runs after every register call above
	 * it. Moving that block earlier would leave both maps empty.
	 */
	private final static Map<Integer, ArchiveEntryName> idsByUid;
	private final static Map<String, ArchiveEntryName> idsByName;
	
	public static enum UserIdCategory {SYSTEM, APPLICATION, UNKNOWN};
	
	static {
		Map<Integer, ArchiveEntryName> work1 = new HashMap<>();
		
		Map<String, ArchiveEntryName> work2 = new HashMap<>();
		
		// The iteration order of the HashSet does not matter here, because every listed uid and
		// name is registered exactly once.
		for (ArchiveEntryName usid: registry) {
			work1.put(usid.rank, usid);
			work2.put(usid.label, usid);
		}

		idsByUid = Collections.unmodifiableMap(work1);
		idsByName = Collections.unmodifiableMap(work2);
	}

	/**
	 * Lookup order is: the exact registered name, then "app_N", then a plain decimal uid. A null
	 * name or any other text returns null.
	 */
	public static ArchiveEntryName fromName(String userId) {
		if (userId == null) {
			return null;
		}

		ArchiveEntryName result = idsByName.get(userId);
		if (result != null) {
			return result;
		}
		
		if (userId.startsWith("app_")) {
			try {
				// For "app_42" the suffix parses to 42 and the uid becomes 10042. A non-numeric
				// suffix such as "app_x" falls through to the decimal parse below, which also
				// fails and returns null.
				int uid = Integer.parseInt(userId.substring("app_".length())) + 10000;
				return new ArchiveEntryName(uid, userId);
			} catch (NumberFormatException nfe) {
				// Do nothing.
			}
		}
		
		try {
			// A numeric name such as "1000" resolves through fromUid to the registered system
			// entry.
			int uid = Integer.parseInt(userId);
			return fromUid(uid);
		} catch (NumberFormatException nfe) {
			return null;
		}
	}
	
	/**
	 * There are three ranges. Below 10000, the result is a registered entry or an unnamed one;
	 * from 10000 to 65535, a synthesized "app_" name; above 65535, an unnamed entry. Negative ids
	 * fall in the first range and come back unnamed.
	 */
	public static ArchiveEntryName fromUid(int uid) {
		if (uid < 10000) {
			ArchiveEntryName result = idsByUid.get(uid);
			if (result == null) {
				return new ArchiveEntryName(uid, null);
			} else {
				return result;
			}
		} else if (uid <= 65535) {
			// For uid 10042 this yields "app_42", the inverse of the fromName conversion.
			return new ArchiveEntryName(uid, "app_" + (uid - 10000));
		} else {
			return new ArchiveEntryName(uid, null);
		}
	}
	
	public static Set<Integer> getUids() {
		// This is the key set of an unmodifiable map, so callers cannot add or remove uids through
		// it.
		return idsByUid.keySet();
	}
	
	public static UserIdCategory categorize(ArchiveEntryName userId) {
		// Membership uses ArchiveEntryName equality against registry, so a separately built entry
		// counts as SYSTEM only if it equals a registered one. An unregistered id below 10000 is
		// UNKNOWN.
		if (registry.contains(userId)) {
			return UserIdCategory.SYSTEM;
		} else if (userId.rank >= 10000) {
			return UserIdCategory.APPLICATION;
		} else {
			return UserIdCategory.UNKNOWN;
		}
	}
	
	/**
	 * Called only while the class initializes, since registry is a plain HashSet and the maps are
	 * built from it once.
	 */
	private static ArchiveEntryName register(int uid, String name) {
		ArchiveEntryName result = new ArchiveEntryName(uid, name);
		registry.add(result);
		return result;
	}
}
