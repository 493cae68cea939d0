/*
 * Runs a multi-page account wizard in a ViewPager, whose first pages handle registration,
 * validation, a PIN change and a card page before a final page. The next button sends the current
 * page to the server through the RequestManager, and the response callbacks mark that page
 * submitted, store the returned user and advance. updatePagerCutoffs derives from each visible
 * page's completed and submitted flags how far the pager may go, and caches three counts in
 * MyPagerAdapter. updateButtons reads those counts, the current position and mLoading to label,
 * colour and enable the buttons. mUser, mPageList and the inherited pendingRequests are shared by
 * the click handlers and every request callback.
 */
package no.dalletro.mobileticket.wizard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import no.dalletro.android.library.config.PaymentProviderConfig;
import no.dalletro.android.wizardpager.wizard.model.AbstractWizardModel;
import no.dalletro.android.wizardpager.wizard.model.ModelCallbacks;
import no.dalletro.android.wizardpager.wizard.model.Page;
import no.dalletro.android.wizardpager.wizard.ui.ActivityOnResultFragment;
import no.dalletro.android.wizardpager.wizard.ui.PageFragmentCallbacks;
import no.dalletro.android.wizardpager.wizard.ui.ReviewFragment;
import no.dalletro.android.wizardpager.wizard.ui.StepPagerStrip;
import no.dalletro.mobileticket.data.model.User;
import no.dalletro.mobileticket.data.requestmanager.MobileTicketRequestFactory;
import no.dalletro.mobileticket.ui.BaseActivity;
import no.dalletro.mobileticket.wizard.model.RegisterUserWizardModel;
import no.dalletro.togital.app.R;
import no.dalletro.util.RRCryptoUtil;

/**
 * Acts as the listener for wizard model changes, page fragments, the review fragment and
 * RequestManager results, so all wizard state lives in this one activity.
 */
