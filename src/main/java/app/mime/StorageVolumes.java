/*
 * Builds a snapshot of the device's writable storage volumes and their storage groups, then
 * answers lookups against that snapshot. The private constructor reloads the mount table and
 * enrolls volumes in one of two ways: from the platform StorageVolume list on API 24 and later, or
 * from a chain of device-specific probes before that. It then enrolls remaining writable,
 * non-virtual mounts that are not yet known, links nested volumes to parents and appends the root
 * volume. getInstance, getInstanceWithin and initialize share the static instance and its refresh
 * time under the class lock. The lookup methods only read the final fields of one snapshot.
 */
package app.mime;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import android.util.Log;

import app.core3.StorageCompat;
import app.mime.VolumeInfo.VolumeType;

import static app.core3.AppConstants.logTag;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Discovers the device's storage volumes from the mount table and platform storage APIs and
 * groups them into storage groups.
 * */
public class StorageVolumes {

    /**
     * Lower-cased folder names of mount points that are enrolled with a null label instead of
     * their folder name during the mount scan.
     */
    private static final Collection<String> excludedNames;

    static {
        final Set<String> names = new HashSet<String>();
        names.add( "extsdcard" );
        names.add( "sdcard1" );

        excludedNames = Collections.unmodifiableCollection( names );
    }

    /**
     * File system types, compared in lower case, whose mounts are never enrolled by the mount
     * scan.
     */
    private static final Collection<String> virtualFsTypes;

    static {
        final Set<String> fsTypes = new HashSet<String>();
        fsTypes.add( "tmpfs" );
        fsTypes.add( "j4fs" );

        virtualFsTypes = Collections.unmodifiableCollection( fsTypes );
    }

    /**
     * Built by getSandboxVolume on its first successful call and then returned as is.
     */
    private static VolumeInfo sandboxVolume;

    private static StorageVolumes instance;
    /**
     * SystemClock.elapsedRealtime() value taken when initialize built the current instance;
     * getInstanceWithin compares it with the allowed age.
     */
    private static long lastRefreshTime;

    private static String externalStoragePath;

    static {
        // Resolved once when the class loads and reused by every snapshot; each probe and the
        // primary volume compare paths against this string.
        final File externalStorageLocation = Environment.getExternalStorageDirectory();

        if( externalStorageLocation == null ) {
            externalStoragePath = "/storage/emulated/0";
            Log.e( logTag, "EXTERNAL STORAGE PATH NOT PROVIDED." + "  Using " + externalStoragePath
                + "." );
        }
        else
            externalStoragePath = externalStorageLocation.getAbsolutePath();

    }


    private final VolumeInfo rootVolume;
    private final VolumeInfo[] volumes;
    /**
     * Maps a volume to the volume whose path encloses it; volumes without an enclosing one are
     * absent, so the lookup returns null for them.
     */
    private final Map<VolumeInfo,VolumeInfo> parentVolumes;
    /**
     * Same volumes as the volumes field, in the same order, with rootVolume added as the last
     * element.
     */
    private final VolumeInfo[] allVolumes;
    /**
     * A single GLOBAL group unless the pre-N phoneStorage probe succeeded, in which case there are
     * two groups.
     */
    private final MediaSelection[] storageGroups;
    private final VolumeInfo primaryVolume;

