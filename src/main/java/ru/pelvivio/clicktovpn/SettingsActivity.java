package ru.pelvivio.clicktovpn;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * PreferenceActivity given a support action bar through a delegate created on first use.
 */
public class SettingsActivity extends PreferenceActivity {

	private android.support.v7.a.w delegate;

    private void setupActionBar() {
		android.support.v7.a.a_2 actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.a(true);
	}
	
	private android.support.v7.a.w getDelegate() {
        if (delegate == null) {
            delegate = android.support.v7.a.w.a(this, null);
        }
        return delegate;
    }	
	
	public android.support.v7.a.a_2 getSupportActionBar() {
        return getDelegate().a();
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The delegate calls run before super.onCreate. The fragment then replaces whatever is in
		// the content root.
		getDelegate().g();
        getDelegate().a(savedInstanceState);
		super.onCreate(savedInstanceState);		
		getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
		
		setupActionBar();

        getSupportActionBar().a(getString(R.string.app_name) + " " + getString(R.string.settings_sub_title));
    }
}
