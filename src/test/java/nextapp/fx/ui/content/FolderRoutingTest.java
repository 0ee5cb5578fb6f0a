/*
 * Asks ContentManagerRegistry which content manager handles a FilePath, using a fresh registry
 * configured from CatalogRegistry for every lookup. Paths are built by nesting FilePath values: a
 * catalog root, then path segments, then possibly another catalog appended on top.
 */
package nextapp.fx.ui.content;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.CatalogIds;
import app.error.FilePath;
import app.mime.StorageVolumes;
import app.mime.VolumeInfo;
import nextapp.fx.dirimpl.file.FileCatalog;
import nextapp.fx.dirimpl.qis.QISCatalog;
import nextapp.fx.ui.dircontent.DirectoryContentView;
import nextapp.fx.ui.search.SearchResultContentView;

/**
 * A window's path is shown by the content view registered (res/xml/catalogs.xml) under the key of
 * one of its catalogs: folders of the local catalogs by the folder view.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderRoutingTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Both fields are per-test instances; every path below is rooted on this primary volume of the
     * Robolectric application.
     */
    private final VolumeInfo volume = StorageVolumes.getInstance(app).getPrimaryVolume();

    private ContentInfo managerFor(FilePath path) {
        // A new registry each time, so no lookup is affected by an earlier one.
        ContentManagerRegistry registry = new ContentManagerRegistry();
        registry.setConfig(new CatalogRegistry(app));
        // The request is built with window id 1 and the path under test; null is passed as the
        // first argument.
        return registry.findManagerForRequest(null, new ContentRequest(1, path));
    }

    @Test
    public void foldersOfTheFileAndQisCatalogsOpenInTheFolderView() {
        FilePath files = new FilePath(new FileCatalog(app, volume));
        assertTrue(managerFor(files) instanceof DirectoryContentView.Manager);
        // A root and a nested folder ("Music/Pop" given as a single segment string) both route to
        // the folder view.
        assertTrue(managerFor(new FilePath(files, "Music/Pop")) instanceof DirectoryContentView.Manager);
        // The QIS catalog is built with null as its second argument; its folders route the same
        // way as those of the file catalog.
        FilePath qis = new FilePath(new QISCatalog(app, null, volume));
        assertTrue(managerFor(new FilePath(qis, "Music")) instanceof DirectoryContentView.Manager);
    }

    @Test
    public void aPathThatEndsInAnotherCatalogGoesToThatCatalogsView() {
        // File root, then Music, then the search result catalog: the innermost catalog decides, so
        // the search view is chosen over the folder view.
        FilePath search = new FilePath(new FilePath(new FilePath(new FileCatalog(app, volume)), "Music"), CatalogIds.searchResultCatalog);
        assertTrue(managerFor(search) instanceof SearchResultContentView.Manager);
    }
}
