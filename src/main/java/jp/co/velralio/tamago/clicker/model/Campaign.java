/*
 * Parcelable record of a campaign: a string campaign id, a name, the owning Client and a numeric
 * id. writeToParcel and the private Parcel constructor must keep the same field order (id,
 * campaignId, campaignName, client), and the Client is nested through its own Parcelable support.
 */
package jp.co.velralio.tamago.clicker.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Campaign implements Parcelable {

	private String campaignId;

	private String campaignName;

	private Client client;

	private int id;

	/**
	 * Without an explicit id the numeric id is Integer.MIN_VALUE, which toString then prints as
	 * "-2147483648".
	 */
	public Campaign(String campaignId, String campaignName, Client client) {
		this(Integer.MIN_VALUE, campaignId, campaignName, client);
	}

	public Campaign(int id, String campaignId, String campaignName, Client client) {
		this.id = id;
		this.campaignId = campaignId;
		this.campaignName = campaignName;
		this.client = client;
	}

	private Campaign(Parcel source) {
		this.id = source.readInt();
		this.campaignId = source.readString();
		this.campaignName = source.readString();
		// Uses Client's class loader so the nested Client can be found and rebuilt.
		this.client = source.readParcelable(Client.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A null destination writes nothing instead of failing.
		if (dest == null) {
			return;
		}
		dest.writeInt(id);
		dest.writeString(campaignId);
		dest.writeString(campaignName);
		dest.writeParcelable(client, flags);
	}

	public static final Parcelable.Creator<Campaign> CREATOR = new Parcelable.Creator<Campaign>() {
		public Campaign createFromParcel(Parcel source) {
			return new Campaign(source);
		}

		public Campaign[] newArray(int size) {
			return new Campaign[size];
		}
	};

	public String getCampaignId() {
		return campaignId;
	}

	public String getCampaignName() {
		return campaignName;
	}

	public Client getClient() {
		return client;
	}

	public int getId() {
		return id;
	}

	public void setCampaignId(String campaignId) {
		this.campaignId = campaignId;
	}

	public void setCampaignName(String campaignName) {
		this.campaignName = campaignName;
	}

	public void setClient(Client client) {
		this.client = client;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Returns only the numeric id as text, not the campaign id or the name.
	 */
	@Override
	public String toString() {
		return String.valueOf(id);
	}
}
