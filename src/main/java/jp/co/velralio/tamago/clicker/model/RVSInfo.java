/*
 * Holds an integer id and a database-type string and carries them through an Android Parcel.
 * writeToParcel writes the id, then dbType, and the private Parcel constructor, reached through
 * CREATOR, reads them back in that same order.
 */
package jp.co.velralio.tamago.clicker.model;

import android.os.Parcel;
import android.os.Parcelable;

public class RVSInfo implements Parcelable{
	private int id;
	private String dbType;
	
	public RVSInfo(int id, String dbType) {
		super();
		this.id = id;
		this.dbType = dbType;
	}
	
	public RVSInfo(String dbType) {
		// When only the type is given, the id becomes Integer.MIN_VALUE, which toString then
		// renders as "-2147483648".
		this(Integer.MIN_VALUE, dbType);
	}
	
	public String getDbType() {
		return dbType;
	}
	
	public int getId() {
		return id;
	}
	public void setDbType(String dbType) {
		this.dbType = dbType;
	}
	public void setId(int id) {
		this.id = id;
	}
	
	@Override
	public String toString() {
		// Only the id is printed, so two objects with equal ids but different dbType values print
		// the same.
		return String.valueOf(id);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		if(dest == null) {
			return;
		}else{
			dest.writeInt(id);
            dest.writeString(dbType);
        }
	}
	
	public static final Creator<RVSInfo> CREATOR = new Creator<RVSInfo>() {

		@Override
		public RVSInfo createFromParcel(Parcel source) {
			return new RVSInfo(source);
		}

		@Override
		public RVSInfo[] newArray(int size) {
			return new RVSInfo[size];
		}
	};
	
	/**
	 * The reads must mirror writeToParcel, int first and then string, or every later field is
	 * misread.
	 */
	private RVSInfo(Parcel src) {
		this.id = src.readInt();
		this.dbType = src.readString();
    } 
}
