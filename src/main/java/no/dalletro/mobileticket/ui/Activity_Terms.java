/*
 * Shows the end-user terms screen. After the base setup and setCompanyCity, UiHelper sets up the
 * action bar options, the views are looked up, and the eula string resource is rendered as HTML
 * into its text view.
 */
package no.dalletro.mobileticket.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.MenuItem;
import android.widget.TextView;

import no.dalletro.mobileticket.helpers.UiHelper;
import no.dalletro.togital.app.R;

public class Activity_Terms extends BaseActivity  {

    // UI
    private TextView titleView;
    private TextView eulaView;

    ActionBar actionBar;
    private boolean customContent = false;
    private boolean showHomeUp = true;
    private boolean showLogo = false;
    private boolean showTitle = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_terms);

        setCompanyCity();


        actionBar = UiHelper.setupActionBarWithAllOptions(this, customContent, showHomeUp, showLogo, showTitle);
        initViews();
        // Must run after initViews, because it writes into eulaView.
        showEula();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result= false;
        switch (item.getItemId()) {
            case android.R.id.home:
                result = true;
                onBackPressed();
            // The home case falls through to here with result already true, so only other items
            // reach the base class.
            default:
                if(!result) result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void showEula() {
        eulaView.setText(Html.fromHtml(getString(R.string.eula)));
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.textview_eula_title);
        eulaView = (TextView) findViewById(R.id.textVieweula_value);
    }




}
