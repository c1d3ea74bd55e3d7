package app.map2;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A player in the where-is lists: someone the user follows or someone the user shares with;
 * always is set when the location is shared without asking each time.
 */
public class Player implements Parcelable {
    public int player_id;
    public String name;
    public boolean always;

    /**
     * Reads in the exact order writeToParcel writes: id, name, then always as a byte.
     */
    public Player(Parcel in) {
        player_id = in.readInt();
        name = in.readString();
        always = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(player_id);
        out.writeString(name);
        // The boolean goes as one byte, 1 or 0, and is read back as "non-zero means true".
        out.writeByte((byte) (always ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Player> CREATOR = new Creator<Player>() {
        public Player createFromParcel(Parcel in) {
            return new Player(in);
        }

        public Player[] newArray(int size) {
            return new Player[size];
        }
    };
}
