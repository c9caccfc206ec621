package jp.co.velralio.tamago.clicker.model;

import android.os.Parcel;
import android.os.Parcelable;

import jp.co.velralio.tamago.clicker.AppConstants;

/**
 * Area of a regional link: a circle given by its centre (latitude and longitude in degrees) and
 * its radius in meters. The link is shown only when the page was captured inside the circle.
 */
public final class NearInfo implements Parcelable {

    private final double latitude;

    private final double longitude;

    private final double radius;

    /**
     * A constructor.
     *
     * @param latitude  latitude of the centre, in degrees
     * @param longitude longitude of the centre, in degrees
     * @param radius    radius of the area, in meters
     */
    public NearInfo(double latitude, double longitude, double radius) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    /**
     * A constructor by Parcel for Parcelable. Reads the fields in the order writeToParcel
     * writes them: latitude, longitude, radius.
     *
     * @param in a parcel reader
     */
    private NearInfo(Parcel in) {
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.radius = in.readDouble();
    }

    /**
     * Getter of the latitude of the centre
     *
     * @return latitude in degrees
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * Getter of the longitude of the centre
     *
     * @return longitude in degrees
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * Getter of the radius
     *
     * @return radius in meters
     */
    public double getRadius() {
        return radius;
    }

    /**
     * Tells whether the area can be used. The RVS response parser stores -1000 for a value that
     * is missing or cannot be parsed, so any coordinate out of range or a negative radius makes
     * the area invalid.
     *
     * @return true if latitude, longitude and radius are all usable
     */
    public boolean isValid() {
        return (latitude >= AppConstants.NEARINFO_MIN_LAT) && (latitude <= AppConstants.NEARINFO_MAX_LAT)
                && (longitude >= AppConstants.NEARINFO_MIN_LONG) && (longitude <= AppConstants.NEARINFO_MAX_LONG)
                && (radius >= 0d);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // A null parcel writes nothing.
        if (out == null) {
            return;
        }
        out.writeDouble(latitude);
        out.writeDouble(longitude);
        out.writeDouble(radius);
    }

    /** Parcelable.Creator interface implementation. */
    public static final Parcelable.Creator<NearInfo> CREATOR = new Parcelable.Creator<NearInfo>() {
        public NearInfo createFromParcel(Parcel in) {
            return new NearInfo(in);
        }

        public NearInfo[] newArray(int size) {
            return new NearInfo[size];
        }
    };
}
