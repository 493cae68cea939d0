package no.dalletro.android.wizardpager.wizard.ui;

import no.dalletro.android.wizardpager.wizard.model.Page;

/**
 * Interface to fragment methods to be implemented by the parent activity.
 */
public interface PageFragmentCallbacks {

    /**
     * Returns the page for a key. Page fragments call it in onCreate to find the page they edit.
     */
    Page getPage(String key);

}
