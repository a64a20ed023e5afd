package ru.pelvivio.clicktovpn;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * PreferenceActivity given a support action bar through a delegate created on first use.
 */
public class SettingsActivity extends PreferenceActivity {

	private android.support.v7.app.AppCompatDelegate delegate;

    private void setupActionBar() {
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);
	}
	
	private android.support.v7.app.AppCompatDelegate getDelegate() {
        if (delegate == null) {
            delegate = android.support.v7.app.AppCompatDelegate.create(this, null);
        }
        return delegate;
    }	
	
	public android.support.v7.app.ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The delegate calls run before super.onCreate. The fragment then replaces whatever is in
		// the content root.
		getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
		super.onCreate(savedInstanceState);		
		getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
		
		setupActionBar();

        getSupportActionBar().setTitle(getString(R.string.app_name) + " " + getString(R.string.settings_sub_title));
    }
}
