/*
 * Tracks whether fragment transactions can be committed. The flag is raised in onCreate, onStart
 * and onResume and dropped in onSaveInstanceState; subclasses check isTransactionSafe before
 * committing.
 */
package no.dalletro.android.libraryandroidbasetheme.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Simple activity that takes care of being transaction safe.
 * Use the isTransactionSafe() method before you commit your fragment.
 */
public abstract class TransactionSafeActivity extends AppCompatActivity
{
    private boolean transactionSafe;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        transactionSafe = true;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        transactionSafe = true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        transactionSafe = true;
    }

    @Override
    protected void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        // A commit after state is saved makes the fragment manager throw IllegalStateException.
        // The flag stays false until the next onStart or onResume.
        transactionSafe = false;
    }

    public boolean isTransactionSafe()
    {
        return transactionSafe;
    }
}
