/*
 * Describes one onboarding page as up to four strings: resource names for its description, button
 * text and link text, plus the broadcast id tied to its button. The public constructors fill one,
 * three or all four of these and leave the rest null. OnboardingManager builds the intro page with
 * one, the camera and location pages with three, and the RVS logs page with four. Pages implement
 * Parcelable, writing and reading the four strings in one fixed order so they can be passed
 * through a Parcel.
 */
package jp.co.velralio.tamago.clicker.controller.onboarding;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A class that represents an onboarding page
 */
public class OnboardingPage implements Parcelable {
    String descriptionStringId;
    String buttonTextStringId;
    String buttonBroadcastManagerId;
    String urlLinkStringId;

    /**
     * Must read in the same order writeToParcel writes; swapping either side shifts values into
     * the wrong fields. readString returns null for a written null, so unset fields survive the
     * round trip.
     */
    private OnboardingPage(Parcel in) {
        this.descriptionStringId = in.readString();
        this.buttonTextStringId = in.readString();
        this.buttonBroadcastManagerId = in.readString();
        this.urlLinkStringId = in.readString();
    }

    public OnboardingPage(String description) {
        this.descriptionStringId = description;
    }

    public OnboardingPage(String description, String buttonText, String buttonBroadcastManagerId) {
        this.descriptionStringId = description;
        this.buttonTextStringId = buttonText;
        this.buttonBroadcastManagerId = buttonBroadcastManagerId;
    }

    public OnboardingPage(String description, String buttonText, String buttonBroadcastManagerId, String urlLinkText) {
        this.descriptionStringId = description;
        this.buttonTextStringId = buttonText;
        this.buttonBroadcastManagerId = buttonBroadcastManagerId;
        this.urlLinkStringId = urlLinkText;
    }

    public String getDescriptionStringId() {
        return descriptionStringId;
    }

    public String getButtonTextStringId() {
        return buttonTextStringId;
    }

    public String getButtonBroadcastManagerId() {
        return buttonBroadcastManagerId;
    }

    public String getUrlLinkIdStringId() {
        return urlLinkStringId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.descriptionStringId);
        dest.writeString(this.buttonTextStringId);
        dest.writeString(this.buttonBroadcastManagerId);
        dest.writeString(this.urlLinkStringId);
    }

    public static final Creator<OnboardingPage> CREATOR = new Creator<OnboardingPage>() {
        @Override
        public OnboardingPage createFromParcel(Parcel source) {
            return new OnboardingPage(source);
        }

        @Override
        public OnboardingPage[] newArray(int size) {
            return new OnboardingPage[size];
        }
    };

}
