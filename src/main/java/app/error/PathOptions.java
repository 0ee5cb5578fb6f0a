/*
 * Describes an alias: a stored path plus a display name and two info strings, sent through a
 * Parcel in a fixed field order. resolve collapses the first occurrence of the stored path inside
 * a longer path into one AliasNode, and expandAliases reverses that by splicing each AliasNode's
 * path back in. AliasNode reads its info strings and name from the enclosing instance.
 */
package app.error;

import android.os.Parcel;
import android.os.Parcelable;

import app.core3.ObjectUtils;

import java.util.ArrayList;
import java.util.List;

public class PathOptions implements Parcelable {

    public static final Creator<PathOptions> CREATOR = new Creator<PathOptions>() {
        @Override
		public PathOptions createFromParcel(Parcel source) {
            return new PathOptions(source);
        }

        @Override
		public PathOptions[] newArray(int size) {
            return new PathOptions[size];
        }
    };

    /**
     * Returns the argument itself when no element is an AliasNode; otherwise builds a new path
     * with each alias replaced by its path's elements. Elements copied from an alias path are not
     * expanded again.
     */
    public static FilePath expandAliases(FilePath filePath) {
        List<Object> pb = new ArrayList<>(filePath.size() + filePath.size());
        boolean aliasFound = false;
        for(int i = 0; i < filePath.size(); i++) {
            Object element = filePath.getElement(i);
            if(element instanceof AliasNode) {
                aliasFound = true;
                AliasNode alias = (AliasNode)element;
                FilePath aliasPath = alias.path;
                for(int j = 0; j < aliasPath.size(); j++) {
                    pb.add(aliasPath.getElement(j));
                }
            } else {
                pb.add(element);
            }
        }

        if(!aliasFound) {
            return filePath;
        }

        return new FilePath(pb.toArray());
    }

    public final FilePath path;
    public final String name;
    public final String aliasInfo;
    public final String identityInfo;

    /**
     * Reads fields in the same order writeToParcel writes them.
     */
    private PathOptions(Parcel source) {
        this.path = ObjectUtils.requireNonNullValue((FilePath)source.readParcelable(FilePath.class.getClassLoader()));
        this.name = ObjectUtils.requireNonNullValue(source.readString());
        this.aliasInfo = source.readString();
        this.identityInfo = source.readString();
    }

    public PathOptions(FilePath path, String name, String aliasInfo, String identityInfo) {
        this.path = path;
        this.name = name;
        this.aliasInfo = aliasInfo;
        this.identityInfo = identityInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only the first occurrence is replaced. With path [a, b], the input [x, a, b, c] matches at 1
     * and becomes [x, alias, c]; a match at 0 gives [alias, c]; no match returns the input itself.
     */
    public FilePath resolve(FilePath filePath) {
        int index = filePath.indexOfPath(path);
        if(index == -1) {
            return filePath; // Alias does not apply.
        }

        // A new node per call; AliasNode does not override equals, so nodes from separate calls
        // are never equal, and neither are paths that hold them.
        AliasNode alias = new AliasNode();
        if(index == 0) {
            return new FilePath(new FilePath(new Object[] { alias }), filePath.subpath(index + path.size()));
        }
        return new FilePath(new FilePath(filePath.range(0, index), new Object[] { alias }), filePath.subpath(index + path.size()));
    }

    @Override
    public String toString() {
        return "PathAlias: name=" + name + ",path=[" + path + "] ai=" + aliasInfo + " ii=" + identityInfo;
    }

    @Override
	public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(path, flags);
        dest.writeString(name);
        dest.writeString(aliasInfo);
        dest.writeString(identityInfo);
    }

    public class AliasNode implements AliasInfo {
        private final FilePath path;

        public AliasNode() {
            this.path = PathOptions.this.path;
        }

        @Override
		public String getFirstInfo() {
            return aliasInfo;
        }

        @Override
		public String getSecondInfo() {
            return identityInfo;
        }

        @Override
		public boolean isVirtual() {
            return false;
        }

        @Override
		public String toString() {
            return name;
        }
    }
}
