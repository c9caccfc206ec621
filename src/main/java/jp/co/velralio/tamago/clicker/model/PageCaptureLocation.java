/*
 * Holds a captured latitude, longitude and accuracy with an int id, and formats each value as a
 * string with a capped number of decimal places. toString joins the three formatted values with
 * commas. Android recreates it from a Parcel through CREATOR. The private Parcel constructor reads
 * the fields in the same order that writeToParcel writes them: id, latitude, longitude, accuracy.
 */
package jp.co.velralio.tamago.clicker.model;

import android.os.Parcel;
import android.os.Parcelable;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.controller.util.StringUtils;

/**GPS location of the captured page.
 * 
 *
 */
public final class PageCaptureLocation implements Parcelable
{
    private int id;
    private double latitude;
    private double longitude;
    private double accuracy;
    
    public PageCaptureLocation(double latitude, double longitude, double accuracy) {
    	// Without an id, the id is Integer.MIN_VALUE until setId is called.
    	this(Integer.MIN_VALUE, latitude, longitude, accuracy);
    }
    
    public PageCaptureLocation(int id, double latitude, double longitude, double accuracy) {
    	this.id = id;
    	this.latitude = latitude;
    	this.longitude = longitude;
    	this.accuracy = accuracy;
    }
    
    //-----------------GETTER --------------------------------

    public final double getAccuracy()
    {
        return this.accuracy;
    }
    
    public final String getAccuracyString()
    {
    	// Accuracy uses its own decimal-place limit, separate from the one shared by latitude and
    	// longitude.
    	return StringUtils.formatDouble(accuracy, AppConstants.PASS_INFO_ACCURACY_MAX_DECIMAL_PLACES);
    }
    
    public final int getId() {
    	return this.id;
    }
    
    public final double getLatitude()
    {
        return this.latitude;
    }
    
    public final String getLatitudeString()
    {
    	return StringUtils.formatDouble(latitude, AppConstants.PASS_INFO_LAT_LONG_MAX_DECIMAL_PLACES);
    }
    
    public final double getLongitude()
    {
        return this.longitude;
    }
    
    public final String getLongitudeString()
    {
    	return StringUtils.formatDouble(longitude, AppConstants.PASS_INFO_LAT_LONG_MAX_DECIMAL_PLACES);
    }

    //-------------SETTER -------------------------
    public final void setAccuracy(double acc)
    {
        this.accuracy = acc;
    }
    
    public final void setId(int id) {
    	this.id = id;
    }
    
    public final void setLatitude(double latitude)
    {
        this.latitude = latitude;
    }
    
    public final void setLongitude(double longitude)
    {
        this.longitude = longitude;
    }
    
    //-----------------OVERRIDE METHODS --------------
    @Override
    public final int describeContents()
    {
        return 0;
    }
	
    @Override
	public final String toString(){
		// Each part comes from its string getter, so the output looks like
		// latitude,longitude,accuracy, each with its own decimal cap.
		return String.format("%s,%s,%s", getLatitudeString(), getLongitudeString(), getAccuracyString());
	}
	
	//----------------- PARCELABLE METHODS -----------------------------
	private PageCaptureLocation(Parcel in) {
		// The read order must match writeToParcel exactly, or values land in the wrong fields.
		this.id = in.readInt();
		this.latitude = in.readDouble();
		this.longitude = in.readDouble();
		this.accuracy = in.readDouble();
	}
	
	@Override
	public final void writeToParcel(Parcel out, int flags) {
		// A null Parcel is skipped, and nothing is written.
		if (out == null) {
			return;
		}
		
		out.writeInt(this.id);
		out.writeDouble(this.latitude);
		out.writeDouble(this.longitude);
		out.writeDouble(this.accuracy);
	}
	
	/** Parcelable.Creator interface implementation. */
	public static final Parcelable.Creator<PageCaptureLocation> CREATOR = new Parcelable.Creator<PageCaptureLocation>() {
		public PageCaptureLocation createFromParcel(Parcel in) {
			return new PageCaptureLocation(in);
		}
		
		public PageCaptureLocation[] newArray(int size) {
			return new PageCaptureLocation[size];
		}
	};
}
