package jp.co.velralio.tamago.clicker.controller.tabs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class holds data for each Tab in the main screen 
 *
 */
public class MainTab implements Parcelable {
    
    String tag;
    
    String text;
    
    int drawableId;
    
    String activityCanonicalClassPath;
    
    String fragmentCanonicalClassPath;
    
    boolean hasBadge;

	/**
	 * Parcelable requires this static CREATOR to rebuild tabs passed between components.
	 */
	public static final Creator<MainTab> CREATOR = new Creator<MainTab>() {

        @Override
        public MainTab createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        public MainTab readFromParcel(Parcel in) {
        	
        	return new MainTab(in);
        	
        }

        @Override
        public MainTab[] newArray(int size) {
            return createTabArray(size);
        }

        public MainTab[] createTabArray(int size) {
   
        	return new MainTab[size];
        }
	
	};
    
	
    /**
     * Private constructor to restore the tab from a parcel
     * @param in The parcel containing the object state
     */
    private MainTab(Parcel in) {
        // Fields must be read in exactly the order writeToParcel writes them: tag, text,
        // drawableId, activity path, fragment path, badge. Any mismatch shifts every later field.
        this.tag = in.readString();
        this.text = in.readString();
        this.drawableId = in.readInt();
        this.activityCanonicalClassPath = in.readString(); 
        this.fragmentCanonicalClassPath = in.readString();
        // The badge travels as one byte; any nonzero value restores true.
        this.hasBadge = (in.readByte() != 0);
    }
	
	/**	
	 * Constructor with all the fields as arguments  
	 */
	public MainTab(String tag, String text, int drawableId, String activityCanonicalClassPath, String fragmentCanonicalClassPath, boolean hasBadge) {
        this.tag = tag;
        this.text = text;
        this.drawableId = drawableId;
        this.activityCanonicalClassPath = activityCanonicalClassPath;
        this.fragmentCanonicalClassPath = fragmentCanonicalClassPath;
        this.hasBadge = hasBadge;
    }
	
	@Override
	public int describeContents() {
		// No file descriptors are written, so no special content flags.
		return 0;
	}

	/**
	 * Returns the full canonical path name for the activity that the tab will be associated to
	 */
	public String getActivityCanonicalClassPath() {
		return activityCanonicalClassPath;
	}
	
	/**
	 * Return the id for the drawable resource that will be used as the tab image.
	 */
	public int getDrawableId() {
		return drawableId;
	}

	/**
	 * Returns the full canonical path name for the content fragment class of the tab
	 */
	public String getFragmentCanonicalClassPath() {
		return fragmentCanonicalClassPath;
	}

	/**
	 * Returns the tag identifying the tab   
	 */
	public String getTag() {
		return tag;
	}
	
	/**
	 * Returns the text of the tab
	 */
	public String getText() {
		return text;
	}

	/**
	 * Returns true if the tab displays a notification badge
	 */
	public boolean hasBadge() {
		return hasBadge;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
        // Keep this order in step with the parcel constructor. Null strings are written and read
        // back as null.
        out.writeString(tag);
        out.writeString(text);
        out.writeInt(drawableId);
        out.writeString(activityCanonicalClassPath);
        out.writeString(fragmentCanonicalClassPath);
        // Parcel writes the boolean as a byte, 1 for true and 0 for false.
        out.writeByte((byte) (hasBadge ? 1 : 0));
	}
}
