/*
 * Shows the user profile as a ViewPager with a details page and a tickets page, plus an add-card
 * menu action that opens the Payex payment activity. The details fragment toggles edit mode
 * through getActionBarView. Entering edit mode swaps the action bar to a custom done/discard view,
 * hides the tabs and menu items, and makes the pager adapter report one page; leaving edit mode
 * restores them. AppConfig.App.hideProfileTabs() can also keep the tabs hidden and the pager at
 * one page in either mode.
 */
package no.dalletro.mobileticket.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import no.dalletro.android.toolbox.RR_UIUtils;
import no.dalletro.mobileticket.config.AppConfig;
import no.dalletro.mobileticket.helpers.UiHelper;
import no.dalletro.togital.app.R;

public class Activity_UserProfile extends BaseActivity implements
        ActionBar.TabListener ,
        Fragment_UserProfileDetails.initContextualActionBar {
    MenuItem optionsMenuItem;
    UserProfilePagerAdapter pagerAdapter;
    MenuItem addCardItem;
    MenuItem logoutItem;
    Fragment_UserProfileDetails detailsFragment;
    /**
     * Read by onCreate and by the adapter's getCount. It starts false and is changed only in
     * getActionBarView.
     */
    private boolean inEditMode;
    private static final int TAB_PROFILE = 0;
    private static final int TAB_TICKETS = 1;
    Bundle fragmentArguments;
    ViewPager viewPager;
    ActionBar actionBar;
    private LinearLayout tabHolder;
    boolean tabsEnabled = true;

    /**
     * These four flags are passed to UiHelper.setupActionBarWithAllOptions in onCreate.
     */
    private boolean showBackArrow = false;
    private boolean showTitle = true;
    private boolean showSubtitle = false;
    private boolean showLogo = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        actionBar = UiHelper.setupActionBarWithAllOptions(Activity_UserProfile.this, showBackArrow, showTitle, showSubtitle, showLogo);

        setSupportProgressBarIndeterminateVisibility(false);
        setSupportProgressBarVisibility(false);
        actionBar.setSubtitle(sharedPrefs.getPhoneNumber());


        // The intent arguments are kept so the adapter can give them to every page fragment it
        // creates.
        fragmentArguments = intentToFragmentArguments(getIntent());

        viewPager = (ViewPager) findViewById(R.id.ViewPager_UserProfileAct);
        pagerAdapter = new UserProfilePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // 4 dp is converted to pixels for the screen density, so at density 2.0 the page margin is
        // 8 px.
        int pageMarginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        viewPager.setPageMargin(pageMarginPx);


        final TabLayout tabLayout = (TabLayout) findViewById(R.id.userprofile_tabs);
        tabHolder = (LinearLayout) findViewById(R.id.linearlayout_tabholder);

        // The tab holder is hidden when the configuration hides profile tabs. Otherwise the tab
        // layout gets fixed mode, accent colours, a white background and a 6 dp indicator.
        if(AppConfig.App.hideProfileTabs() || inEditMode){
            tabHolder.setVisibility(View.GONE);
        }else {
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
            tabLayout.setTabTextColors(ContextCompat.getColor(this, R.color.divider_color), ContextCompat.getColor(this, R.color.color_accent));
            tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this, R.color.color_accent));
            tabLayout.setBackgroundColor(getResources().getColor(android.R.color.white));
            tabLayout.setSelectedTabIndicatorHeight(RR_UIUtils.dpToPx(this, 6));
            tabLayout.setupWithViewPager(viewPager);
        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.user_profile, menu);
        addCardItem = menu.findItem(R.id.action_add_card);
        logoutItem = menu.findItem(R.id.action_main_logout);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_add_card:
                final Intent cardsIntent = new Intent(Activity_UserProfile.this, Activity_Payment_Payex.class);
                startActivityForResult(cardsIntent, 4096);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The add-card item starts the payment from here; the details page shows its result.
        if (requestCode == 4096 && detailsFragment != null) {
            detailsFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Moves the pager to the index returned by tab.getPosition().
        viewPager.setCurrentItem(tab.getPosition());
    }
    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft){
    }
    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft){

    }

    /**
     * The page count follows the same hide and edit mode rules as the tab holder, so pages and
     * tabs stay consistent.
     */
    public class UserProfilePagerAdapter extends FragmentPagerAdapter {
        private final int[] tabTitles = {R.string.my_profile_tab1_title, R.string.my_profile_tab2_title};

        public UserProfilePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            Fragment fragment = null;
            switch (pos) {
                case TAB_PROFILE:
                    fragment = detailsFragment = new Fragment_UserProfileDetails();
                    break;
                case TAB_TICKETS:
                    fragment = new Fragment_UserProfileTickets();
                    break;
            }
            if (fragmentArguments != null) {
                fragment.setArguments(fragmentArguments);
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            if (position == TAB_PROFILE) {
                detailsFragment = (Fragment_UserProfileDetails) item;
            }
            return item;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // position indexes tabTitles directly, so only 0 and 1 are valid.
            return Activity_UserProfile.this.getString(tabTitles[position]);
        }

        @Override
        public int getCount() {
            if(AppConfig.App.hideProfileTabs() || inEditMode){
                return 1;
            }else {
                return tabTitles.length;
            }
        }
    }

    @Override
    public View getActionBarView(boolean editModeEnabled) {
        inEditMode = editModeEnabled;
        View customView = null;

        if (editModeEnabled) {
            actionBar.setCustomView(R.layout.actionbar_custom_view_done_discard);
            customView = actionBar.getCustomView();

            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            pagerAdapter.notifyDataSetChanged();
            tabHolder.setVisibility(View.GONE);
            if (addCardItem != null) {
                addCardItem.setVisible(false);
            }
            if (logoutItem != null) {
                logoutItem.setVisible(false);
            }

        } else {
            actionBar.setDisplayHomeAsUpEnabled(true);


            this.actionBar.setDisplayShowCustomEnabled(false);
            this.actionBar.setDisplayShowTitleEnabled(true);

            //Replace with the correct phone number
            this.actionBar.setSubtitle(this.sharedPrefs.getPhoneNumber());
            pagerAdapter.notifyDataSetChanged();
            // The tabs are shown again only when the configuration does not hide them.
            if(!AppConfig.App.hideProfileTabs()){
                tabHolder.setVisibility(View.VISIBLE);
            }
            if (addCardItem != null) {
                addCardItem.setVisible(true);
            }
            if (logoutItem != null) {
                logoutItem.setVisible(true);
            }
        }
        return customView;
    }
}
