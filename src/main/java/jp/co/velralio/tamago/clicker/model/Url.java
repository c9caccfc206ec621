/*
 * Pairs a URL string with its UrlType and carries both through an Android Parcel. The type is
 * written as its enum constant name and rebuilt on the way in with UrlType.valueOf.
 */
package jp.co.velralio.tamago.clicker.model;

import android.os.Parcel;
import android.os.Parcelable;

import jp.co.velralio.tamago.clicker.sdk.UrlType;

public class Url implements Parcelable {
    private String urlString;
    private UrlType urlType;

    protected Url(Parcel in) {
        this.urlString = in.readString();
        // valueOf needs the exact constant name that writeToParcel wrote: an unknown name throws
        // IllegalArgumentException and a null one throws NullPointerException.
        this.urlType = UrlType.valueOf(in.readString());
    }

    public Url(String s, UrlType type){
        this.urlString = s;
        this.urlType = type;
    }

    public static final Creator<Url> CREATOR = new Creator<Url>() {
        @Override
        public Url createFromParcel(Parcel in) {
            return new Url(in);
        }

        @Override
        public Url[] newArray(int size) {
            return new Url[size];
        }
    };

    public String getUrlString() {
        return urlString;
    }

    public void setUrlString(String urlString) {
        this.urlString = urlString;
    }

    public UrlType getUrlType() {
        return urlType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if(dest == null) {
            return;
        }else {
            dest.writeString(urlString);
            // urlType must be non-null here, because name() is called on it.
            dest.writeString(urlType.name());
        }
    }
}