    /**
     * Performs mount table processing and evaluates storage locations.
     * */
    @SuppressLint( "SdCardPath" )
    private StorageVolumes( final Context context ) {
        // The root volume is kept out of volumes, so path lookups and the parent pass never match
        // "/"; it only appears at the end of allVolumes.
        rootVolume = new VolumeInfo( null, VolumeType.SYSTEM_ROOT, "/", false, null );

        // The table is reloaded before the instance is fetched, so the entries and getMountByPoint
        // lookups below come from the table read for this snapshot.
        MountTable.reload();

        final MountTable mountTable = MountTable.getInstance();

        List<VolumeInfo> enrolledTmpVolumes = new ArrayList<VolumeInfo>();
        MediaSelection[] mediaSelections = null;

        final Collection<MountTable.MountEntry> oldMounts = mountTable.getMounts();
        // Copying into a TreeSet makes both mount scans iterate in MountEntry's natural order, and
        // entries that compare equal collapse to one.
        final Set<MountTable.MountEntry> mounts = new TreeSet<MountTable.MountEntry>( oldMounts );

        boolean hasExternalSd = false;
        // Mount points that the general mount scan must skip; only the extSdCard probe adds to it.
        final Set<String> disabledMounts = new HashSet<String>();

        // Either branch only fills enrolledTmpVolumes; the USB and general mount scans below run
        // in both cases.
        if( StorageCompat.sdkInt >= 24 ) {
            enrolledTmpVolumes.addAll( collectVolumesApi24( context, mountTable ));
        }
        else {

            // older, pre-N storage discovery
            final File[] externalDirs = getExternalFilesDirsSafe( context );

            // Null when getExternalFilesDirs threw, which leaves hasExternalSd false so the probes
            // below run.
            if( externalDirs != null ) {

                final Set<String> directories = new LinkedHashSet<String>();
                final String suffix = "/android/data/" + context.getPackageName();

                // gather list of all of the implementation's external directories
                for( File dir : externalDirs ) {
                    if( dir == null )
                        continue;

                    String path = dir.getAbsolutePath();
                    // The match is on the lower-cased path, but the cut is on the original. For
                    // example, "/storage/emulated/0/Android/data/<package>/files" yields
                    // "/storage/emulated/0" if the lowered package name still matches.
                    final String checked = path.toLowerCase();

                    final int position = checked.indexOf( suffix );
                    if( position == -1 )
                        continue;

                    path = path.substring( 0, position );

                    directories.add( path );
                }

                // if we gather more than 1 external directory, take those alone as our collection
                if( directories.size() > 1 ) {
                    // A single directory is only the primary storage and proves nothing, so the
                    // later probes still run in that case.
                    hasExternalSd = true;

                    for( String path : directories ) {
                        // The directory equal to the primary external storage path becomes the
                        // primary internal volume; every other directory becomes a non-primary
                        // external volume.
                        final VolumeType volumeType = externalStoragePath.equals( path ) ?
                            VolumeType.USER_INTERNAL : VolumeType.USER_EXTERNAL;

                        enrolledTmpVolumes.add(
                            new VolumeInfo( null, volumeType, path,
                            externalStoragePath.equals( path ), null ) );
                    }
                }
            }

            // if we haven't found an external storage directory location from the context, try
            // the emmc storage mount
            if( !hasExternalSd ) {
                final File storageMount = new File( "/mnt/emmc" );
                // The emmc mount only counts when it is readable and writable; it needs no mount
                // table entry, unlike the probes further down.
                if( storageMount.exists() && storageMount.canRead() && storageMount.canWrite() ) {

                    VolumeInfo firstVolume;
                    VolumeInfo secondVolume;

                    // if external storage is removable, treat the emmc mount as internal storage
                    if( Environment.isExternalStorageRemovable() ) {
                        firstVolume = new VolumeInfo( null, VolumeType.USER_INTERNAL,
                            storageMount.getAbsolutePath(), false, null );

                        secondVolume = new VolumeInfo( null, VolumeType.USER_EXTERNAL,
                            externalStoragePath, true, null );
                    }
                    else {
                        firstVolume = new VolumeInfo( null, VolumeType.USER_INTERNAL, externalStoragePath,
                            true, null );

                        secondVolume = new VolumeInfo( null, VolumeType.USER_EXTERNAL,
                            storageMount.getAbsolutePath(), false, null );
                    }

                    enrolledTmpVolumes.add( firstVolume );
                    enrolledTmpVolumes.add( secondVolume );

                    // check if a phoneStorage media store exists by querying it
                    boolean hasPhoneStorage = false;
                    // Any non-null cursor counts as proof that the phoneStorage store exists; a
                    // RuntimeException is only logged and leaves the flag false.
                    try {
                        final Uri uri = MediaStore.Images.Media.getContentUri( "phoneStorage" );

                        final Cursor cursor = context.getContentResolver()
                            .query( uri, new String[] { "_id" }, null, null, null );

                        if( cursor != null ) {
                            cursor.close();
                            hasPhoneStorage = true;
                        }
                    }
                    catch( RuntimeException e ) {
                        Log.d( logTag, "Failed to detect storage.", e );
                    }

                    if( hasPhoneStorage ) {
                        // This is the only place that creates separate groups: an INTERNAL group
                        // with the emmc-probe first volume and an EXTERNAL group with the second.
                        mediaSelections = new MediaSelection[] {
                            new MediaSelection( MediaSelection.StorageType.INTERNAL, "phoneStorage",
                                firstVolume ),
                            new MediaSelection( MediaSelection.StorageType.EXTERNAL, null,
                                secondVolume )
                        };
                    }

                    // Set even when phoneStorage is absent, so the remaining probes are skipped
                    // once the emmc mount was usable.
                    hasExternalSd = true;
                }
            }

            if( !hasExternalSd ) {
                final File nsStorageFile = new File( "/mnt/sdcard/ext_sd" );

                if( nsStorageFile.exists() && nsStorageFile.canRead() &&
                    nsStorageFile.canWrite() ) {

                    // make sure its mounted
                    final MountTable.MountEntry entry =
                        MountTable.getInstance().getMountByPoint( nsStorageFile.getAbsolutePath() );

                    // Each remaining probe needs a mount table entry at exactly this path; an
                    // existing but unmounted folder is ignored.
                    if( entry != null ) {

                        final VolumeInfo firstVolume = new VolumeInfo( null, VolumeType.USER_INTERNAL,
                            externalStoragePath, true, null );

                        final VolumeInfo secondVolume = new VolumeInfo( null, VolumeType.USER_EXTERNAL,
                            nsStorageFile.getAbsolutePath(), false, null );

                        enrolledTmpVolumes.add( firstVolume );
                        enrolledTmpVolumes.add( secondVolume );

                        hasExternalSd = true;
                    }
                }
            }

            if( !hasExternalSd ) {
                // check for an external_sd directory inside the primary storage
                final File parentDir = new File( externalStoragePath );
                final File externalSdDir = new File( parentDir, "external_sd" );

                if( externalSdDir.exists() ) {
                    // make sure its mounted
                    final MountTable.MountEntry entry = MountTable.getInstance().getMountByPoint(
                        externalSdDir.getAbsolutePath() );

                    // The folder is looked for inside the primary storage path, and its mount
                    // entry must match the absolute path exactly.
                    if( entry != null ) {

                        final VolumeInfo firstVolume = new VolumeInfo( null, VolumeType.USER_INTERNAL,
                            externalStoragePath, true, null );

                        final VolumeInfo secondVolume = new VolumeInfo( null, VolumeType.USER_EXTERNAL,
                            externalSdDir.getAbsolutePath(), false, null );

                        enrolledTmpVolumes.add( firstVolume );
                        enrolledTmpVolumes.add( secondVolume );

                        hasExternalSd = true;
                    }
                }
            }

            if( !hasExternalSd ) {
                final File lowerExtSdcard = new File( "/storage/extSdCard" );

                if( lowerExtSdcard.exists() ) {
                    // make sure it's mounted
                    final MountTable.MountEntry entry = MountTable.getInstance().getMountByPoint(
                        lowerExtSdcard.getAbsolutePath() );

                    if( entry != null ) {

                        // skip the media_rw mount of the same card when scanning mounts below
                        disabledMounts.add( "/mnt/media_rw/extSdCard" );


                        final VolumeInfo firstVolume = new VolumeInfo( null, VolumeType.USER_INTERNAL,
                            externalStoragePath, true, null );

                        final VolumeInfo secondVolume = new VolumeInfo( null, VolumeType.USER_EXTERNAL,
                            lowerExtSdcard.getAbsolutePath(), false, null );

                        enrolledTmpVolumes.add( firstVolume );
                        enrolledTmpVolumes.add( secondVolume );

                        hasExternalSd = true;
                    }
                }
            }

            // Reached only when every probe failed, so there is exactly one pre-N volume, typed by
            // whether the primary storage is removable.
            if( !hasExternalSd ) {
                // if none of the above work, fall back to the primary external storage path alone
                final VolumeType volType = (Environment.isExternalStorageRemovable() ?
                        VolumeType.USER_EXTERNAL : VolumeType.USER_INTERNAL);

                enrolledTmpVolumes.add( new VolumeInfo( null, volType, externalStoragePath,
                    true, null ) );
            }
        }


        // USB disks mounted below /data/media/0/usbStorage are reachable through the
        // external storage path
        for( final MountTable.MountEntry entry : mounts ) {

            if( !entry.mountPoint.startsWith( "/data/media/0/usbStorage/sda" ) )
                continue;

            // Both offsets skip fixed prefixes of the matched path. For example,
            // "/data/media/0/usbStorage/sda1" gives usbDiskNum "usbStorage/sda1" and usbDiskName
            // "1", and so the label "USB-1".
            final String usbDiskNum = entry.mountPoint.substring( 14 );
            final String usbDiskName = entry.mountPoint.substring( 14 + 14 );

            final File usbDir =
                new File( new File( externalStoragePath ), usbDiskNum );

            // The volume path is the matching folder under the primary storage, not the mount
            // point, and it is only enrolled if that folder exists and is writable.
            if( usbDir.exists() && usbDir.canWrite() ) {
                String label = "USB-" + usbDiskName;

                enrolledTmpVolumes.add( new VolumeInfo( label, VolumeType.USER_EXTERNAL_USB,
                    usbDir.getAbsolutePath(), false, null ) );
            }
        }


        final String androidMediaPath = "/Android/media/" + context.getPackageName();

        // enroll the remaining writable mounts that aren't known yet
        for( final MountTable.MountEntry entry : mounts ) {

            // Lower-cased so it matches the lower-case entries of virtualFsTypes.
            final String fileSystem = entry.type.toLowerCase();

            if( disabledMounts.contains( entry.mountPoint ) )
                continue;

            if( !entry.isWritable() )
                continue;

            // filtering out data, temporary and Android app directories and virtual file systems
            if( entry.mountPoint.startsWith( "/data/" ) ||
                entry.mountPoint.equals( "/storage/emulated" ) ||
                entry.mountPoint.equals( "/tdata" ) ||
                entry.mountPoint.startsWith( "/tdata/" ) ||
                entry.mountPoint.startsWith( "/tmp/" ) ||
                entry.mountPoint.contains( "/Android/obb/" ) ||
                entry.mountPoint.contains( "/Android/data/" ) ||
                entry.mountPoint.contains( androidMediaPath ) ||
                entry.mountPoint.startsWith( "/storage/emulated/legacy" ) ||
                ( entry.mountPoint.startsWith( "/storage/emulated" ) &&
                    entry.mountPoint.contains( "/Android/obb" ) ) ||
                virtualFsTypes.contains( fileSystem ) )
            {

                continue;
            }

            // perform a basic filter to weed out unwanted partitions
            try {
                // A mount whose size cannot be read, or which reports zero total bytes, is
                // dropped.
                final StorageStats stats = new StorageStats( entry.mountPoint );

                if( stats.totalBytes == 0 )
                    continue;
            }
            catch( IOException e ) {
                continue;
            }


            boolean alreadyPresent = false;

            // Duplicate check by exact path string, so a path enrolled by a probe or by the USB
            // scan is not added twice.
            for( VolumeInfo info : enrolledTmpVolumes ) {
                if( info.path.equals( entry.mountPoint ) ) {
                    alreadyPresent = true;
                    break;
                }
            }

            if( alreadyPresent )
                continue;

            // The media_rw view of extSdCard is dropped when /storage/extSdCard is already
            // enrolled, even if the extSdCard probe did not disable it.
            if( "/mnt/media_rw/extSdCard".equals( entry.mountPoint ) ) {

                // skip this mount if /storage/extSdCard is already enrolled
                for( VolumeInfo info : enrolledTmpVolumes ) {
                    if( info.path.equals( "/storage/extSdCard" ) ) {
                        alreadyPresent = true;

                        if( true ) break;
                    }
                }
            }

            if( alreadyPresent )
                continue;


            final String name = new File( entry.mountPoint ).getName().toLowerCase();
            final boolean calledUsb = name.contains( "usb" );

            String label;
            // Names in excludedNames get a null label; every other mount keeps its folder name
            // with its original case.
            if( excludedNames.contains( name ) )
                label = null;
            else
                label = new File( entry.mountPoint ).getName();

            // Any folder name containing "usb", in any case, makes the volume a USB volume;
            // everything else from this scan is external.
            VolumeType type = calledUsb ? VolumeType.USER_EXTERNAL_USB :
                VolumeType.USER_EXTERNAL;

            enrolledTmpVolumes.add( new VolumeInfo( label, type, entry.mountPoint, false, null ) );
        }

        // Order is enrollment order: the API 24 list (already sorted) or the probe results, then
        // the USB and general mount scans in TreeSet order.
        volumes = new VolumeInfo[ enrolledTmpVolumes.size() ];
        enrolledTmpVolumes.toArray( volumes );

        // without specific storage groups, use a single global group holding all volumes
        if( mediaSelections == null )
            mediaSelections =
                new MediaSelection[] { new MediaSelection( MediaSelection.StorageType.GLOBAL,
                    null, volumes ) };

        // computing parents
        final Map<VolumeInfo, VolumeInfo> tmpParents = new HashMap<VolumeInfo, VolumeInfo>();

        // For each volume, the path with a trailing slash is compared as a prefix of every other
        // volume. For example, "/storage/emulated/0/" makes "/storage/emulated/0/usbStorage/sda1"
        // a child. When several volumes enclose one path, the last of them in array order wins,
        // because put overwrites.
        for( int i = 0, count = volumes.length; i < count; i++ ) {
            final VolumeInfo cur = volumes[i];
            final String path = PathUtils.normalizeTrailingSlash( cur.path, true );

            for( VolumeInfo parVol : volumes ) {
                if( cur != parVol && parVol.path.startsWith( path ) )
                    tmpParents.put( parVol, cur );
            }
        }

        parentVolumes = Collections.unmodifiableMap( tmpParents );

        allVolumes = new VolumeInfo[ enrolledTmpVolumes.size() + 1 ];
        enrolledTmpVolumes.toArray( allVolumes );
        // The root volume goes last so that allVolumes keeps the index order of volumes.
        allVolumes[ allVolumes.length - 1 ] = rootVolume;

        storageGroups = mediaSelections;
        
        // The first element of volumes, not necessarily the volume flagged primary: on API 24 it
        // is the first entry after sorting by type, label and path.
        primaryVolume = allVolumes[0];
    }

