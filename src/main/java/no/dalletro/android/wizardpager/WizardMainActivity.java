/*
 * Hosts the wizard in a ViewPager and gates progress through it. The pager only exposes pages up
 * to the first required page that has not been submitted. On the registration, validation and
 * password steps, the next button shows a progress dialog, marks the page submitted after a
 * one-second delay and then advances. onModelChanged reloads the page sequence from
 * ExtendedWizardModel, refreshPageCounts turns page states into the adapter's cutoff, valid and
 * completed indices, and updateButtons reads those indices to label and enable both buttons. Page
 * fragments call back through getPage, onPageChanged and onEditPage, and the model is saved and
 * restored under the bundle key "model".
 */
package no.dalletro.android.wizardpager;

import static no.dalletro.android.wizardpager.ExtendedWizardModel.PAGE_KEY_1;
import static no.dalletro.android.wizardpager.ExtendedWizardModel.PAGE_KEY_2;
import static no.dalletro.android.wizardpager.ExtendedWizardModel.PAGE_KEY_3;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import java.util.List;

import no.dalletro.android.wizardpager.ExtendedWizardModel.ModelSteps;
import no.dalletro.android.wizardpager.wizard.model.AbstractWizardModel;
import no.dalletro.android.wizardpager.wizard.model.ModelCallbacks;
import no.dalletro.android.wizardpager.wizard.model.Page;
import no.dalletro.android.wizardpager.wizard.ui.PageFragmentCallbacks;
import no.dalletro.android.wizardpager.wizard.ui.ReviewFragment;
import no.dalletro.android.wizardpager.wizard.ui.StepPagerStrip;

@SuppressLint("ValidFragment")
public class WizardMainActivity extends ActionBarActivity implements ExtendedWizardModel.ModelSteps, ModelCallbacks, PageFragmentCallbacks, ReviewFragment.Callbacks {
    private ViewPager viewPager;
    private AbstractWizardModel wizardModel;
    /**
     * Set by onEditPage so that the following onPageSelected keeps review mode; onPageSelected
     * clears it again.
     */
    private boolean jumping;

    private MyPagerAdapter pagerAdapter;
    /**
     * True after an edit started from the review page; the next button then reads review and jumps
     * to the last page the adapter exposes.
     */
    private boolean reviewMode;


    /**
     * Current page sequence from the model. It is null until the first onModelChanged, which is
     * why getCount guards against null.
     */
    private List<Page> pages;
    private Button nextButton;
    private Button prevButton;
    private StepPagerStrip pagerStrip;
    /**
     * Computed in onModelChanged from the pager position before the sequence is reloaded; it picks
     * the branch step's next label.
     */
    private boolean hasMorePages;


    /**
     * Runs the delayed submit step of advanceAfterWork; onDestroy clears it.
     */
    private final Handler workHandler = new Handler();
    /**
     * Kept so that onDestroy can dismiss a dialog that is still showing.
     */
    private AlertDialog progressDialog;

