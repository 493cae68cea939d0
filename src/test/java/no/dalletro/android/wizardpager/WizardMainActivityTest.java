/*
 * Drives WizardMainActivity under Robolectric through each page of its demo wizard, from
 * registration to review and finish. At each step it types into the page the pager shows, checks
 * the next or prev button's label and enabled state, clicks it, and checks the pager's index. The
 * page(), type() and idle() helpers depend on the activity, pager and next fields, so the test
 * must set those fields before calling the helpers.
 */
package no.dalletro.android.wizardpager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import no.dalletro.android.wizardpager.tests.TestOnResultActivity;
import no.dalletro.android.wizardpager.wizard.model.ReviewItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The demo wizard walked from its first page to its review through its own pages and fragments.
 */
@RunWith(RobolectricTestRunner.class)
public class WizardMainActivityTest {

    private WizardMainActivity activity;
    private ViewPager pager;
    private Button next;

    /**
     * Runs every task queued on the main looper, so listeners posted by a text change or a click
     * have run before the next assertion.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view of the page the pager shows. */
    private View page() {
        // Asks the pager's adapter for the fragment at the current position and returns its view,
        // so lookups reach only the visible page's widgets.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
    }

    /**
     * Looks up the id on the current page only; an id from another page gives a null view and a
     * NullPointerException.
     */
    private void type(int id, String text) {
        ((EditText) page().findViewById(id)).setText(text);
        idle();
    }

    @Test
    public void walksFromRegistrationThroughEveryPageToTheReview() {
        // setup() takes the activity through create, start and resume, so its views and pager
        // exist before they are looked up.
        activity = Robolectric.buildActivity(WizardMainActivity.class).setup().get();
        pager = (ViewPager) activity.findViewById(R.id.pager);
        next = (Button) activity.findViewById(R.id.next_button);
        idle();

        // Registration: "register" is enabled only once phone, e-mail and the terms are valid.
        assertEquals(activity.getString(R.string.register), next.getText().toString());
        assertFalse(next.isEnabled());
        type(R.id.your_phone, "91234567");
        type(R.id.your_email, "new.user@example.no");
        assertTrue(next.isEnabled());
        next.performClick();
        // Advances the looper clock by one second so that a page change posted with a delay has
        // run before the pager index is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ExtendedWizardModel.ModelSteps.STEP_VALIDATION, pager.getCurrentItem());

        // Validation with a PIN.
        assertEquals(activity.getString(R.string.validate), next.getText().toString());
        assertFalse(next.isEnabled());
        type(R.id.your_pin_code, "1234");
        assertTrue(next.isEnabled());
        next.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ExtendedWizardModel.ModelSteps.STEP_PASSWORD, pager.getCurrentItem());

        // The new password is skipped.
        Button prev = (Button) activity.findViewById(R.id.prev_button);
        assertEquals(activity.getString(R.string.skip), prev.getText().toString());
        // On the password page prev is labelled skip and moves forward to the branch page instead
        // of back.
        prev.performClick();
        idle();
        assertEquals(ExtendedWizardModel.ModelSteps.STEP_BRANCH, pager.getCurrentItem());

        // The branch: nothing is chosen yet, so the pager stops here; the choice adds its page.
        assertFalse(next.isEnabled());
        // Before a choice is made, the model's page sequence has five pages; choosing an item
        // makes it six, as the next assertion shows.
        assertEquals(5, activity.getModel().getCurrentPageSequence().size());
        ListView choices = (ListView) page().findViewById(android.R.id.list);
        // Clicks position 0 with the row view the adapter builds for it and id 0, as a tap on the
        // first choice would.
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        idle();
        assertEquals(6, activity.getModel().getCurrentPageSequence().size());
        assertTrue(next.isEnabled());
        next.performClick();
        idle();
        assertEquals(ExtendedWizardModel.ModelSteps.STEP_ACTIVITY, pager.getCurrentItem());

        // The card page opens its activity and shows the answer, unpaid, in red.
        page().findViewById(android.R.id.button1).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TestOnResultActivity.class.getName(), started.intent.getComponent().getClassName());
        // Only create() is run, which is enough for the card activity to set its result code and
        // result intent.
        ActivityController<TestOnResultActivity> card = Robolectric.buildActivity(TestOnResultActivity.class, started.intent).create();
        // Hands that result back to the wizard as an activity result for the intent it started,
        // which fills in the page's status text.
        shadowOf(activity).receiveResult(started.intent, shadowOf(card.get()).getResultCode(), shadowOf(card.get()).getResultIntent());
        idle();
        TextView status = (TextView) page().findViewById(android.R.id.text1);
        assertEquals("Not paid: no card registered", status.getText().toString());
        // The colour is opaque red in ARGB.
        assertEquals(0xffff0000, status.getCurrentTextColor());
        next.performClick();
        idle();

        // The review lists the entered values, then "finish" closes the wizard.
        assertEquals(ExtendedWizardModel.ModelSteps.STEP_REVIEW, pager.getCurrentItem());
        ListAdapter review = ((ListView) page().findViewById(android.R.id.list)).getAdapter();
        List<String> values = new ArrayList<String>();
        // Reads the display value of each review row in order, so the whole list can be compared
        // as one string.
        for (int i = 0; i < review.getCount(); i++) {
            values.add(((ReviewItem) review.getItem(i)).getDisplayValue());
        }
        // The list's toString prints a missing display value as "null", so the fourth row's value
        // is null.
        assertEquals("[91234567, new.user@example.no, " + activity.getString(R.string.example_page_text2) + ", null]", values.toString());
        assertEquals(activity.getString(R.string.finish), next.getText().toString());
        next.performClick();
        // Finish on the review page ends the activity rather than moving the pager.
        assertTrue(activity.isFinishing());
    }
}
