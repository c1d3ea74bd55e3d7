package map.place;

import org.zenvevex.neshan.map.tools.GeoType;

public class GeoLayerRequest {

    public final String name;
    public final GeoType type;
    public final String address;
    public int rank;

    public GeoLayerRequest(String name, GeoType type, String address, int rank, boolean isVisible) {
        this.name = name;
        this.type = type;
        this.address = address;
        setRank(rank);
    }

    /**
     * Final so the constructor's call cannot be redirected by a subclass override; the rank can
     * still change after construction.
     */
    public final void setRank(int rank) {
        this.rank = rank;
    }

    public int getRank() {
        return rank;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    /**
     * The title is the third constructor argument, kept as address.
     */
    public String getTitle() {
        return address;
    }

    /**
     * The layer id is the fourth constructor argument, kept as rank.
     */
    public int getId() {
        return rank;
    }

    public GeoType getType() {
        return type;
    }
}