    /**
     * Dialog texts. Steps other than the three handled in advanceAfterWork keep whatever values
     * were last set, starting from these.
     */
    String progressTitle = "Title";
    String progressMessage = "Message";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The progress-spinner window feature must be requested before the content view is set.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.wizard_activity_main);

        // The spinner stays hidden until advanceAfterWork shows it.
        setSupportProgressBarIndeterminateVisibility(false);


        wizardModel = new ExtendedWizardModel(this);

        getSupportActionBar().setLogo(R.drawable.logo);


        // Restores the model from the bundle that onSaveInstanceState stored, before any listener
        // or the pager reads the model.
        if (savedInstanceState != null) {
            wizardModel.load(savedInstanceState.getBundle("model"));
        }

        wizardModel.registerListener(this);

        pagerAdapter = new MyPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);

        pagerStrip = (StepPagerStrip) findViewById(R.id.strip);
        pagerStrip.setOnPageSelectedListener(new StepPagerStrip.OnPageSelectedListener() {
            @Override
            public void onPageStripSelected(int position) {
                // Clamps taps past the cutoff to the last page the adapter exposes, so the strip
                // cannot open a gated page.
                position = Math.min(pagerAdapter.getCount() - 1, position);
                if (viewPager.getCurrentItem() > ModelSteps.STEP_REGISTRATION || viewPager.getCurrentItem() > ModelSteps.STEP_VALIDATION) {
                    viewPager.setCurrentItem(position);
                } else if (viewPager.getCurrentItem() != position) {
                    viewPager.setCurrentItem(position);

                }
            }
        });




        nextButton = (Button) findViewById(R.id.next_button);
        prevButton = (Button) findViewById(R.id.prev_button);

        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                pagerStrip.setCurrentPage(position);

                // A jump from onEditPage keeps review mode, and onEditPage has already updated the
                // buttons. Any other page change leaves review mode.
                if (jumping) {
                    jumping = false;
                } else {
                    reviewMode = false;
                    updateButtons();
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // On registration and validation, the first press runs advanceAfterWork to submit
                // the page; once the page is submitted, the button just moves on. The password
                // step submits only a completed, unsubmitted page and otherwise moves on. The
                // branch step always moves on.
                if (viewPager.getCurrentItem() == ModelSteps.STEP_REGISTRATION) {
                    Page page = wizardModel.findByKey(PAGE_KEY_1);

                    if (!page.isSubmitted()) {
                        advanceAfterWork(viewPager.getCurrentItem(), page);
                    } else {
                        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                    }

                } else if (viewPager.getCurrentItem() == ModelSteps.STEP_VALIDATION) {
                    Page page = wizardModel.findByKey(PAGE_KEY_2);
                    if (!page.isSubmitted()) {
                        advanceAfterWork(viewPager.getCurrentItem(), page);
                    } else {
                        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                    }

                } else if (viewPager.getCurrentItem() == ModelSteps.STEP_PASSWORD) {
                    Page page = wizardModel.findByKey(PAGE_KEY_3);
                    if (!page.isSubmitted() && page.isCompleted()) {
                        advanceAfterWork(viewPager.getCurrentItem(), page);
                    } else {
                        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                    }

                } else if (viewPager.getCurrentItem() == ModelSteps.STEP_BRANCH) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                } else {
                    // On the last page of the sequence, next finishes the activity.
                    if (viewPager.getCurrentItem() == pages.size() - 1) {
                        finish();
                    } else {
                        if (reviewMode) {
                            // In review mode, the next button is a "done" button and should take you to the end of the model
                            viewPager.setCurrentItem(pagerAdapter.getCount() - 1);
                        } else {
                            // Otherwise (normal mode), the next button is a "next" button and should take you to the next
                            // page in the flow.
                            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                        }
                    }
                }
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On the password step, updateButtons labels this button skip, and it moves
                // forward past the page instead of back.
                if (viewPager.getCurrentItem() == ModelSteps.STEP_PASSWORD) {
                    wizardModel.findByKey(PAGE_KEY_3);
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                } else {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                }
            }
        });

        // This first onModelChanged sees an adapter count of 0 because pages is still null, so it
        // skips the hasMorePages test and then loads the sequence.
        onModelChanged();
        updateButtons();
    }


    /**
     * Shows a progress dialog titled for the given step. After 1000 ms it marks the page submitted
     * and moves the pager on by one page. currentPage is expected to be one of the first three
     * steps.
     */
    public void advanceAfterWork(final int currentPage, final Page page) {

        switch (currentPage) {
            case STEP_REGISTRATION:
                progressTitle = getString(R.string.dialog_progress_title_registration);
                progressMessage = getString(R.string.perform_work, getString(R.string.dialog_progress_message_registration));
                break;
            case STEP_VALIDATION:
                progressTitle = getString(R.string.dialog_progress_title_validation);
                progressMessage = getString(R.string.perform_work, getString(R.string.dialog_progress_message_validation));
                break;
            case STEP_PASSWORD:
                progressTitle = getString(R.string.dialog_progress_title_password);
                progressMessage = getString(R.string.dialog_progress_message_password);
                break;
        }

        // A plain dialog: the support library refuses to show an anonymous DialogFragment.
        final AlertDialog progressDialog = new AlertDialog.Builder(this)
                .setTitle(progressTitle)
                .setMessage(progressMessage)
                .show();
        this.progressDialog = progressDialog;

        setSupportProgressBarIndeterminateVisibility(true);
        // The Handler is created on the UI thread with the activity, so the runnable runs
        // there and may touch views.
        workHandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        // Counts are refreshed and the adapter notified before moving, because
                        // getCount is min(cutoff + 1, size). With the registration page at cutoff
                        // 0, only one page exists, and the ViewPager would clamp setCurrentItem(1)
                        // back to 0 until the cutoff moves past the submitted page.
                        page.setSubmitted(true);
                        refreshPageCounts();
                        pagerAdapter.notifyDataSetChanged();
                        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                        pagerAdapter.notifyDataSetChanged();
                        progressDialog.dismiss();
                        setSupportProgressBarIndeterminateVisibility(false);
                    }
                }
                , 1000
        );
    }

    @Override
    public void onModelChanged() {
        // The count guard avoids reading pages while it is still null. With six pages and the
        // pager on position 4, pages.size() equals position + 2, so hasMorePages becomes false; at
        // any other position it is true.
        if (pagerAdapter.getCount() > 0) {
            if (pages.size() == viewPager.getCurrentItem() + 2) {
                hasMorePages = false;
            } else {
                hasMorePages = true;
            }
        }

        // Reloads the sequence, then recomputes the counts against it before the strip and the
        // adapter use its size.
        pages = wizardModel.getCurrentPageSequence();

        refreshPageCounts();

        pagerStrip.setPageCount(pages.size());
        // notify the pager's adapter that the data has changed. This will cause
        // any fragments managed by the pager to be reconciled with the pages
        // in the model.
        pagerAdapter.notifyDataSetChanged();

        // have the next/previous/finish buttons update themselves for the new page
        // set on the view pager.
        updateButtons();
    }


    /**
     * Reads the three adapter indices set by refreshPageCounts. cutoff is the first required page
     * not yet submitted, or size + 1 when none blocks. completed is that same index, or at least
     * size when none blocks. valid is that index only while the blocking page is also incomplete;
     * otherwise it is at least size. So position != valid is false only on a blocking page that is
     * still being filled in.
     */
    private void updateButtons() {
        // Set the text, look and enabled state of the next and previous buttons for the current page.
        int position = viewPager.getCurrentItem();

        // resource ids
        int textColorActiveEnabledId;
        int textColorFinishId;
        int buttonBackgroundActiveEnabledId;
        boolean enableNextButton;


        // Boolean values which determine button behaviour
        boolean currentEqualsCutoff = position != pagerAdapter.getCutoff();
        boolean currentEqualsFinish = position != pagerAdapter.getValid();
        boolean enablePreviousButton = position != pagerAdapter.getCompleted();


        // Taken only while registration is the blocking page. Once the page is completed, the
        // button becomes an enabled, finish-styled register button. The previous button is hidden.
        if (position == ModelSteps.STEP_REGISTRATION && !enablePreviousButton) {
            nextButton.setText(R.string.register);
            textColorActiveEnabledId = android.R.attr.textAppearanceMedium;
            textColorFinishId = R.style.TextAppearanceFinish;
            buttonBackgroundActiveEnabledId = R.drawable.wizard_selectable_item_background;
            enableNextButton = currentEqualsFinish;

            // Resolves the theme's medium text appearance attribute to a style resource id that
            // setTextAppearance can use.
            TypedValue tvAMenabled = new TypedValue();
            getTheme().resolveAttribute(textColorActiveEnabledId, tvAMenabled, true);

            nextButton.setTextAppearance(this, currentEqualsFinish ? textColorFinishId : tvAMenabled.resourceId);
            nextButton.setBackgroundResource(currentEqualsFinish ? R.drawable.wizard_finish_background : buttonBackgroundActiveEnabledId);
            nextButton.setTextAppearance(this, currentEqualsFinish ? textColorFinishId : tvAMenabled.resourceId);
            nextButton.setEnabled(enableNextButton);

            prevButton.setVisibility(View.GONE);
        } else if (position == ModelSteps.STEP_VALIDATION && !enablePreviousButton) {
            nextButton.setText(R.string.validate);
            textColorActiveEnabledId = android.R.attr.textAppearanceMedium;
            textColorFinishId = R.style.TextAppearanceFinish;
            buttonBackgroundActiveEnabledId = R.drawable.wizard_selectable_item_background;
            enableNextButton = currentEqualsFinish;

            TypedValue tvAMenabled = new TypedValue();
            getTheme().resolveAttribute(textColorActiveEnabledId, tvAMenabled, true);

            nextButton.setTextAppearance(this, currentEqualsFinish ? textColorFinishId : tvAMenabled.resourceId);
            nextButton.setBackgroundResource(currentEqualsFinish ? R.drawable.wizard_finish_background : buttonBackgroundActiveEnabledId);
            nextButton.setTextAppearance(this, currentEqualsFinish ? textColorFinishId : tvAMenabled.resourceId);
            nextButton.setEnabled(enableNextButton);

            prevButton.setVisibility(View.GONE);
        } else if (position == ModelSteps.STEP_PASSWORD) {
            nextButton.setText(R.string.change);
            textColorActiveEnabledId = android.R.attr.textAppearanceMedium;
            textColorFinishId = R.style.TextAppearanceFinish;
            buttonBackgroundActiveEnabledId = R.drawable.wizard_selectable_item_background;
            enableNextButton = wizardModel.findByKey(PAGE_KEY_3).isCompleted() && !wizardModel.findByKey(PAGE_KEY_3).isSubmitted();

            TypedValue tvAMenabled = new TypedValue();
            getTheme().resolveAttribute(textColorActiveEnabledId, tvAMenabled, true);

            nextButton.setTextAppearance(this, enableNextButton ? textColorFinishId : tvAMenabled.resourceId);
            nextButton.setBackgroundResource(enableNextButton ? R.drawable.wizard_finish_background : buttonBackgroundActiveEnabledId);
            nextButton.setTextAppearance(this, enableNextButton ? textColorFinishId : tvAMenabled.resourceId);
            nextButton.setEnabled(enableNextButton);

            prevButton.setVisibility(View.VISIBLE);
            prevButton.setText(R.string.skip);
            prevButton.setTextAppearance(this, tvAMenabled.resourceId);
            prevButton.setBackgroundResource(R.drawable.wizard_selectable_item_background);
            prevButton.setTextAppearance(this, tvAMenabled.resourceId);
            prevButton.setEnabled(true);

        } else if (position == ModelSteps.STEP_BRANCH) {
            // The branch label comes from hasMorePages. Next is enabled unless this is an
            // incomplete blocking page, and previous is hidden on this step.
            nextButton.setText(hasMorePages ? R.string.review : R.string.next);
            TypedValue tvABranch = new TypedValue();
            buttonBackgroundActiveEnabledId = R.drawable.wizard_selectable_item_background;
            nextButton.setBackgroundResource(buttonBackgroundActiveEnabledId);
            getTheme().resolveAttribute(android.R.attr.textAppearanceMedium, tvABranch, true);
            nextButton.setTextAppearance(this, tvABranch.resourceId);
            nextButton.setEnabled(currentEqualsFinish);
            prevButton.setVisibility(position <= ModelSteps.STEP_BRANCH ? View.INVISIBLE : View.VISIBLE);

        } else if (position == pages.size() - 1) {
            buttonBackgroundActiveEnabledId = R.drawable.wizard_finish_background;
            nextButton.setText(R.string.finish);
            nextButton.setBackgroundResource(buttonBackgroundActiveEnabledId);
            nextButton.setTextAppearance(this, R.style.TextAppearanceFinish);
            prevButton.setVisibility(View.INVISIBLE);
        } else {
            buttonBackgroundActiveEnabledId = R.drawable.wizard_selectable_item_background;
            nextButton.setText(reviewMode ? R.string.review : R.string.next);
            nextButton.setBackgroundResource(buttonBackgroundActiveEnabledId);
            TypedValue tvAMenabled = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.textAppearanceMedium, tvAMenabled, true);
            nextButton.setTextAppearance(this, tvAMenabled.resourceId);
            nextButton.setEnabled(currentEqualsCutoff);
            prevButton.setVisibility(position <= ModelSteps.STEP_BRANCH ? View.INVISIBLE : View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing every pending runnable keeps a delayed submit from touching views after
        // destruction. The dialog is dismissed so that its window does not outlive the activity.
        workHandler.removeCallbacksAndMessages(null);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        wizardModel.unregisterListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the key that onCreate reads on restore.
        outState.putBundle("model", wizardModel.save());
    }

    /**
     * Returns the existing model, or creates one without loading saved state or registering this
     * activity as a listener.
     */
    @Override
    public AbstractWizardModel getModel() {
        if (wizardModel != null) {
            return this.wizardModel;
        }

        wizardModel = new ExtendedWizardModel(this);
        return wizardModel;
    }

    /**
     * Searches the sequence from the end for the page with the key. jumping makes onPageSelected
     * skip its reset so review mode survives the jump, and the buttons are updated here because
     * onPageSelected will not update them.
     */
    @Override
    public void onEditPage(String key) {
        for (int i = pages.size() - 1; i >= 0; i--) {
            if (pages.get(i).getKey().equals(key)) {
                jumping = true;
                reviewMode = true;
                viewPager.setCurrentItem(i);


                updateButtons();
                break;
            }
        }
    }

    @Override
    public void onPageChanged(Page page) {
        // Password changes always refresh the buttons, since that step's next button follows the
        // page's own state. Required pages trigger a refresh only when refreshPageCounts reports a
        // change.
        if (page.getKey().equals(PAGE_KEY_3)) updateButtons();
        if (page.isRequired() && refreshPageCounts()) {
            pagerAdapter.notifyDataSetChanged();
            updateButtons();
        }
    }

    /**
     * Lets page fragments fetch their page from the model by key.
     */
    @Override
    public Page getPage(String s) {
        return wizardModel.findByKey(s);
    }

    /**
     * Scans the pages in order and stops at the first required one not yet submitted. It stores
     * all three values and returns true only when one of them differs from the adapter's. Trace
     * with six pages where registration is completed but not submitted: first becomes 7, then
     * start and last become 0, giving cutoff 0, valid 7 and completed 0. If no required page
     * blocks, start stays at size + 1, and first and last end at size plus the number of required
     * pages.
     */
    private boolean refreshPageCounts() {
        int start = pages.size() + 1;
        int first = pages.size();
        int last = pages.size();

        for (int i = 0; i < pages.size(); i++) {
            int index = i;
            Page page = pages.get(i);

            // Pages that are not required never stop the scan.
            if (page.isRequired()) {
                // An incomplete, unsubmitted page sets all three values to its own index.
                if (!page.isCompleted() && !page.isSubmitted()) {
                    last = first = start = index;
                    break;
                } else {
                    first++;
                    // A completed but unsubmitted page becomes the cutoff, while first has already
                    // been pushed past any real position.
                    if (page.isCompleted() && !page.isSubmitted()) {
                        last = start = index;
                        break;
                    }
                    last++;
                }
            }
        }


        if (pagerAdapter.getCutoff() != start || pagerAdapter.getValid() != first || pagerAdapter.getCompleted() != last) {
            pagerAdapter.setCompleted(last);
            pagerAdapter.setValid(first);
            pagerAdapter.setCutoff(start);
            return true;
        }

        return false;
    }


    /**
     * Exposes pages up to the cutoff and holds the three indices that updateButtons reads.
     */
    public class MyPagerAdapter extends FragmentStatePagerAdapter {
        private int cutoff;
        private int valid;
        private int completed;
        private Fragment currentFragment;

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Creates a new fragment from the page at this position each time the pager needs one.
         */
        @Override
        public Fragment getItem(int position) {
            Log.i("POSTION", "" + position);
            Page page = pages.get(position);
            Fragment fragment = page.createFragment();
            Log.i("POSTION " + position, "fragment at " + position);
            return fragment;
        }

        /**
         * Only the visible fragment keeps its position. Every other fragment returns
         * POSITION_NONE, so notifyDataSetChanged makes the pager destroy and recreate them from
         * the refreshed sequence.
         */
        @Override
        public int getItemPosition(Object object) {
            if (object == currentFragment) {
                Log.i("POSTION ITEM", "POSITION_UNCHANGED");

                return POSITION_UNCHANGED;
            } else {
                Log.i("POSTION ITEM", "POSITION_NONE");

                return POSITION_NONE;
            }
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // Records the fragment the pager shows, so that getItemPosition can keep it.
            currentFragment = (Fragment) object;
        }

        @Override
        public int getCount() {
            if (pages == null) {
                return 0;
            }

            // Example: cutoff 1 with six pages gives two pages; cutoff size + 1 gives all six.
            int count = Math.min(cutoff + 1, pages.size());
            Log.i("PAGER COUNT", ": " + count);
            return count;
        }

        public void setCutoff(int cutoff) {
            // refreshPageCounts only passes values of zero or more, so this class never reaches
            // the negative branch.
            if (cutoff < 0) {
                cutoff = Integer.MAX_VALUE;
            }
            Log.i("SET CUTOFF", ": " + cutoff);
            this.cutoff = cutoff;
        }

        public int getCutoff() {
            return cutoff;
        }

        public int getValid() {
            return valid;
        }

        public void setValid(int valid) {
            if (valid < 0) {
                valid = Integer.MAX_VALUE;
            }
            Log.i("SET VALID", ": " + valid);
            this.valid = valid;
        }

        public int getCompleted() {
            return completed;
        }

        public void setCompleted(int completed) {
            if (completed < 0) {
                completed = Integer.MAX_VALUE;
            }
            Log.i("SET COMPLETED", ": " + completed);
            this.completed = completed;
        }
    }
}
