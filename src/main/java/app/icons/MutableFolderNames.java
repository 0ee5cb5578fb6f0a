/*
 * Extends the default folder names with a per-instance list that addName can grow. Each added name
 * goes in front of the defaults but after any names added earlier. getFolderNames returns a
 * read-only view of this live list.
 */
package app.icons;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public abstract class MutableFolderNames
extends DefaultFolderNames {
    private final List<String> names;
    {
        names = new ArrayList<String>(super.getFolderNames());
    }
    
    // Position at which the next added name is inserted, keeping added names in order before the defaults.
    private int insertIndex = 0;
    
    protected MutableFolderNames() {
        // Do nothing.
    }
    
    @Override
    public Collection<String> getFolderNames() {
        return Collections.<String>unmodifiableCollection(names);
    }
    
    public void addName(String name) {
        names.add(insertIndex++, name);
    }
}
