package jp.co.velralio.tamago.clicker.model;

/**
 * Plain holder for one push tag element: the title of a push tag or one of its options, given by
 * the value sent to the push server and the name shown to the user. It is not Parcelable.
 */
public class PushTagElement {
    private String id;
    private String displayName;

    /**
     * @param id
     *            the value of the title or option, e.g. "NONE" for the no-choice option.
     * @param displayName
     *            the text shown for it in the settings screens.
     */
    public PushTagElement(String id, String displayName) {
        super();
        this.id = id;
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getId() {
        return id;
    }
}
