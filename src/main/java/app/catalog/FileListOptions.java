/*
 * Holds the search and listing parameters handed to catalogs, and carries them across processes as
 * a Parcelable. Ranges use sentinels instead of nulls: dates default to Long.MIN_VALUE, sizes to
 * -1 and level to -1, and isRestricted and hasSizeRange test against those. The three criteria
 * (filter names with page size, pattern, target type) exclude each other, because each setter
 * first calls clearCriteria. writeToParcel and the Parcel constructor must keep the same field
 * order. sortOrder, foldersFirst, reverse and showHidden are not written, so a parceled copy gets
 * their defaults.
 */
package app.catalog;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import app.error.FilePath;
import app.error.IdGenerator;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

public class FileListOptions implements Cloneable, Parcelable {
    /**
     * Android rebuilds instances through CREATOR, which delegates to the Parcel constructor.
     */
    public static final Creator<FileListOptions> CREATOR = new Creator<FileListOptions>() {
        public FileListOptions createFromParcel(Parcel parcel) {
            return new FileListOptions(parcel);
        }

        public FileListOptions[] newArray(int size) {
            return new FileListOptions[size];
        }
    };

    /**
     * Null when unset; written to the parcel as ordinal -1.
     */
    private Visibility visibility;
    private TargetType targetType;

    private SortOrder sortOrder;

    private String pattern;
    private Collection<String> filterNames;

    /**
     * -1 means unset; isRestricted counts only values above 0.
     */
    private int level;
    private FilePath location;

    /**
     * Long.MIN_VALUE means no bound; isRestricted counts a date as set from 0 upward.
     */
    private long minDate;
    private long maxDate;
    /**
     * -1 means no bound. hasSizeRange counts minSize only above 0 but counts maxSize from 0, so a
     * maxSize of 0 is a range while a minSize of 0 is not.
     */
    private long minSize;
    private long maxSize;
    /**
     * setQuery keeps query and lowerQuery in step.
     */
    private String query;
    private String lowerQuery;
    private boolean foldersFirst;
    private boolean reverse;
    private boolean legacyFlag;
    private boolean showHidden;
    /**
     * 0 means no page size; it is reset together with the other criteria.
     */
    private int pageSize;

    /**
     * Each range starts at its sentinel, sort order starts at LOCATION, and the booleans stay
     * false.
     */
    public FileListOptions() {
        visibility = null;
        level = -1;
        minDate = Long.MIN_VALUE;
        maxDate = Long.MIN_VALUE;
        minSize = -1L;
        maxSize = -1L;
        query = null;
        lowerQuery = null;
        legacyFlag = false;
        filterNames = null;
        pattern = null;
        location = null;
        targetType = null;
        pageSize = 0;

        sortOrder = SortOrder.LOCATION;
    }

    /**
     * this() runs first so that fields the parcel does not carry (sort order and three booleans)
     * get their defaults. Reads must mirror writeToParcel exactly, or every later field shifts.
     */
    public FileListOptions(Parcel parcel) {
        this();

        query = parcel.readString();
        lowerQuery = parcel.readString();
        legacyFlag = (parcel.readInt() == 1);
        pattern = parcel.readString();

        // -1 marks a missing collection
        int filterNamesLength = parcel.readInt();
        // Any negative length leaves filterNames null. Names are read into a HashSet, so
        // duplicates collapse to one, and the result is wrapped as unmodifiable.
        if (filterNamesLength >= 0) {
            Collection<String> filterNames = new HashSet<>();
            for (int i = 0; i < filterNamesLength; i++) {
                filterNames.add(parcel.readString());
            }
            this.filterNames = Collections.unmodifiableCollection((filterNames));
        }

        pageSize = parcel.readInt();
        // fromOrdinal maps -1, or any ordinal out of range, back to null.
        targetType = TargetType.fromOrdinal(parcel.readInt());
        visibility = Visibility.fromOrdinal(parcel.readInt());
        // The class loader lets the Parcel find the FilePath class.
        location = parcel.readParcelable(FileListOptions.class.getClassLoader());

        minDate = parcel.readLong();
        maxDate = parcel.readLong();
        level = parcel.readInt();
        minSize = parcel.readLong();
        maxSize = parcel.readLong();
    }

