package no.dalletro.android.wizardpager.wizard.model;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * A wizard page. It holds what the user entered in its data Bundle, which the model saves under
 * the page key, and tells its callbacks (the model) when the data changes.
 * <p/>
 * isCompleted means the input is complete and valid; isSubmitted means the server accepted it.
 */
public abstract class Page {

    protected ModelCallbacks callbacks;
    protected Bundle data = new Bundle();

    private String key;
    private String title;
    private String message;
    private String firstText;
    private String secondText;
    private String reviewTitle;
    private String titleAlt;
    private boolean required = false;
    private boolean submitted = false;
    private boolean cancelable = true;

    protected Page(ModelCallbacks callbacks, String key) {
        this(callbacks, key, null, null, null, null);
    }

    /**
     * The title is the key too.
     */
    protected Page(ModelCallbacks callbacks, String title, String message, String firstText, String secondText) {
        this(callbacks, title, title, message, firstText, secondText);
    }

    protected Page(ModelCallbacks callbacks, String key, String title, String message, String firstText, String secondText) {
        this.callbacks = callbacks;
        this.key = key;
        this.title = title;
        this.message = message;
        this.firstText = firstText;
        this.secondText = secondText;
    }

    public abstract Fragment createFragment();

    public abstract void addReviewItems(ArrayList<ReviewItem> dest);

    public Page findByKey(String key) {
        return this.key.equals(key) ? this : null;
    }

    public void flattenCurrentPageSequence(ArrayList<Page> dest) {
        dest.add(this);
    }

    public String getKey() {
        return key;
    }

    public Bundle getData() {
        return data;
    }

    public void setData(Bundle data) {
        this.data = data;
    }

    public void notifyDataChanged() {
        callbacks.onPageChanged(this);
    }

    public boolean isCompleted() {
        return true;
    }

    public boolean isRequired() {
        return required;
    }

    public Page setRequired(boolean required) {
        this.required = required;
        return this;
    }

    public boolean isSubmitted() {
        return submitted;
    }

    public Page setSubmitted(boolean submitted) {
        this.submitted = submitted;
        return this;
    }

    public Page setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public boolean isVisible() {
        return true;
    }

    /**
     * Shows the page's progress view while a request for it runs.
     */
    public void setLoading(boolean loading) {
        setFragmentEnabled(loading);
    }

    public void setFragmentEnabled(boolean pagerEnabled) {
    }

    /**
     * Set by a parent page that lets this page be skipped; no page in the wizards does.
     */
    public boolean getParentPagesSkip() {
        return false;
    }

    /**
     * No page replaces its form with a message; the message title and text are the page's own.
     */
    public boolean showsMessage() {
        return false;
    }

    public String getMessageTitle() {
        return title;
    }

    public String getMessageText() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    public boolean hasTitle() {
        return !TextUtils.isEmpty(title);
    }

    public Page setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public boolean hasMessage() {
        return !TextUtils.isEmpty(message);
    }

    public Page setMessage(String message) {
        this.message = message;
        return this;
    }

    public String getFirstText() {
        return firstText;
    }

    public boolean hasFirstText() {
        return !TextUtils.isEmpty(firstText);
    }

    public Page setFirstText(String firstText) {
        this.firstText = firstText;
        return this;
    }

    public String getSecondText() {
        return secondText;
    }

    public boolean hasSecondText() {
        return !TextUtils.isEmpty(secondText);
    }

    public Page setSecondText(String secondText) {
        this.secondText = secondText;
        return this;
    }

    /**
     * The label of the page's (first) review row.
     */
    public String getReviewTitle() {
        return reviewTitle;
    }

    public Page setReviewTitle(String reviewTitle) {
        this.reviewTitle = reviewTitle;
        return this;
    }

    /**
     * The label of the page's second review row.
     */
    public String getTitleAlt() {
        return titleAlt;
    }

    public Page setTitleAlt(String titleAlt) {
        this.titleAlt = titleAlt;
        return this;
    }
}
