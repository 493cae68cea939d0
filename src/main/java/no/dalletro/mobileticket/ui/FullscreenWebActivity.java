/*
 * Web view activity that adds nothing to BaseWebViewActivity; onCreate only calls through to it.
 */
package no.dalletro.mobileticket.ui;

import android.os.Bundle;

import no.dalletro.android.custom.BaseWebViewActivity;

public class FullscreenWebActivity extends BaseWebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