    /**
     * Shortcut for a query-only search; going through setQuery also fills lowerQuery.
     */
    public FileListOptions(String query) {
        this();
        setQuery(query);
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    public void setSortOrder(SortOrder sortOrder) {
        // A null argument resets to LOCATION, so getSortOrder never returns null.
        this.sortOrder = sortOrder == null ? SortOrder.LOCATION : sortOrder;
    }

    public TargetType getTargetType() {
        return targetType;
    }

    public Visibility getVisibility() {
        return visibility;
    }

    public int getPageSize() {
        return pageSize;
    }

    public long getMinDate() {
        return minDate;
    }

    public FilePath getLocation() {
        return location;
    }

    public long getMaxDate() {
        return maxDate;
    }

    public long getMinSize() {
        return minSize;
    }

    public String getQuery() {
        return query;
    }

    public long getMaxSize() {
        return maxSize;
    }

    public String getLowerQuery() {
        return lowerQuery;
    }

    public String getPattern() {
        return pattern;
    }

    public int getLevel() {
        return level;
    }

    public SortOrder getSortOrder() {
        return sortOrder;
    }

    /**
     * With the defaults (MIN_VALUE, MIN_VALUE, -1) this is false; setMinDate(0) or setLevel(1)
     * makes it true.
     */
    public boolean isRestricted() {
        return minDate >= 0 || maxDate >= 0 || level > 0;
    }

    public int describeContents() {
        return 0;
    }

    public boolean hasLocation() {
        return location != null;
    }

    /**
     * False with the defaults -1 and -1; setMaxSize(0) makes it true, while setMinSize(0) alone
     * does not.
     */
    public boolean hasSizeRange() {
        return minSize > 0 || maxSize >= 0;
    }

    /**
     * True when any of the three exclusive criteria is set; pageSize alone does not count.
     */
    public boolean hasCriteria() {
        return filterNames != null || pattern != null || targetType != null;
    }

    public boolean isFoldersFirst() {
        return foldersFirst;
    }

    public boolean isShowHidden() {
        return showHidden;
    }

    public boolean isReverse() {
        return reverse;
    }

    /**
     * Object.clone makes a shallow copy, so the copy shares location and the filterNames
     * collection with this instance.
     */
    public FileListOptions copy() {
        try {
            return (FileListOptions) clone();
        } catch (CloneNotSupportedException e) {
            Log.w(IdGenerator.logTag, "Unexpected error.", e);
            return null;
        }
    }

    public void resetLevelAndDates() {
        level = -1;
        minDate = Long.MIN_VALUE;
        maxDate = Long.MIN_VALUE;
    }

    public void resetSizes() {
        minSize = -1L;
        maxSize = -1L;
    }

    /**
     * Resets all three exclusive criteria, including pageSize, which belongs to the filter.
     */
    public void clearCriteria() {
        filterNames = null;
        pageSize = 0;
        pattern = null;
        targetType = null;
    }

    /**
     * Drops any pattern or filter first; passing null leaves no criteria at all.
     */
    public void setTargetType(TargetType targetType) {
        clearCriteria();
        this.targetType = targetType;
    }

    public void setVisibility(Visibility visibility) {
        this.visibility = visibility;
    }

    public void setMaxDate(long maxDate) {
        this.maxDate = maxDate;
    }

    public void setMaxSize(long maxSize) {
        this.maxSize = maxSize;
    }

    public void setPattern(String pattern) {
        clearCriteria();
        this.pattern = pattern;
    }

    /**
     * Stores the given collection as is, so later changes by the caller show through; any pattern
     * or target type is dropped.
     */
    public void setFilter(int pageSize, Collection<String> filterNames) {
        clearCriteria();
        this.pageSize = pageSize;
        this.filterNames = filterNames;
    }

    public void setMinDate(long minDate) {
        this.minDate = minDate;
    }

    public void setMinSize(long minSize) {
        this.minSize = minSize;
    }

    /**
     * toLowerCase() uses the default locale.
     */
    public void setQuery(String query) {
        this.query = query;
        lowerQuery = (query == null ? null : query.toLowerCase());
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * The write order here defines the format the Parcel constructor reads. A null filterNames is
     * written as length -1, and a null enum as ordinal -1.
     */
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(query);
        parcel.writeString(lowerQuery);
        parcel.writeInt(legacyFlag ? 1 : 0);
        parcel.writeString(pattern);

        parcel.writeInt(filterNames == null ? -1 : filterNames.size());
        if (filterNames != null) {
            for (String str : filterNames) {
                parcel.writeString(str);
            }
        }

        parcel.writeInt(pageSize);
        parcel.writeInt(targetType == null ? -1 : targetType.ordinal());
        parcel.writeInt(visibility == null ? -1 : visibility.ordinal());
        parcel.writeParcelable(location, i);

        parcel.writeLong(minDate);
        parcel.writeLong(maxDate);
        parcel.writeInt(level);
        parcel.writeLong(minSize);
        parcel.writeLong(maxSize);
    }

    public Collection<String> getFilterNames() {
        return filterNames;
    }

    public void setLocation(FilePath location) {
        this.location = location;
    }

    public void setFoldersFirst(boolean foldersFirst) {
        this.foldersFirst = foldersFirst;
    }

    public void setShowHidden(boolean showHidden) {
        this.showHidden = showHidden;
    }

    public enum Visibility {
        USER, SYSTEM, HIDDEN;

        /**
         * Scans values() in order; any ordinal outside 0..2, including -1, gives null.
         */
        private static Visibility fromOrdinal(int i) {
            for (Visibility visibility : values()) {
                if (visibility.ordinal() == i) {
                    return visibility;
                }
            }

            return null;
        }
    }

    public enum TargetType {
        FILE, DIRECTORY;

        /**
         * Any ordinal outside 0..1, including -1, gives null.
         */
        private static TargetType fromOrdinal(int i) {
            for (TargetType file : TargetType.values()) {
                if (file.ordinal() == i) {
                    return file;
                }
            }

            return null;
        }
    }

    public enum SortOrder {
        NAME, DATE, SIZE, KIND, LOCATION
    }
}
