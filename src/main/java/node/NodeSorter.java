/*
 * Sorts node arrays in place with a comparator chosen by a SortMode, a reverse flag and a
 * folders-first flag. Each SortMode stores four comparators: the two-argument modes reuse their
 * pair for both flag settings and METRICS_SIZE passes the same pair twice, so only NAME changes
 * when foldersFirst is false. SortOrder keeps one shared instance per mode and direction in two
 * static maps. NameComparator aside, every comparator here is or extends FolderFirstComparator and
 * falls back to it on ties: containers first, then names, then identity hashes.
 */
package node;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.NaturalOrderComparator;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class NodeSorter {

  /**
   * Parcels as its ordinal alone, so reordering the constants changes how parcels written earlier
   * decode.
   */
  public enum SortMode implements Parcelable {
    NAME(foldersFirstNameAsc, foldersFirstNameDesc, nameAsc, nameDesc),

    KIND(kindAsc, kindDesc),

    /**
     * DATE and SIZE ignore the foldersFirst flag because both slots hold the same comparator; SIZE
     * still groups containers first on its own, and DATE does so only among nodes with equal
     * times.
     */
    DATE(dateAsc, dateDesc),
    SIZE(sizeAsc, sizeDesc),
    METRICS_SIZE(metricsSizeAsc, metricsSizeDesc, metricsSizeAsc, metricsSizeDesc);

    /**
     * sort() chooses the folders-first pair when foldersFirst is true and asc or desc when it is
     * false.
     */
    private final Comparator<BaseNode> foldersFirstAsc;
    private final Comparator<BaseNode> foldersFirstDesc;
    private final Comparator<BaseNode> asc;
    private final Comparator<BaseNode> desc;

    SortMode(Comparator<BaseNode> foldersFirstAsc, Comparator<BaseNode> foldersFirstDesc) {
      this(foldersFirstAsc, foldersFirstDesc, foldersFirstAsc, foldersFirstDesc);
    }

    SortMode(Comparator<BaseNode> foldersFirstAsc, Comparator<BaseNode> foldersFirstDesc, Comparator<BaseNode> asc, Comparator<BaseNode> desc) {
      this.foldersFirstAsc = foldersFirstAsc;
      this.foldersFirstDesc = foldersFirstDesc;
      this.asc = asc;
      this.desc = desc;
    }

    /**
     * There are five constants, so ordinals 0 to 4 map directly and any other value, such as -1 or
     * 5, yields NAME.
     */
    public static SortMode fromOrdinal(int ordinal) {
      SortMode[] ar = SortMode.values();
      if(ordinal < 0 || ordinal >= ar.length) {
        return NAME;
      }
      return ar[ordinal];
    }

    public int describeContents() {
      return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
      dest.writeInt(ordinal());
    }

    @SuppressWarnings("UnusedDeclaration")
    public static final Parcelable.Creator<SortMode> CREATOR =
      new Parcelable.Creator<SortMode>() {
        // Goes through fromOrdinal, so an out-of-range int decodes to NAME rather than throwing.
        public SortMode createFromParcel(Parcel in) {
          return SortMode.fromOrdinal(in.readInt());
        }

        public SortMode[] newArray(int size) {
          return new SortMode[size];
        }
      };
  }

  /**
   * Instances come only from the static maps and defaultOrder, since the constructor is private.
   */
  public static class SortOrder {
    public final SortMode sortMode;
    public final boolean reverse;

    public static final SortOrder defaultOrder;

    private static final Map<SortMode,SortOrder> ascendingMap;
    private static final Map<SortMode, SortOrder> descendingMap;

    public static final Collection<SortOrder> allOrders;

    private SortOrder(SortMode sortMode, boolean reverse) {
      this.sortMode = sortMode;
      this.reverse = reverse;
    }

    static {
      Map<SortMode,SortOrder> am = new HashMap<SortMode, SortOrder>();
      Map<SortMode, SortOrder> dm = new HashMap<SortMode, SortOrder>();
      for(SortMode sm: SortMode.values()) {
        am.put(sm, new SortOrder(sm, false));
        dm.put(sm, new SortOrder(sm, true));
      }
      ascendingMap = Collections.unmodifiableMap(am);
      descendingMap = Collections.unmodifiableMap(dm);
      // defaultOrder is its own instance: it is equal to the NAME entry in ascendingMap but is not
      // the same object, so compare orders with equals.
      defaultOrder = new SortOrder(SortMode.NAME, false);

      // allOrders lists only NAME and KIND, both ascending, in that order.
      SortOrder[] allArray = new SortOrder[] {
        ascendingMap.get(SortMode.NAME),
        ascendingMap.get(SortMode.KIND),
      };

      allOrders = Collections.unmodifiableCollection(Arrays.asList(allArray));
    }

    public static SortOrder of(SortMode sortMode, boolean reverse) {
      // Both maps hold every SortMode, so the defaultOrder fallback is reached only for a null
      // sortMode, for which HashMap.get returns null.
      SortOrder sortOrder = (reverse ? descendingMap : ascendingMap).get(sortMode);
      //noinspection ConstantConditions
      return sortOrder == null ? defaultOrder : sortOrder;
    }

    @Override
    public boolean equals(Object o) {
      if(this == o) {
        return true;
      }
      if(!(o instanceof SortOrder)) {
        return false;
      }
      SortOrder that = (SortOrder) o;
      return this.sortMode == that.sortMode && this.reverse == that.reverse;
    }

    @Override
    public int hashCode() {
      // Complementing the mode hash for reverse gives the two directions of a mode different
      // hashes, consistent with equals.
      return reverse ? ~sortMode.hashCode() : sortMode.hashCode();
    }

    @Override
    public String toString() {
      // Example: NAME descending prints NAME-v and NAME ascending prints NAME-^.
      return sortMode + "-" + (reverse ? 'v' : '^');
    }
  }

  /**
   * SortMode's constructors read these fields, while NodeSorter's static setup never touches
   * SortMode, so the fields are set by the time any mode is built.
   */
  private static final Comparator<BaseNode> foldersFirstNameAsc = new FolderFirstComparator(false);
  private static final Comparator<BaseNode> foldersFirstNameDesc = new FolderFirstComparator(true);
  private static final Comparator<BaseNode> nameAsc = new NameComparator(false);
  private static final Comparator<BaseNode> nameDesc = new NameComparator(true);
  private static final Comparator<BaseNode> kindAsc = new KindComparator(false);
  private static final Comparator<BaseNode> kindDesc = new KindComparator(true);
  private static final Comparator<BaseNode> dateAsc = new LastModifiedComparator(false);
  private static final Comparator<BaseNode> dateDesc = new LastModifiedComparator(true);
  private static final Comparator<BaseNode> sizeAsc = new SizeComparator(false);
  private static final Comparator<BaseNode> sizeDesc = new SizeComparator(true);
  private static final Comparator<BaseNode> metricsSizeAsc = new TimedNodeComparator(false);
  private static final Comparator<BaseNode> metricsSizeDesc = new TimedNodeComparator(true);



  /**
   * Every name comparison here goes through this one comparator, so all modes order names the same
   * way.
   */
  private static int compareNames(String name1, String name2) {
    return NaturalOrderComparator.INSTANCE.compare(name1, name2);
  }

  /**
   * Example: SIZE with reverse true and foldersFirst false picks sizeDesc, because SIZE's plain
   * slots hold its folders-first comparators.
   */
  public static void sort(BaseNode[] entries, SortMode sortMode, boolean reverse, boolean foldersFirst) {
    try {
      Arrays.sort(entries, foldersFirst ? (reverse ? sortMode.foldersFirstDesc : sortMode.foldersFirstAsc) : (reverse ? sortMode.desc
          : sortMode.asc));
    } catch(IllegalArgumentException e) {
      // Any IllegalArgumentException from Arrays.sort, such as a detected comparator contract
      // violation, is rethrown with the mode and direction; for KIND the rethrown exception is an
      // anonymous subclass, so that case has its own class.
      if(sortMode == SortMode.KIND) {
        throw new IllegalArgumentException("Sort error: " + sortMode + ", reverse=" + reverse, e) {
        };
      }
      throw new IllegalArgumentException("Sort error: " + sortMode + ", reverse=" + reverse, e);
    }
  }



  /**
   * Used by METRICS_SIZE: orders two TimedNodes by getModified, newest first unless reversed, then
   * by name; a pair in which either node is not a TimedNode gets the plain folder-then-name order.
   */
  private static class TimedNodeComparator extends FolderFirstComparator {

    TimedNodeComparator(boolean reverse) {
      super(reverse);
    }

    @Override
    public int compare(BaseNode e1, BaseNode e2) {
      // For AbstractNode instances equals compares paths, so two objects for one path compare as
      // 0; the other comparators begin the same way.
      if (e1 == e2 || e1.equals(e2)) {
        return 0;
      }

      if (!(e1 instanceof TimedNode && e2 instanceof TimedNode)) {
        return super.compare(e1, e2);
      }

      TimedNode t1 = (TimedNode) e1;
      TimedNode t2 = (TimedNode) e2;

      long diff = t2.getModified() - t1.getModified();
      if (diff == 0) {
        // On equal times the name result passes through the same sign step, so names sort
        // ascending unless reversed.
        diff = compareNames(e1.getName(), e2.getName());
      }
      if (diff == 0) {
        // Only equal times with equal names get here, and the parent then decides by container
        // status and identity hash.
        return super.compare(e1, e2);
      }

      // Greater t2 time makes diff positive, so the newer e2 sorts first.
      int result = diff > 0 ? 1 : -1;

      return reverse ? -result : result;
    }
  }

  /**
   * Places folders first, then sorts files by size, smallest first (largest when reversed), with
   * ties broken by name.
   */
  public static class SizeComparator extends FolderFirstComparator {
    public SizeComparator(boolean reverse) {
      super(reverse);
    }

    @Override
    public int compare(BaseNode e1, BaseNode e2) {
      if (e1 == e2 || e1.equals(e2)) {
        return 0;
      }

      boolean e1IsContainer = e1 instanceof ContainerNode;
      boolean e2IsContainer = e2 instanceof ContainerNode;

      // These returns skip the reverse step, so containers stay ahead of files in both directions.
      if (e1IsContainer && !e2IsContainer) {
        return -1;
      }
      if (e2IsContainer && !e1IsContainer) {
        return 1;
      }

      // If either node is not a FileNode, names alone decide, in ascending order, and reverse is
      // not applied.
      if (!(e1 instanceof FileNode && e2 instanceof FileNode)) {
        return compareNames(e1.getName(), e2.getName());
      }

      long diff = ((FileNode) e2).getSize() - ((FileNode) e1).getSize();
      if (diff == 0) {
        String n1 = e1.getName();
        String n2 = e2.getName();
        diff = compareNames(n1, n2);
      }

      if (diff == 0) {
        // Reached only when both sizes and names are equal, which leaves the parent's
        // identity-hash tie-break.
        return super.compare(e1, e2);
      }

      int result;
      // Positive diff means e2 is larger, so e1 comes first; a 4 against 10 byte pair puts 4
      // first, and reverse puts the larger first.
      if (diff <= 0) {
        result = 1;
      } else {
        result = -1;
      }
      return reverse ? -result : result;
    }
  }

  /**
   * Orders by getLastModified, oldest first unless reversed; on equal times containers come first,
   * then names, then the parent's tie-break.
   */
  public static class LastModifiedComparator extends FolderFirstComparator {
    public LastModifiedComparator(boolean reverse) {
      super(reverse);
    }

    @Override
    public int compare(BaseNode e1, BaseNode e2) {
      if (e1 == e2 || e1.equals(e2)) {
        return 0;
      }

      // Example: times 100 and 300 give diff -200 and result -1, so the older node comes first.
      long diff = e1.getLastModified() - e2.getLastModified();
      if (diff == 0) {
        boolean e1IsContainer = e1 instanceof ContainerNode;
        boolean e2IsContainer = e2 instanceof ContainerNode;

        // The container rule applies only among equal times, and because it returns directly it
        // ignores reverse.
        if (e1IsContainer && !e2IsContainer) {
          return -1;
        }
        if (e2IsContainer && !e1IsContainer) {
          return 1;
        }

        diff = compareNames(e1.getName(), e2.getName());
      }

      if (diff == 0) {
        return super.compare(e1, e2);
      }

      int result;
      if (diff <= 0) {
        result = -1;
      } else {
        result = 1;
      }

      return reverse ? -result : result;
    }
  }

  /**
   * Puts containers first in both directions, then orders files by NodeKind declaration order
   * starting with DOCUMENT, then falls back to the parent's name order.
   */
  public static class KindComparator extends FolderFirstComparator {
    public KindComparator(boolean reverse) {
      super(reverse);
    }

    @Override
    public int compare(BaseNode e1, BaseNode e2) {
      if (e1 == e2 || e1.equals(e2)) {
        return 0;
      }

      boolean e1IsContainer = e1 instanceof ContainerNode;
      boolean e2IsContainer = e2 instanceof ContainerNode;

      if (e1IsContainer && !e2IsContainer) {
        return -1;
      }
      if (e2IsContainer && !e1IsContainer) {
        return 1;
      }

      int result = 0;
      // A pair that is not two FileNodes keeps 0 here and is settled by the parent.
      if ((e1 instanceof FileNode) && (e2 instanceof FileNode)) {
        NodeKind token1 = NodeKind.of((FileNode) e1);
        NodeKind token2 = NodeKind.of((FileNode) e2);
        result = token1.compareTo(token2);
      }
      if (result == 0) {
        result = super.compare(e1, e2);
      }

      // The parent has already applied reverse to its result, so this second flip cancels it:
      // kinds reverse, but names within one kind stay ascending.
      return reverse ? -result : result;
    }
  }

  /**
   * Orders by the string form of each path through the name comparator; String.valueOf yields
   * "null" for a null path instead of throwing.
   */
  public static class PathComparator extends FolderFirstComparator {
    public PathComparator(boolean reverse) {
      super(reverse);
    }

    @Override
    public int compare(BaseNode e1, BaseNode e2) {
      if (e1 == e2 || e1.equals(e2)) {
        return 0;
      }

      String s1 = String.valueOf(e1.getPath());
      String s2 = String.valueOf(e2.getPath());
      int result = compareNames(s1, s2);
      if (result == 0) {
        return super.compare(e1, e2);
      }

      return reverse ? -result : result;
    }
  }

  /**
   * Orders by name only, with no folder grouping; NAME uses it when foldersFirst is false.
   */
  private static class NameComparator implements Comparator<BaseNode> {
    final boolean reverse;

    private NameComparator(boolean reverse) {
      this.reverse = reverse;
    }

    public int compare(BaseNode e1, BaseNode e2) {
      if (e1 == e2 || e1.equals(e2)) {
        return 0;
      }

      int result = compareNames(e1.getName(), e2.getName());
      if (result == 0) {
        // Equal names fall back to identity hashes, and reverse does not flip this fallback.
        return System.identityHashCode(e1) - System.identityHashCode(e2);
      }

      return reverse ? -result : result;
    }
  }

  /**
   * Shared base ordering: any ContainerNode before any other node, then names, then identity
   * hashes; reverse flips the last two steps but never the container grouping.
   */
  public static class FolderFirstComparator implements Comparator<BaseNode> {
    final boolean reverse;

    public FolderFirstComparator(boolean reverse) {
      this.reverse = reverse;
    }

    public int compare(BaseNode e1, BaseNode e2) {
      if (e1 == e2 || e1.equals(e2)) {
        return 0;
      }

      boolean e1IsContainer = e1 instanceof ContainerNode;
      boolean e2IsContainer = e2 instanceof ContainerNode;

      if (e1IsContainer && !e2IsContainer) {
        return -1;
      }
      if (e2IsContainer && !e1IsContainer) {
        return 1;
      }

      int result = compareNames(e1.getName(), e2.getName());
      if (result == 0) {
        result = System.identityHashCode(e1) - System.identityHashCode(e2);
      }

      return reverse ? -result : result;
    }
  }

}