    /**
     * Builds lazily on the first call and never refreshes; use getInstanceWithin or initialize for
     * a newer snapshot.
     */
    public static synchronized StorageVolumes getInstance( final Context context ) {
        if( instance == null )
            initialize( context );

        return instance;
    }

    public static synchronized StorageVolumes getInstanceWithin( final Context context,
        final long maxAge )
    {
        // maxAge is in milliseconds of elapsedRealtime. For example, a refresh at 10000 checked at
        // 70000 with maxAge 30000 gives 10000 < 40000, so a new snapshot is built.
        if( instance == null || lastRefreshTime < SystemClock.elapsedRealtime() - maxAge )
            initialize( context );

        return instance;
    }

    @TargetApi( Build.VERSION_CODES.KITKAT )
    private File[] getExternalFilesDirsSafe( final Context context ) {
        try {
            // Any RuntimeException from this platform call becomes null, which callers must check.
            return context.getExternalFilesDirs( null );
        }
        catch( RuntimeException e ) {
            Log.w( logTag, "Device Android API implementation failure.", e );
            return null;
        }
    }

    /**
     * Retrieves a generic volume info used for working files / scratch content.
     * */
    public static synchronized VolumeInfo getSandboxVolume( final Context context,
        final String purposeName )
    {
        // Only the first successful call decides the directory; later calls get the cached volume,
        // whatever purposeName they pass.
        if( sandboxVolume == null ) {
            File dir = context.getExternalFilesDir( null );
            // Returns null without caching when there is no external files directory, so a later
            // call tries again.
            if( dir == null )
                return null;

            if( purposeName != null ) {
                dir = new File( dir, purposeName );
                dir.mkdirs();
            }


            sandboxVolume = new VolumeInfo( "Sandbox", VolumeType.USER_INTERNAL,
                dir.getAbsolutePath(), false, null );
        }

        return sandboxVolume;
    }

