/*
 * Parcelable record of a disable setting: a disable type, an option, display text and a numeric
 * id. The parcel layout is id, disableType, option, text, and the private Parcel constructor reads
 * them back in exactly that order, so the two must change together. isValidOption is the only
 * logic, and it accepts a missing option or "url".
 */
package jp.co.velralio.tamago.clicker.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class DisableOption implements Parcelable {
    private String disableType;

    private String option;

    private String text;

    private int id;

    /**
     * Without an explicit id the numeric id is Integer.MIN_VALUE.
     */
    public DisableOption(String disableType, String option, String text) {
        this(Integer.MIN_VALUE, disableType, option, text);
    }

    public DisableOption(int id, String disableType, String option, String text) {
        this.id = id;
        this.disableType = disableType;
        this.option = option;
        this.text = text;
    }

    private DisableOption(Parcel source) {
        this.id = source.readInt();
        this.disableType = source.readString();
        this.option = source.readString();
        this.text = source.readString();
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    public final String getDisableType() {
        return disableType;
    }

    public final int getId() {
        return id;
    }

    public final String getOption() {
        return option;
    }

    public final String getText() {
        return text;
    }

    /**
     * A null option counts as valid. Otherwise only "url" in any letter case passes, so "URL"
     * gives true while "link" or an empty string gives false.
     */
    public final boolean isValidOption() {
        return option == null || option.equalsIgnoreCase("url");
    }

    public final void setDisableType(String disableType) {
        this.disableType = disableType;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final void setOption(String option) {
        this.option = option;
    }

    public final void setText(String text) {
        this.text = text;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // A null destination writes nothing and returns quietly.
        if (dest == null) {
            return;
        }
        dest.writeInt(id);
        dest.writeString(disableType);
        dest.writeString(option);
        dest.writeString(text);
    }

    /** Factory class for creating the DisableOption */
    public static final Parcelable.Creator<DisableOption> CREATOR =
            new Parcelable.Creator<DisableOption>() {
                // Rebuilds through the private constructor, which reads the fields back in the
                // order they were written.
                public final DisableOption createFromParcel(Parcel source) {
                    return new DisableOption(source);
                }

                public final DisableOption[] newArray(int size) {
                    return new DisableOption[size];
                }
            };
}
