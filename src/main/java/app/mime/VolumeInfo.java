/*
 * Holds a storage volume's path, type, label, primary flag and optional UUID, and moves it between
 * processes as a Parcelable. Equality and hashing use only type and path, while ordering also
 * looks at the label.
 */
package app.mime;

import android.os.Parcel;
import android.os.Parcelable;

import app.core3.ObjectUtils;

/**
 * Describes a storage volume.
 * */
public class VolumeInfo implements Parcelable, Comparable<VolumeInfo> {

    /**
     * The type of volume.
     * */
    public enum VolumeType{

        /**
         * Each mask sets bit 0 for user, bit 1 for external and bit 3 for USB. For example, 8|2|1
         * = 11 sets all three flags, and 0 sets none.
         */
        SYSTEM_ROOT ( 0 ),
        USER_INTERNAL ( 1 ),
        USER_EXTERNAL ( 2 | 1 ),
        USER_EXTERNAL_USB  ( 8 | 2 | 1 );

        public final boolean isUser;
        public final boolean isUsb;
        public final boolean isExternal;

        VolumeType( final int nameMask ) {
            isUser = (nameMask & 1) != 0;
            isUsb = (nameMask & (1 << 3)) != 0;
            isExternal = (nameMask & (1 << 1)) != 0;
        }
    }


    /**
     * Rebuilds instances through the private Parcel constructor, which must read fields in
     * writeToParcel's order.
     */
    public static final Parcelable.Creator<VolumeInfo> CREATOR =
        new Parcelable.Creator<VolumeInfo>() {

        @Override
        public VolumeInfo createFromParcel( Parcel source ) {
            return new VolumeInfo( source );
        }

        @Override
        public VolumeInfo[] newArray( int size ) {
            return new VolumeInfo[ size ];
        }
    };


    /**
     * Immutable type field.
     * */
    public final VolumeType type;
    /**
     * Immutable path field.
     * */
    public final String path;
    /**
     * Immutable optional label field.
     * */
    public final String label;
    /**
     * Indicates if this path is the primary storage.
     * */
    public final boolean primary;

    /**
     * Optional volume identifier.
     * */
    public final String uuid;

    /**
     * Reads label, type ordinal, path, primary flag and UUID, in the same order writeToParcel
     * writes them.
     */
    private VolumeInfo( final Parcel source ) {
        label = source.readString();
        
        // An ordinal that matches no constant falls back to USER_EXTERNAL instead of failing.
        VolumeType type = VolumeType.USER_EXTERNAL;
        {
            final int ord = source.readInt();
            for( VolumeType curType : VolumeType.values() ) {
                if( curType.ordinal() == ord ) {
                    type = curType;
                    
                    break;
                }

            }
        }

        this.type = type;
        
        path = ObjectUtils.requireNonNullValue( source.readString());

        primary = source.readInt() != 0;

        uuid = source.readString();
    }

    VolumeInfo( String label, VolumeType type, String path, boolean primary, String uuid ) {
        super();

        // Only the type is checked here; label and uuid may be null.
        if( type == null )
            throw new IllegalArgumentException( "Type cannot be null." );

        this.type = type;
        this.path = path;
        this.label = label;
        this.primary = primary;
        this.uuid = uuid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals( Object o ) {
        if( this == o )
            return true;
        else if( !( o instanceof VolumeInfo ) )
            return false;
        else {

            final VolumeInfo other = (VolumeInfo)o;

            // Label, primary flag and UUID are ignored, so two volumes with the same type and path
            // are equal and share a hash.
            if( !type.equals( other.type ) || !path.equals( other.path ) )
                return false;
            else
                return true;
        }
    }

    @Override
    public int hashCode() {
        return type.hashCode() ^ path.hashCode();
    }

    @Override
    public int compareTo( final VolumeInfo another ) {

        if( this == another || this.equals( another ) )
            return 0;

        // Ordinals sort SYSTEM_ROOT, USER_INTERNAL, USER_EXTERNAL, USER_EXTERNAL_USB, so internal
        // volumes come before any external ones.
        if( type != another.type )
            return type.ordinal() - another.type.ordinal();

        // Volumes without a label sort before labelled ones; equal labels fall through to path.
        if( !ObjectUtils.objectsEqual( label, another.label ) ) {
            if( label == null )
                return -1;
            if( another.label == null )
                return 1;
            return label.compareTo( another.label );
        }

        if( !ObjectUtils.objectsEqual( path, another.path ) )
            return path.compareTo( another.path );


        // Last tie-break on identity hash codes so that distinct, non-equal objects do not compare
        // as 0.
        final int thisHash = System.identityHashCode( this );
        final int otherHash = System.identityHashCode( another );

        return thisHash - otherHash;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();

        builder.append( type ).append( ':' ).append( path );

        if( label != null )
            builder.append( " (" ).append( label ).append( ')' );

        return builder.toString();
    }

    @Override
    public void writeToParcel( Parcel dest, int flags ) {
        dest.writeString( label );
        // The type is stored by ordinal, so reordering the VolumeType constants changes how
        // existing parcels are read.
        dest.writeInt( type.ordinal() );
        dest.writeString( path );
        
        dest.writeInt( primary ? 1 : 0 );
        dest.writeString( uuid );
    }

}
