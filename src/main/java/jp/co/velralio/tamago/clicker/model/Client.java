/*
 * Parcelable record that pairs a numeric id with a string client id, written and read in the order
 * id, then clientId; Campaign nests it inside its own parcel.
 */
package jp.co.velralio.tamago.clicker.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Client implements Parcelable {

	private String clientId;

	private int id;

	/**
	 * The numeric id defaults to Integer.MIN_VALUE when only the client id is given.
	 */
	public Client(String clientId) {
		this(Integer.MIN_VALUE, clientId);
	}

	public Client(int id, String clientId) {
		this.id = id;
		this.clientId = clientId;
	}

	private Client(Parcel source) {
		this.id = source.readInt();
		this.clientId = source.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		if (dest == null) {
			return;
		}
		dest.writeInt(id);
		dest.writeString(clientId);
	}

	/** Factory class for creating the Client */
	public static final Parcelable.Creator<Client> CREATOR = new Parcelable.Creator<Client>() {
		public Client createFromParcel(Parcel source) {
			return new Client(source);
		}

		public Client[] newArray(int size) {
			return new Client[size];
		}
	};

	public String getClientId() {
		return clientId;
	}

	public int getId() {
		return id;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Returns the string client id, not the numeric id, so a Client built with a null clientId
	 * yields null here.
	 */
	@Override
	public String toString() {
		return clientId;
	}

}
