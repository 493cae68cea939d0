/*
 * Callback with a single no-argument method, onDeleteCard, for implementers.
 */
package no.dalletro.mobileticket.ui;

public interface OnUserDeleteCardListener {
    void onDeleteCard();
}