    @TargetApi( Build.VERSION_CODES.N )
    private static List<StorageVolume> getStorageVolumes( final Context context ) {

        final StorageManager manager = (StorageManager)
            context.getSystemService( Context.STORAGE_SERVICE );

        // A missing manager or a failing call gives an empty list, which leaves only the primary
        // volume for API 24 discovery.
        if( manager == null )
            return Collections.emptyList();

        try {
            return manager.getStorageVolumes();
        }
        catch( RuntimeException re ) {
            Log.w( logTag, "Errors retrieving storage volumes.", re );
            return Collections.emptyList();
        }
    }

    @TargetApi( Build.VERSION_CODES.N )
    private static List<VolumeInfo> collectVolumesApi24(
        final Context context,
        final MountTable table )
    {

        final List<StorageVolume> storageVolumes = getStorageVolumes( context );

        final List<VolumeInfo> tempVolumes = new ArrayList<VolumeInfo>();

        // the reported primary volume may be replaced below if its location is non-standard
        boolean hasStandardPrimaryMount = false;

        // The primary volume is always added first, from the path resolved at class load.
        final VolumeInfo primaryVolume = new VolumeInfo( null, VolumeType.USER_INTERNAL,
            externalStoragePath, true, null );

        tempVolumes.add( primaryVolume );

        for( StorageVolume vol : storageVolumes ) {

            // Skips the primary volume, which is already represented, any volume without a UUID,
            // and any volume with no mount at "/storage/" plus its UUID.
            if( vol.isPrimary() )
                continue;

            final String uuid = vol.getUuid();
            if( uuid == null )
                continue;

            final MountTable.MountEntry mount = table.getMountByPoint( "/storage/" + uuid );
            if( mount == null )
                continue;

            final VolumeType type;

            // Non-removable volumes are internal; removable ones are USB only when their
            // description contains "usb" in any case.
            if( !vol.isRemovable() )
                type = VolumeType.USER_INTERNAL;
            else {
                final String descr = vol.getDescription( context );

                if( descr != null && descr.toLowerCase().contains( "usb" ))
                    type = VolumeType.USER_EXTERNAL_USB;
                else
                    type = VolumeType.USER_EXTERNAL;
            }

            // A secondary volume mounted exactly at the reported primary path means that path does
            // not belong to the primary storage.
            if( externalStoragePath.equals( mount.mountPoint ))
                hasStandardPrimaryMount = true;

            tempVolumes.add( new VolumeInfo( null, type, mount.mountPoint, false, uuid ) );
        }

        // The primary is replaced only if the reported path lies outside /storage/emulated/ and a
        // path under it can be found.
        if( hasStandardPrimaryMount &&
            !externalStoragePath.toLowerCase().startsWith( "/storage/emulated/" ) )
        {
            final String realPrimaryPath = findPrimaryStoragePath( context );

            if( realPrimaryPath != null ) {

                // remove matches by type and path, so it takes out the first volume equal to the
                // primary, which is the one at index 0.
                tempVolumes.remove( primaryVolume );
                tempVolumes.add( 0, new VolumeInfo( null, VolumeType.USER_INTERNAL, realPrimaryPath,
                    true, null ) );

                Log.d( logTag, "Device has non-standard storage implementation." +
                    "\n * Primary storage incorrectly reported: " + externalStoragePath +
                    "\n * Discovered correct storage location:  " + realPrimaryPath );
            }
        }

        // Sorting uses VolumeInfo.compareTo: type ordinal first, then unlabelled before labelled,
        // then path; this also moves the inserted primary to its sorted place.
        Collections.sort(tempVolumes);

        return tempVolumes;
    }

