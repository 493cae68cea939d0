/*
 * Activity base that lets its parent set up transaction tracking, then installs the layout's
 * toolbar as the support action bar if one is there.
 */
package no.dalletro.android.libraryandroidbasetheme.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import no.dalletro.materialmodlibrary.R;

public abstract class BaseActionBarActivity extends TransactionSafeActivity
{
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // If no view with this id exists yet, the toolbar is left alone and no support action bar
        // is set. This happens when the content view is set after this call.
        Toolbar toolbar = (Toolbar) findViewById( R.id.toolbar );
        if ( toolbar != null )
        {
            // Set the action bar toolbar
            this.setSupportActionBar( toolbar );
        }
    }

    @Override
    protected void onPostCreate( Bundle savedInstanceState )
    {
        super.onPostCreate( savedInstanceState );
    }
}
