package no.dalletro.android.wizardpager.wizard.model;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * A wizard: the tree of pages built by createPageList. Pages report their changes to the model,
 * which relays them to every registered listener.
 */
public abstract class AbstractWizardModel implements ModelCallbacks {

    private final PageList rootPageList;
    private final List<ModelCallbacks> listeners = new ArrayList<ModelCallbacks>();

    public AbstractWizardModel(Context context) {
        rootPageList = createPageList(context);
    }

    protected abstract PageList createPageList(Context context);

    @Override
    public void onModelChanged() {
        // Iterates over a copy, so a listener may unregister itself while being told.
        for (ModelCallbacks listener : new ArrayList<ModelCallbacks>(listeners)) {
            listener.onModelChanged();
        }
    }

    @Override
    public void onPageChanged(Page page) {
        for (ModelCallbacks listener : new ArrayList<ModelCallbacks>(listeners)) {
            listener.onPageChanged(page);
        }
    }

    public Page findByKey(String key) {
        return rootPageList.findByKey(key);
    }

    /**
     * The pages as shown, in order: each branch page is followed by the pages of its chosen branch.
     */
    public List<Page> getCurrentPageSequence() {
        ArrayList<Page> sequence = new ArrayList<Page>();
        rootPageList.flattenCurrentPageSequence(sequence);
        return sequence;
    }

    public void registerListener(ModelCallbacks listener) {
        listeners.add(listener);
    }

    public void unregisterListener(ModelCallbacks listener) {
        listeners.remove(listener);
    }

    /**
     * The data of every page, each under its page key.
     */
    public Bundle save() {
        Bundle bundle = new Bundle();
        for (Page page : getCurrentPageSequence()) {
            bundle.putBundle(page.getKey(), page.getData());
        }
        return bundle;
    }

    public void load(Bundle savedValues) {
        for (String key : savedValues.keySet()) {
            rootPageList.findByKey(key).setData(savedValues.getBundle(key));
        }
    }
}