    @TargetApi( Build.VERSION_CODES.N )
    private static String findPrimaryStoragePath( final Context context ) {
        // For example, "/storage/emulated/0/Android/data/<package>/files" gives
        // "/storage/emulated/0". The first candidate under /storage/emulated/ wins, and the result
        // is null if none qualifies.
        final String dirSuffix = "/Android/data/" + context.getPackageName() + "/files";

        final File[] childDirs = context.getExternalFilesDirs( null );

        if( childDirs != null ) {
            for( File cur : childDirs ) {
                if( cur == null )
                    continue;

                String path = cur.getAbsolutePath();

                if( path.endsWith( "/" ) )
                    path = path.substring( 0, path.length() - 1 );

                if( !path.endsWith( dirSuffix ) )
                    continue;

                final String basePath = path.substring( 0, path.length() - dirSuffix.length() );

                if( basePath.toLowerCase().startsWith( "/storage/emulated/" ) )
                    return basePath;
            }
        }

        return null;
    }

    public static synchronized void initialize( final Context context ) {
        // Replaces the shared instance; callers that hold the old snapshot keep seeing its data.
        instance = new StorageVolumes( context );
        lastRefreshTime = SystemClock.elapsedRealtime();
    }

    public MediaSelection findGroupForVolume( final VolumeInfo volume ) {
        // With one group it is returned without checking membership; otherwise the volume is
        // matched by equals, that is by type and path, and null means it is in no group.
        if( storageGroups.length == 1 )
            return storageGroups[ 0 ];

        for( MediaSelection group : storageGroups ) {
            for( VolumeInfo groupVolume : group.items ) {
                if( volume.equals( groupVolume ) )
                    return group;
            }
        }

        return null;
    }

