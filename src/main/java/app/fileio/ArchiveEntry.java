package app.fileio;

import java.util.Date;

/**
 * ArchiveEntry is an interface for entries in an archive.
 */
public interface ArchiveEntry {
   /**
    * Gets the last time the entry was modified.
    * 
    * @return the last time the entry was modified as a Date.
    */
   Date getLastModified();
   
   /**
    * Gets the name of the entry in this ArchiveEntry.  
    * 
    * @return the name of the entry.
    */
   String getName();
   
   /**
    * Gets the size of the entry in the archive.
    * 
    * @return the size of the entry.
    */
   long getSize();
   
   /**
    * Determines if this entry represents a directory.
    * 
    * @return true if this entry represents a directory, false otherwise. 
    */
   boolean isDirectory();
}
