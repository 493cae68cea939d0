package no.dalletro.android.wizardpager.tests;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import no.dalletro.android.wizardpager.wizard.ui.ActivityOnResultFragment;

/**
 * Stand-in for the demo wizard's card registration (a billing service): it answers at once, unpaid,
 * with no card, in the bundle ActivityOnResultFragment reads.
 */
public class TestOnResultActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle card = new Bundle();
        card.putString(ActivityOnResultFragment.CARD_STATUS_MESSAGE_KEY, "Not paid: no card registered");
        setResult(RESULT_CANCELED, new Intent().putExtra(ActivityOnResultFragment.CARD_KEY, card));
        finish();
    }
}