@SuppressLint("ValidFragment")
public class WizardMainActivity extends BaseActivity implements RequestManager.RequestListener, ModelCallbacks, PageFragmentCallbacks, ReviewFragment.Callbacks,
        RegisterUserWizardModel.ModelSteps {
	private ViewPager mPager;
	private MyPagerAdapter mPagerAdapter;
	/**
	 * Set by onEditPage. In the fallback branch of the next click it makes next jump straight to
	 * the last exposed page, and it picks the review label in the fallback branch of
	 * updateButtons. It is cleared whenever a page is selected by any means other than onEditPage.
	 */
	private boolean mReviewMode = false;
	/**
	 * True from submitPage until a response callback calls setBusy(false), and read by
	 * updateButtons to disable both buttons.
	 */
	private boolean mLoading = false;
	private AbstractWizardModel mWizardModel;
	/**
	 * Raised by onEditPage so that the onPageSelected it triggers keeps mReviewMode set. That
	 * listener lowers it again.
	 */
	private boolean mJumpingBack;
	private Button mNextButton;
	private Button mPrevButton;
	/**
	 * Loaded lazily from sharedPrefs, replaced by the user in each successful response, and
	 * returned to the caller in the result intent.
	 */
	private User mUser;
	/**
	 * The model's current page sequence, refreshed only in onModelChanged and read by the adapter,
	 * the click handlers and updateButtons.
	 */
	private List<Page> mPageList;
	private StepPagerStrip mStepStrip;
	/**
	 * Chooses between the review and next labels at position 3. It is recomputed in
	 * onModelChanged.
	 */
	private boolean mReview;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		// Window features must be requested before the content view is set, so this comes before
		// super.onCreate and setContentView.
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.wizard_activity_main);

		// Hides the progress spinner and clears mLoading before any button state is computed.
		setBusy(false);

		createWizardModel();

		// The model must exist before load() is called, so createWizardModel() has to run
		// first.
		if (savedInstanceState != null)
			mWizardModel.load(savedInstanceState.getBundle("model"));
		// mPageList is still null at this point, so the adapter reports 0 pages until
		// onModelChanged below fills the list.
		mPagerAdapter = new MyPagerAdapter(getSupportFragmentManager());
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mPagerAdapter);
		mStepStrip = (StepPagerStrip) findViewById(R.id.strip);
		mStepStrip.setOnPageSelectedListener(new StepPagerStrip.OnPageSelectedListener() {
			@Override
			public void onPageStripSelected(int position) {
				// Clamps a tapped step to the last page the adapter exposes, so the strip cannot
				// move past the current cutoff.
				position = Math.min(mPagerAdapter.getCount() - 1, position);
                if((mPager.getCurrentItem() > 0 || mPager.getCurrentItem() > 1))
				mPager.setCurrentItem(position);
                else if (mPager.getCurrentItem() != position){
                    mPager.setCurrentItem(position);
                }
			}
		});
		mNextButton = (Button) findViewById(R.id.next_button);
		mPrevButton = (Button) findViewById(R.id.prev_button);
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected( int position ) {
				// Keeps the strip highlight in step with swipes as well as button moves.
				mStepStrip.setCurrentPage(position);

				if (mJumpingBack) {
					mJumpingBack = false;
				} else {
					mReviewMode = false;
                    updateButtons();
				}
			}
		});
		mNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
				// Positions are fixed indices into the page sequence: 0 register, 1 validate, 2
				// password, 3 plain advance. The last-page branch is reached only when the last
				// index is above 3.
				int position = mPager.getCurrentItem();

				// Positions 0 to 2 send the page to the server while it is not submitted, and
				// advance only once the server has accepted it. Position 2 also advances when
				// no new PIN is entered.
				if (position == 0) {
					Page reg = mWizardModel.findByKey("register");

					if (reg != null) {
						// An unsent page goes to the server, and the pager moves only after
						// onRequestFinished calls completePage.
						if (!reg.isSubmitted())
							submitPage(position, reg);
						else{
							mPager.setCurrentItem(mPager.getCurrentItem() + 1);

						}
					}

				} else if (position == 1) {
					Page reg = mWizardModel.findByKey("validate");

					if (reg != null) {
						if (!reg.isSubmitted()) {
							submitPage(position, reg);
						}else{
							mPager.setCurrentItem(mPager.getCurrentItem() + 1);

						}
					}

				} else if (position == 2) {
					Page reg = mWizardModel.findByKey("password");

					if (reg != null) {
						// An accepted PIN, or a PIN page left blank, simply advances. Only a
						// complete PIN that has not been accepted is sent.
						if ((reg.isSubmitted() || !reg.isCompleted())) {
							mPager.setCurrentItem(mPager.getCurrentItem() + 1);
						} else {
							submitPage(position, reg);
						}
					}

				} else if (position == 3) {

						// Position 3 needs no server call and always moves one page on.
						mPager.setCurrentItem(mPager.getCurrentItem() + 1);
				} else if (position == mPageList.size() - 1) {
					// On the last page the wizard ends and hands the current user back with
					// RESULT_OK.
					Intent intent = new Intent();
					intent.putExtra("no.dalletro.mobileticket.extras.userAddEditData", mUser);
					setResult(Activity.RESULT_OK, intent);
					finish();

				} else {
					// Any other position moves one page on, or jumps to the last exposed page when
					// reached through onEditPage.
					if (mReviewMode)
						mPager.setCurrentItem(mPagerAdapter.getCount() - 1);
					else
						mPager.setCurrentItem(mPager.getCurrentItem() + 1);
				}
			}
		});
		mPrevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( View view ) {


				// At position 2 updateButtons labels this button as skip, so it moves forward and
				// leaves the PIN unchanged.
				if(mPager.getCurrentItem() == 2){
					mWizardModel.findByKey("password");

					mPager.setCurrentItem(mPager.getCurrentItem() + 1);

				}else {
					mPager.setCurrentItem(mPager.getCurrentItem() - 1);
				}
			}
		});

		// Fills mPageList and the adapter cutoffs before the first button update. Without this
		// call the pager would show no pages.
		onModelChanged();

        updateButtons();
	}

	private void createWizardModel() {

		// The activity registers itself as listener here and unregisters in onDestroy. Both calls
		// go to the same model instance.
		mWizardModel = new RegisterUserWizardModel(this);
		mWizardModel.registerListener(this);
	}

	@Override
	public void onModelChanged() {
		// Uses the page list from before the refresh below. mReview becomes false only when the
		// current item is the second-to-last page. For example, with 6 pages and the pager on item
		// 4, 6 == 4 + 2, so mReview is false.
		if (mPagerAdapter.getCount() > 0) {
			if (mPageList.size() == mPager.getCurrentItem() + 2)
				mReview = false;
			else
				mReview = true;
		}

		// Refreshes the list first, so the cutoffs and strip count below use the new sequence.
		mPageList = mWizardModel.getCurrentPageSequence();
		updatePagerCutoffs();
		mStepStrip.setPageCount(mPageList.size());
		mPagerAdapter.notifyDataSetChanged();
        updateButtons();

	}

    /**
     * Chooses labels and enabled states from the pager position compared with the adapter's
     * cutoff, valid count and completed count. It must run after updatePagerCutoffs whenever page
     * state changes, or the buttons show stale state.
     */
    private void updateButtons(){
        final int position = mPager.getCurrentItem();
        // False only on the page where updatePagerCutoffs stopped the cutoff.
        boolean advanceEnabled = position != mPagerAdapter.getCutoff();
        // False when the position equals the valid count. That count equals an index only when an
        // incomplete, unsent page stopped the loop there, so the next button is disabled until
        // that page is filled in.
        boolean finishEnabled = position != mPagerAdapter.getValidCount();
        // False when the position equals the completed count, which the loop sets to the index of
        // the first visible page not yet accepted.
        boolean review = position != mPagerAdapter.getCompletedCount();
        int drawable = R.drawable.selectable_background_selector;
        // Both buttons are disabled only while a request runs and the position is not the
        // completed count.
        if(mLoading && review){
            mNextButton.setEnabled(false);
            mNextButton.setBackgroundResource(R.drawable.selectable_background_selector);
            mPrevButton.setEnabled(false);
            mPrevButton.setBackgroundResource(R.drawable.selectable_background_selector);
        }else if(position == 0 && !review) {
            mNextButton.setText(R.string.register);
            TypedValue typedValue = new TypedValue ();
            getTheme().resolveAttribute (android.R.attr.textAppearanceMedium, typedValue, true);
            mNextButton.setTextAppearance(this, (finishEnabled ? R.style.TextAppearanceFinish : typedValue.resourceId));
            mNextButton.setBackgroundResource(finishEnabled ? R.drawable.selectable_background_selector_green : R.drawable.selectable_background_selector);
            mNextButton.setEnabled(finishEnabled);
            mPrevButton.setVisibility(View.GONE);
        }else if(position == 1 && !review){
            mNextButton.setText(R.string.validate);
            TypedValue typedValue = new TypedValue ();
            getTheme().resolveAttribute (android.R.attr.textAppearanceMedium, typedValue, true);
            mNextButton.setTextAppearance(this, (finishEnabled ? R.style.TextAppearanceFinish : typedValue.resourceId));
            mNextButton.setBackgroundResource(finishEnabled ? R.drawable.selectable_background_selector_green : drawable);
            mNextButton.setEnabled(finishEnabled);
            mPrevButton.setVisibility(View.GONE);
        }else if(position == 2){
            mNextButton.setText(R.string.change);
            boolean enable = false;
            // On this page the next button is enabled only while a new PIN is entered and not yet
            // accepted. This throws if the model has no page with that key.
            enable = mWizardModel.findByKey("password").isCompleted() && !mWizardModel.findByKey("password").isSubmitted();
            TypedValue typedValue = new TypedValue ();
            getTheme().resolveAttribute (android.R.attr.textAppearanceMedium, typedValue, true);
            mNextButton.setTextAppearance(this, (enable ? R.style.TextAppearanceFinish : typedValue.resourceId));
            mNextButton.setBackgroundResource(enable ? R.drawable.selectable_background_selector_green : R.drawable.selectable_background_selector);
            mNextButton.setEnabled(enable);
            mPrevButton.setVisibility(View.VISIBLE);
            mPrevButton.setText(R.string.skip);
            mPrevButton.setTextAppearance(this, typedValue.resourceId);
            mPrevButton.setBackgroundResource(R.drawable.selectable_background_selector);
            mPrevButton.setTextAppearance(this, typedValue.resourceId);
            mPrevButton.setEnabled(true);
        }else if(position == 3){
            mNextButton.setText((mReview == true ? R.string.review : R.string.next));
            mNextButton.setBackgroundResource(R.drawable.selectable_background_selector);
            TypedValue typedValue = new TypedValue ();
            getTheme().resolveAttribute (android.R.attr.textAppearanceMedium, typedValue, true);
            mNextButton.setTextAppearance(this, typedValue.resourceId);
            mNextButton.setEnabled(finishEnabled);
            mPrevButton.setVisibility(position <= 3 ? View.INVISIBLE : View.VISIBLE);
        }else if(position == 4 && mPageList.size() > 5 ){
            mNextButton.setText(R.string.review);
            TypedValue typedValue = new TypedValue ();
            getTheme().resolveAttribute (android.R.attr.textAppearanceMedium, typedValue, true);
            mNextButton.setTextAppearance(this, typedValue.resourceId);
            mNextButton.setBackgroundResource(R.drawable.selectable_background_selector);
            mNextButton.setEnabled(review);
            mPrevButton.setVisibility(View.VISIBLE);
            mPrevButton.setText(R.string.prev);
            mPrevButton.setTextAppearance(this, typedValue.resourceId);
            mPrevButton.setBackgroundResource(R.drawable.selectable_background_selector);
            mPrevButton.setTextAppearance(this, typedValue.resourceId);
            mPrevButton.setEnabled(true);
        }else if(position == 5 || position == mPageList.size() - 1){
            mNextButton.setText(R.string.finish);
            mNextButton.setBackgroundResource(R.drawable.selectable_background_selector_green);
            mNextButton.setTextAppearance(this, R.style.TextAppearanceFinish);
            mPrevButton.setVisibility(View.INVISIBLE);
        }else{
            // Covers any other page. The review label follows mReviewMode, and the prev button is
            // shown only beyond position 3.
            mNextButton.setText(mReviewMode ? R.string.review : R.string.next);
            mNextButton.setBackgroundResource(R.drawable.selectable_background_selector);
            TypedValue typedValue = new TypedValue ();
            getTheme().resolveAttribute (android.R.attr.textAppearanceMedium, typedValue, true);
            mNextButton.setTextAppearance(this,typedValue.resourceId);
            mNextButton.setEnabled(advanceEnabled);
            mPrevButton.setVisibility(position > 3 ? View.VISIBLE : View.INVISIBLE);
        }
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Paired with registerListener in createWizardModel, so a destroyed activity no longer
		// receives model callbacks.
		mWizardModel.unregisterListener(this);
	}

	@Override
	protected void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState(outState);
		// Stored under the same "model" key that onCreate reads back into the freshly created
		// model.
		outState.putBundle("model", mWizardModel.save());
	}

    @Override
	public AbstractWizardModel getModel() {
		// Creates the model on demand without registering this activity as its listener. Only
		// createWizardModel registers it.
		return (mWizardModel != null) ? mWizardModel : (mWizardModel = new RegisterUserWizardModel(this));
	}

	@Override
	public void onEditPage( String key ) {
		// Searches backwards from the second-to-last page, so the last page is never a target and
		// the last matching key wins. mJumpingBack is set before the move so onPageSelected keeps
		// review mode.
		for (int i = mPageList.size() - 2; i >= 0; i--) {
			if (mPageList.get(i).getKey().equals(key)) {
				mJumpingBack = true;
				mReviewMode = true;
				mPager.setCurrentItem(i);
				updateButtons();
				break;
			}
		}
	}

	@Override
	public void onPageChanged( Page page ) {
		// The button state at position 2 depends on the password page's completed flag, so each
		// change to that page refreshes the buttons.
		if (page.getKey().equals("password"))
			updateButtons();
		if (mUser == null)
			mUser = sharedPrefs.getUser();
		// Changes on hidden pages do not move the cutoff. The adapter is refreshed only when a
		// cached value actually changed, which avoids needless fragment recreation.
		if (page.isVisible()) {
			if (updatePagerCutoffs()) {
				mPagerAdapter.notifyDataSetChanged();
				updateButtons();
			}
		}
	}

	@Override
	public Page getPage( String key ) {
		// Fragments may ask for their page before onCreate has built the model, so the model is
		// created on first request.
		if (mWizardModel == null)
			createWizardModel();

		return mWizardModel.findByKey(key);
	}

	/**
	 * Determines the position of the {@link ViewPager} beyond which the wizard
	 * should not advance, based on the required and completed state of each
	 * visible wizard page, together with the valid and completed counts. The
	 * values are cached in {@link MyPagerAdapter}.
	 *
	 * @return True if any of the cached values changed.
	 */
	private boolean updatePagerCutoffs() {
		boolean modified = false;

		// When no visible page stops the loop, cutoff stays at size + 1 and getCount then exposes
		// every page. min and max start at the page count and only grow, so they equal a position
		// only when the loop stops early.
		int cutoff = mPageList.size() + 1;
        int min = mPageList.size();
        int max = mPageList.size();
		// Hidden pages are skipped and do not increment min or max.
		for (int i = 0; i < mPageList.size(); i++) {
			Page page = mPageList.get(i);
            if(page.isVisible()) {

                // A page left incomplete and not accepted stops all three values at its index.
                // With visible pages [accepted, open], the loop ends with cutoff = min = max = 1.
                if (!page.isCompleted() && !page.isSubmitted()) {
                    cutoff = min = max = i;
                    break;
                } else {
                    min++;
                }

                // A complete page the server has not accepted stops cutoff and max at its index
                // but leaves min as already incremented for that page, so min can end one higher
                // than max.
                if (!page.isSubmitted()) {
                    cutoff = max = i;
                    break;
                } else {
                    max++;
                }

            }
		}
		// All three values are written together whenever any one differs, so updateButtons always
		// sees a consistent set.
		if (mPagerAdapter.getCutoff() != cutoff || mPagerAdapter.getValidCount() != min || mPagerAdapter.getCompletedCount() != max) {
            mPagerAdapter.setCompletedCount(max);
            mPagerAdapter.setValidCount(min);
			mPagerAdapter.setCutoff(cutoff);
			modified = true;
		}

		return modified;
	}

	public void submitPage( int position, Page page ) {
		// Sets the busy state before the request starts, so updateButtons can disable the buttons.
		// page.setLoading lets the page fragment reflect the pending request.
		setBusy(true);
        updateButtons();
		page.setLoading(true);

        Request pageRequest = null;

		// Positions 1, 2 and 4 read phone, contact phone or password from the stored user, so it
		// is loaded first.
		if(mUser == null)
			mUser = sharedPrefs.getUser();

		switch (position) {
			case 0:
				pageRequest =
						MobileTicketRequestFactory.createType14();
				pageRequest.put("no.dalletro.mobileticket.extras.userName", page.getData().getString("phone"));
				pageRequest.put("no.dalletro.mobileticket.extras.userEmail", page.getData().getString("email"));
                // Each request carries its page key under "page_key" plus its own type. Every
                // response callback uses that key to find the page again.
                pageRequest.put("page_key"+pageRequest.getRequestType(), page.getKey());
				break;
			case 1:
				pageRequest =
						MobileTicketRequestFactory.createType13();
				pageRequest.put("no.dalletro.mobileticket.extras.userName", mUser.phone);
				pageRequest.put("no.dalletro.mobileticket.extras.userPwd", hashPin(page.getData().getString("password")));
                pageRequest.put("page_key"+pageRequest.getRequestType(), page.getKey());
				break;
			case 2:
				pageRequest = new Request(1);
				// Sends the stored credentials, then replaces the stored password with the new
				// hashed PIN inside the user that is sent. The failure callbacks restore the old
				// value from this request's userPwd extra.
				pageRequest.put("no.dalletro.mobileticket.extras.userName", mUser.contactPhone);
				pageRequest.put("no.dalletro.mobileticket.extras.userPwd", mUser.password);
				mUser.password = hashPin(page.getData().getString("password"));
				pageRequest.put("no.dalletro.mobileticket.extras.getUserData", mUser);
                pageRequest.put("page_key"+pageRequest.getRequestType(), page.getKey());
                break;
            case 4:
                // Reached from onActivityResult after a card registration. It sends the stored
                // credentials so the response can carry the card number.
                pageRequest = new Request(0);
                pageRequest.put("no.dalletro.mobileticket.extras.userName", mUser.contactPhone);
                pageRequest.put("no.dalletro.mobileticket.extras.userPwd", mUser.password);
                pageRequest.put("page_key"+pageRequest.getRequestType(), page.getKey());
                break;
            default:
				break;
		}

		// The request is also kept in pendingRequests, which the callbacks check before acting on
		// it.
		requestManager.execute(pageRequest, this);

		pendingRequests.add(pageRequest);
	}

	@Override
	public void onRequestFinished( Request pageRequest, Bundle resultData ) {
		// Clears the busy state for every response, including ones not in pendingRequests.
		setBusy(false);
        if (pendingRequests != null) {
            if (pendingRequests.contains(pageRequest)) {
                int requestType = pageRequest.getRequestType();
                switch (requestType) {
                    case 1: {
                        int code = resultData.getInt("no.dalletro.mobileticket.extras.code");
                        // Only codes 200 and 201 count as success. Any other code restores the old
                        // password, clears the page's loading flag and drops the request from
                        // pendingRequests.
                        if (code == 200 || code == 201) {
                            mUser = resultData.getParcelable("no.dalletro.mobileticket.extras.userAddEditData");
                            showCrouton(getString(R.string.label_change_password), Style.CONFIRM);
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("no.dalletro.mobileticket.extras.userAddEditData", mUser);
                            setResult(Activity.RESULT_OK, returnIntent);
                            completePage(pageRequest.getString("page_key" + requestType), true);
                        } else {
                            if (mUser != null)
                                mUser.password = pageRequest.getString("no.dalletro.mobileticket.extras.userPwd");
                            mWizardModel.findByKey(pageRequest.getString("page_key" + requestType)).setLoading(false);
                            pendingRequests.remove(pageRequest);
                            updateButtons();
                            showCrouton(getString(R.string.dialog_error_server_error_message), Style.ALERT);
                        }
                        break;
                    }
                    case 14: {
                        showCrouton(getString(R.string.registration_succesfull_msg), Style.CONFIRM);
                        mUser = resultData.getParcelable("no.dalletro.mobileticket.extras.userAddEditData");
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("no.dalletro.mobileticket.extras.userAddEditData", mUser);
                        // Returns RESULT_FIRST_USER rather than RESULT_OK, so a caller can tell
                        // this outcome apart from the finishing steps.
                        setResult(RESULT_FIRST_USER, returnIntent);
                        completePage(pageRequest.getString("page_key" + requestType), true);
                        break;
                    }
                    case 13: {
                        mUser = resultData.getParcelable("no.dalletro.mobileticket.extras.userAddEditData");
                        // Persists the returned credentials before the page is completed.
                        sharedPrefs.saveCredentials(mUser.password, mUser.phone, mUser.contactPhone);
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("no.dalletro.mobileticket.extras.userAddEditData", mUser);
                        setResult(Activity.RESULT_OK, returnIntent);
                        completePage(pageRequest.getString("page_key" + requestType), true);
                        break;
                    }
                    case 0: {
                        mUser = resultData.getParcelable("no.dalletro.mobileticket.extras.userAddEditData");
                        sharedPrefs.setPaymentType("payex");
                        sharedPrefs.setPaymentCard(true);
                        Bundle data = new Bundle();
                        data.putString("no.dalletro.android.wizardpager.cardString", mUser.cardNumber);
                        // The card page keeps the card number, and its fragment, when showing, shows
                        // it. If the page key is unknown, the method returns without completing any
                        // page.
                        if (mWizardModel != null) {
                            Page page = mWizardModel.findByKey(pageRequest.getString("page_key" + requestType));
                            if (page != null) {
                                page.setSubmitted(true);
                                page.getData().putString("cardNumber", mUser.cardNumber);
                                // The card string reaches the visible fragment only when that
                                // fragment handles results. Otherwise only the page data carries
                                // it.
                                if (mPagerAdapter.mPrimaryItem instanceof ActivityOnResultFragment)
                                    ((ActivityOnResultFragment) mPagerAdapter.mPrimaryItem).handleResult(data);
                                page.notifyDataChanged();
                                completePage(pageRequest.getString("page_key" + requestType), false);
                            } else {
                                return;
                            }
                        }
                        completePage(pageRequest.getString("page_key" + requestType), false);
                        break;
                    }
                    default: {
                        // Types this activity does not handle go to the base activity.
                        super.onRequestFinished(pageRequest, resultData);
                    }
                }


            }
        }
	}

    /**
     * The PIN as the app keeps and sends it; "" when it cannot be hashed.
     */
    private String hashPin(String pin) {
        try {
            return RRCryptoUtil.hash(pin, 0);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Saves the user, marks the page accepted and recomputes the cutoffs before moving, so the
     * next position is already inside the adapter count.
     */
    private void completePage(String key, boolean advance) {
        // The user is saved even when the key names no page.
        if (mUser != null)
            sharedPrefs.saveUser(mUser);
        Page page = mWizardModel.findByKey(key);
        if (page != null) {
            page.setLoading(false);
            page.setSubmitted(true);
            updatePagerCutoffs();
            mPagerAdapter.notifyDataSetChanged();
            // The card flow passes false and so stays on the same page. The others move on once
            // the cutoff has grown.
            if (advance)
                mPager.setCurrentItem(mPager.getCurrentItem() + 1);
            mPagerAdapter.notifyDataSetChanged();
        }
    }

	@Override
	public void onRequestConnectionError( Request pageRequest, int error ) {
		// Hides the spinner for any connection error, even one for a request that is not pending.
		setSupportProgressBarIndeterminateVisibility(false);

        if (pendingRequests != null) {
            if (pendingRequests.contains(pageRequest)) {
                setBusy(false);
                int requestType = pageRequest.getRequestType();
                // The findByKey result is used without a null check, so the key stored by
                // submitPage must name a model page.
                mWizardModel.findByKey(pageRequest.getString("page_key" + requestType)).setLoading(false);
                switch (requestType) {

                    case 14: {
                        // Only statuses 401, 409 and 500 show a message. Any other status clears
                        // the request silently.
                        switch (error) {
                            case 401:
                                String errorMessage = getString(R.string.dialog_error_user_password_or_id_error_message);
                                showCrouton(errorMessage, Style.ALERT);
                                break;
                            case 409:
                                errorMessage = getString(R.string.registration_existing_user);
                                showCrouton(errorMessage, Style.ALERT);
                                break;
                            case 500:
                                showCrouton("PSWinCom feil - re-direct page", Style.ALERT);
                                break;

                        }

                        break;

                    }

                    case 13: {

                        switch (error) {
                            case 401:
                                String errorMessage = getString(R.string.dialog_error_user_password_or_id_error_message);
                                showCrouton(errorMessage, Style.ALERT);
                                break;

                        }
                        break;
                    }
                    case 1: {
                        // The PIN change failed, so the stored user gets back the password that
                        // was sent as the credential.
                        if (mUser != null)
                            mUser.password = pageRequest.getString("no.dalletro.mobileticket.extras.userPwd");

                        switch (error) {
                            case 401:
                                String errorMessage = getString(R.string.dialog_error_message);
                                showCrouton(errorMessage, Style.ALERT);
                                break;

                        }
                        break;
                    }
                    default:
                        super.onRequestConnectionError(pageRequest, error);
                        // Returning here skips the removal below, so only the base class decides
                        // what happens to such a request.
                        return;

                }
                pendingRequests.remove(pageRequest);
            }
        }
	}

	@Override
	public void onRequestCustomError( Request pageRequest, Bundle resultData ) {
		int requestType = pageRequest.getRequestType();
		// Unlike the other callbacks, this one does not check pendingRequests. It clears the page
		// loading flag and the busy state for every type before choosing a message.
		mWizardModel.findByKey(pageRequest.getString("page_key" + requestType)).setLoading(false);
        setBusy(false);
		if (requestType == 13) {
            showCrouton(getString(R.string.login_error_message_msg), Style.ALERT);
        } else if (requestType == 1) {
            if (mUser != null)
                mUser.password = pageRequest.getString("no.dalletro.mobileticket.extras.userPwd");
            showCrouton(getString(R.string.dialog_error_message), Style.ALERT);
		} else {
			super.onRequestCustomError(pageRequest, resultData);
		}
	}

	@Override
	public void onRequestDataError( Request pageRequest ) {
		// Only a failed PIN change needs the old password restored before the base class handles
		// the error.
		if (pageRequest.getRequestType() == 1 && mUser != null)
			mUser.password = pageRequest.getString("no.dalletro.mobileticket.extras.userPwd");
		super.onRequestDataError(pageRequest);
	}

	/**
	 * Handles the result of the card registration.
	 */
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {

		boolean success = false;
		String message = getString(R.string.register_card_response_register_card_canceled);

		// Each Activity result constant falls through to the provider code next to it, so both
		// share one message. resultCodeFailed keeps the default canceled message.
		switch (resultCode) {
			case RESULT_OK:
				// Registration OK
			case PaymentProviderConfig.resultCodeOk:
				message = getString(R.string.register_card_response_new_card_registered);
				// Refreshes mPageList before it is indexed by the current item, which is then sent
				// as the card page.
				onModelChanged();
				submitPage(4, mPageList.get(mPager.getCurrentItem()));
				success = true;
				break;
			case RESULT_CANCELED:
				// Registration canceled
			case PaymentProviderConfig.resultCodeCanceled:
				message = getString(R.string.register_card_response_register_card_canceled);
				break;
			case PaymentProviderConfig.resultCodeNotOk:
				message = getString(R.string.register_card_response_card_not_accepted);
				break;
			case PaymentProviderConfig.resultCodeError:
				message = getString(R.string.register_card_response_server_error);
				break;
			case PaymentProviderConfig.resultCodePending:
				message = getString(R.string.register_card_response_register_card_denied);
				break;
			case PaymentProviderConfig.resultCodeFailed:
				break;
			default:
				message = getString(R.string.register_card_response_unknown);
				break;
		}
		showCrouton(message, success ? Style.CONFIRM : Style.ALERT);

		// An Intent is always passed on, with the status message bundled under the card key, so
		// the base class and fragments can show the outcome.
		if (data == null) {
			data = new Intent();
		}
		//Add data to the intent
		Bundle extra = new Bundle();
		extra.putString("no.dalletro.android.wizardpager.cardStatusMessage", message);
		data.putExtra("no.dalletro.android.wizardpager.card", extra);

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Sets whether the activity is in the loading state and shows or hides
	 * the loading indicator accordingly.
	 *
	 * @param loading a boolean indicating if loading
	 */
	private void setBusy( boolean loading ) {
		// Stores the flag that updateButtons reads, and drives the indeterminate progress shown in
		// the window.
		mLoading = loading;

		setSupportProgressBarIndeterminateVisibility(loading);
	}

	/**
	 * Exposes only pages up to the cutoff and caches the three values computed by
	 * updatePagerCutoffs. Fragments are built on demand from mPageList.
	 */
	public class MyPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * The fragment on screen, tracked through setPrimaryItem. onRequestFinished passes card
		 * results to it.
		 */
		private Fragment mPrimaryItem;
		private int mCutoff;
        private int mCompletedCount;
        private int mValidCount;

		public MyPagerAdapter( FragmentManager fm ) {
			super(fm);
		}

		@Override
		public Fragment getItem( int position ) {


            // Each call builds a new fragment from the page at that index of the current sequence.
            Fragment fragment = mPageList.get(position).createFragment();
            Log.i("POSTION " + position, "fragment at " + position);

            return fragment;
		}

		@Override
		public int getItemPosition( Object object ) {
			// The visible fragment is kept on notifyDataSetChanged, while every other fragment is
			// dropped and rebuilt from the current sequence.
			if (object == mPrimaryItem) {
				// Re-use the current fragment (its position never changes)
				Log.i("POSTION ITEM", "POSITION_UNCHANGED");
				return POSITION_UNCHANGED;
			}

			Log.i("POSTION ITEM", "POSITION_NONE");
			return POSITION_NONE;
		}

		@Override
		public void setPrimaryItem( ViewGroup container, int position, Object object ) {
			super.setPrimaryItem(container, position, object);
			mPrimaryItem = (Fragment) object;
		}

		@Override
		public int getCount() {
			if (mPageList == null)
				return 0;
			// Shows pages up to and including the cutoff. For example, a cutoff of 2 with 6 pages
			// gives 3, and a cutoff of 7 gives all 6.
			int result = Math.min(mCutoff + 1, mPageList.size());

			Log.i("PAGER COUNT", ": " + result);

			return result;
		}

		public void setCutoff( int cutoff ) {
			// A negative value is stored as Integer.MAX_VALUE rather than kept as a negative
			// cutoff.
			if (cutoff < 0) {
				cutoff = Integer.MAX_VALUE;
			}
            Log.i("SET CUTOFF",": "+cutoff);
			mCutoff = cutoff;
		}

		public int getCutoff() {
			return mCutoff;
		}
        public int getValidCount(){
            return mValidCount;
        }

        public void setValidCount( int cutoff ){
            // Same negative-to-MAX_VALUE rule as setCutoff, so this count is never stored
            // negative.
            if(cutoff < 0){
                cutoff = Integer.MAX_VALUE;
            }
            Log.i("SET VALID",": "+cutoff);
            mValidCount = cutoff;
        }
        public int getCompletedCount(){
            return mCompletedCount;
        }

        public void setCompletedCount( int cutoff ){
            // Same negative-to-MAX_VALUE rule as setCutoff.
            if(cutoff < 0){
                cutoff = Integer.MAX_VALUE;
            }
            Log.i("SET COMPLETED",": "+cutoff);
            mCompletedCount = cutoff;
        }




	}


}
