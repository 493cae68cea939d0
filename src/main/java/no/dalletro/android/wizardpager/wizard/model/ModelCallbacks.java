package no.dalletro.android.wizardpager.wizard.model;

/**
 * Listener of a wizard model: told when the page sequence changes (a branch choice) and when a
 * page's data changes.
 */
public interface ModelCallbacks {

    void onModelChanged();

    void onPageChanged(Page page);

}
