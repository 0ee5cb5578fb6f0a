/*
 * Holds a shell command string and a flag for running it in the background, and can be passed
 * through an Android Parcel. The Parcel constructor reads the two fields in the order
 * writeToParcel writes them.
 */
package app.device;

import android.os.Parcel;
import android.os.Parcelable;

import app.core3.ObjectUtils;

public class ShellCommand implements Parcelable {

    public final String command;
    public final boolean background;

    public ShellCommand(String command, boolean background) {
        this.command = command;
        this.background = background;
    }

    private ShellCommand(Parcel in) {
        command = ObjectUtils.requireNonNullValue(in.readString());
        // The boolean travels as an int: true is written as 1 and false as 0, and any nonzero
        // value reads back as true.
        background = in.readInt() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(command);
        dest.writeInt(background ? 1 : 0);
    }

    public static final Creator<ShellCommand> CREATOR = new Creator<ShellCommand>() {
        @Override
        public ShellCommand createFromParcel(Parcel source) {
            return new ShellCommand(source);
        }

        @Override
        public ShellCommand[] newArray(int size) {
            return new ShellCommand[size];
        }
    };
}
