/*
 * Holds the display data and mutable state of one operation. Title, description, name and an id
 * from IdGenerator.nextId are fixed at construction. The object also keeps the Tasks to run,
 * messages per path, and a tracker file. Tasks sit in a synchronized list so they can be added and
 * read from different threads. The message map is guarded by this object's monitor. The dialog
 * flag is volatile so a change made on one thread is seen by readers on another.
 */
package app.operation;

import app.error.FilePath;
import app.error.IdGenerator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OperationSummary {
    /**
     * Null until the first putMessage. LinkedHashMap keeps messages in the order their paths were
     * first added, and a repeated path replaces its message without moving it.
     */
    private Map<String, MessageSource> messages;
    private final String name;
    private final CharSequence description;
    private final int id;
    private final CharSequence title;
    private final boolean recoverable;
    private volatile boolean dialogEnabled = true;
    private FilePath tracker;
    private final List<Task> tasks = Collections.synchronizedList(new ArrayList<Task>());

  public OperationSummary(CharSequence title, CharSequence description, String name, boolean recoverable) {
    super();
    this.title = title;
    this.description = description;
    this.name = name;
    this.id = IdGenerator.nextId();
    this.recoverable = recoverable;
  }
  
    public void addTask(Task operation) {
        tasks.add(operation);
    }

    public synchronized MessageSource getMessage(String path) {
        if (messages == null) {
            return null;
        }
        return messages.get(path);
    }
    
    /**
     * Returns a copy, so callers can iterate without holding the lock while putMessage keeps
     * adding. Before any message exists it returns an empty immutable set.
     */
    public synchronized Collection<MessageSource> getMessages() {
        return messages == null ? Collections.<MessageSource>emptySet() : new ArrayList<MessageSource>(messages.values());  
    }
    
    public CharSequence getDescription() {
        return description;
    }
    
    public String getName() {
        return name;
    }
    
    public int getId() {
        return id;
    }
    
    /**
     * Position must lie between 0 and getTaskCount() - 1, otherwise the list throws
     * IndexOutOfBoundsException.
     */
    public Task getTask(int position) {
        return tasks.get(position);
    }
    
    public int getTaskCount() {
        return tasks.size();
    }

    public FilePath getTracker() {
        return tracker;
    }
    
    public CharSequence getTitle() {
        return title;
    }
    
    public boolean isRecoverable() {
        return recoverable;
    }

    /**
     * True when the operation's progress dialog is shown as the operation becomes active; set by
     * OperationRegistry.launchOperation.
     */
    public boolean isDialogEnabled() {
        return dialogEnabled;
    }

    public void setDialogEnabled(boolean dialogEnabled) {
        this.dialogEnabled = dialogEnabled;
    }
    
    public synchronized void putMessage(String path, MessageSource message) {
        if (messages == null) {
            messages = new LinkedHashMap<String, MessageSource>();
        }
        messages.put(path, message);
    }
    
    public void setPaused(boolean paused) {
    	this.paused = paused;
    }

    public void setTracker(FilePath interruptFile) {
        this.tracker = interruptFile;
    }

  private boolean paused = false;
}
