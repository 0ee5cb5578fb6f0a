/*
 * Gives catalogs a shared context, a read-only default and a sort step. filter picks a node
 * comparator from the sort order and wraps it so catalog items are compared by the nodes they
 * resolve to. It then pours the input into a sorted set, and subclasses call it on their listing
 * results.
 */
package catalog;

import android.content.Context;
import android.util.Log;

import app.catalog.Catalog;
import app.catalog.CatalogItem;
import app.catalog.FileListOptions;

import app.error.ArchiveException;
import app.error.IdGenerator;

import node.BaseNode;
import node.NodeSorter;

import java.util.Collection;
import java.util.Comparator;
import java.util.TreeSet;

public abstract class AbstractCatalog implements Catalog {
    protected final Context context;

    protected AbstractCatalog(Context context) {
        this.context = context;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public Collection<CatalogItem> filter(FileListOptions options, Collection<CatalogItem> input) {
        Collection<CatalogItem> sorted;
        // Each known order builds a TreeSet ordered by the matching node comparator, passing the
        // reverse flag through; as with any TreeSet, items the comparator ranks equal are kept
        // only once.
        switch (options.getSortOrder()) {
            case DATE:
                sorted = new TreeSet<CatalogItem>(new SortComparator(
                        new NodeSorter.LastModifiedComparator(options.isReverse())));
                break;
            case KIND:
                sorted = new TreeSet<CatalogItem>(new SortComparator(
                        new NodeSorter.KindComparator(options.isReverse())));
                break;
            case LOCATION:
                sorted = new TreeSet<CatalogItem>(new SortComparator(
                        new NodeSorter.PathComparator(options.isReverse())));
                break;
            case NAME:
                sorted = new TreeSet<CatalogItem>(new SortComparator(
                        new NodeSorter.FolderFirstComparator(options.isReverse())));
                break;
            case SIZE:
                sorted = new TreeSet<CatalogItem>(new SortComparator(
                        new NodeSorter.SizeComparator(options.isReverse())));
                break;
            default:
                // An unknown order returns the same input collection, unsorted.
                return input;
        }
        sorted.addAll(input);
        return sorted;
    }

    /**
     * Adapts a node comparator to catalog items by resolving each item to its node with the outer
     * catalog's context.
     */
    private class SortComparator implements Comparator<CatalogItem> {
        private final Comparator<BaseNode> delegate;

        private SortComparator(Comparator<BaseNode> delegate) {
            this.delegate = delegate;
        }

        @Override
        public int compare(CatalogItem i1, CatalogItem i2) {
            try {
                return delegate.compare(i1.getFile(context), i2.getFile(context));
            } catch (ArchiveException e) {
                Log.d(IdGenerator.logTag, "Internal error.", e);
                return -1;
            }
        }
    }
}