    /**
     * Given an absolute path, this will identify the storage group being used associated with that
     * location.
     */
    public MediaSelection findStorageGroupForPath( final String rawPath ) {
        // With a single group that group is returned even for a null path; otherwise a null path
        // or an unmatched path gives null.
        if( storageGroups.length == 1 )
            return storageGroups[ 0 ];

        final String path = rawPath;

        if( path == null )
            return null;

        final VolumeInfo volume = findVolumeForPath( path );
        if( volume == null )
            return null;

        return findGroupForVolume( volume );
    }

    public VolumeInfo findVolumeForPath( final String path ) {
        // Scans from the end, so the last volume in enrollment order whose path is a string prefix
        // of the given path wins. The root volume is not in this array, so a path outside every
        // volume gives null.
        for( int i = volumes.length - 1; i >= 0; i-- ) {
            if( path.startsWith( volumes[ i ].path ) )
                return volumes[ i ];
        }

        return null;
    }

    public VolumeInfo getPrimaryVolume() {
        return primaryVolume;
    }

    /**
     * Returns a set of all volumes, with the root directory volume at the end.
     * */
    public VolumeInfo[] getAllVolumes() {
        // Returns the snapshot's own array, so changing its elements affects every caller of this
        // snapshot.
        return allVolumes;
    }

    public MediaSelection[] getStorageGroups() {
        return storageGroups;
    }

    public VolumeInfo getRootVolume() {
        return rootVolume;
    }

    public VolumeInfo[] getVolumes() {
        return volumes;
    }

    /**
     * Returns the parent volume, or null if the volume has none.
     * */
    public VolumeInfo getParentVolume( final VolumeInfo volume ) {
        // Null for a volume that no other volume encloses, and for any volume not in this
        // snapshot.
        return parentVolumes.get( volume );
    }
}
