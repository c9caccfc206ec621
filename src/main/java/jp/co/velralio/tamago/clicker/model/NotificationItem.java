/*
 * Holds one notification's id, title, timestamp, read state and url, and lets Android pass it
 * through a Parcel. The Parcel constructor and writeToParcel must keep the same field order.
 * Equality and hashing look only at the id, so two items with the same id are equal even if their
 * read state differs.
 */
package jp.co.velralio.tamago.clicker.model;

import android.os.Parcel;
import android.os.Parcelable;

public class NotificationItem implements Parcelable {
	private int id;
	private String title;
	/**
	 * Has a getter but no setter, so it is set only by a constructor.
	 */
	private long notif_date;
	private boolean read;
	private String url;
    
	/**
	 * Integer codes for the read flag, returned by isReadInt.
	 */
	public static final int UNREAD_INT = 0;
    public static final int READ_INT = 1;

	public NotificationItem(int id, String title, long notif_date,
			boolean read, String url) {
		super();
		this.id = id;
		this.title = title;
		this.notif_date = notif_date;
		this.read = read;
		this.url = url;
	}
	
	protected NotificationItem(Parcel in) {
        this.id = in.readInt();
        this.title = in.readString();
        this.notif_date = in.readLong();
        // The flag travels as one byte, and any nonzero byte reads back as true.
        this.read = in.readByte() != 0;
        this.url = in.readString();
    }

    public static final Creator<NotificationItem> CREATOR = new Creator<NotificationItem>() {
        @Override
        public NotificationItem createFromParcel(Parcel in) {
            return new NotificationItem(in);
        }

        @Override
        public NotificationItem[] newArray(int size) {
            return new NotificationItem[size];
        }
    };

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public long getNotifDate() {
		return notif_date;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	public int isReadInt() {
		return read ? READ_INT : UNREAD_INT;
	}

    @Override
    public boolean equals(Object o) {
        // Only the id is compared, which matches hashCode returning the id.
        return (o instanceof NotificationItem) && ((NotificationItem)o).getId() == this.id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.id);
            dest.writeString(this.title);
            dest.writeLong(this.notif_date);
            // Written as 1 or 0 so the reader's nonzero check restores it.
            dest.writeByte((byte) (this.read ? 1 : 0));
            dest.writeString(this.url);
        }
	
}
