/*
 * Hosts the web timetable, Fragment_Custom_TimeTable_WebView; Fragment_Products starts it for tool 6003.
 */
package no.dalletro.mobileticket.ui;

import android.os.Bundle;
import android.view.Window;

import no.dalletro.mobileticket.helpers.UiHelper;
import no.dalletro.togital.app.R;

public class Activity_Custom_TimeTable extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragment shows the page loading through the indeterminate progress feature.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        UiHelper.setupActionBar(this);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new Fragment_Custom_TimeTable_WebView()).commit();
        }
    }
}
