/*
 * Holds one review row whose fields are final, set once in the constructor and only read back
 * through the getters.
 */
package no.dalletro.android.wizardpager.wizard.model;

/**
 * One row of the review list: a label, the value shown and the key of the page that edits it.
 */
public class ReviewItem {

    private final String title;
    private final String displayValue;
    private final String pageKey;
    private final int weight;
    private final boolean disabled;
    private final boolean editable;

    public ReviewItem(String title, String displayValue, String pageKey) {
        // Defaults to a plain row: weight 0, not disabled and editable, the form every
        // addReviewItems shown here uses.
        this(title, displayValue, pageKey, 0, false, true);
    }

    public ReviewItem(String title, String displayValue, String pageKey, int weight, boolean disabled, boolean editable) {
        // Values are stored as given; nulls are not checked here.
        this.title = title;
        this.displayValue = displayValue;
        this.pageKey = pageKey;
        this.weight = weight;
        this.disabled = disabled;
        this.editable = editable;
    }

    public String getTitle() {
        return title;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    public String getPageKey() {
        return pageKey;
    }

    public int getWeight() {
        return weight;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public boolean isEditable() {
        return editable;
    }
}
