/*
 * Keeps a process-wide, most-recent-first list of file nodes with a display name for each, guarded
 * by the class lock.
 */
package app.recent;

import android.content.Context;

import node.FileNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecentItems {
	private static final List<FileNode> recentItems = new ArrayList<>();
	private static final Map<FileNode, String> recentNames = new HashMap<>();
	
	public synchronized static void add(Context context, FileNode fileNode, String name) {
		recentItems.remove(fileNode); // Present at most once.
		
		// Trimming runs before the insert, so the list holds at most five nodes. At five nodes,
		// index 4 is dropped, along with its name entry, and the new node brings the count back to
		// five.
		while (recentItems.size() > 4) {
			FileNode removedItem = recentItems.remove(4);
			recentNames.remove(removedItem);
		}
		recentItems.add(0, fileNode);
		recentNames.put(fileNode, name);
	}

	public static synchronized void clear(Context context) {
		recentItems.clear();
		recentNames.clear();
	}
	
	public synchronized static List<FileNode> getRecentItems(Context context) {
		// Returns a snapshot copy, so later adds do not change a list already handed out.
		return Collections.unmodifiableList(new ArrayList<>(recentItems));
	}
	
	public synchronized static String getName(FileNode fileNode) {
		return recentNames.get(fileNode);
	}

}
