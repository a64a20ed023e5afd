/*
 * Checkbox listener that saves the checked state straight away as the preference that decides
 * whether the info screen is shown at app start.
 */
package ru.pelvivio.clicktovpn;

import android.widget.CompoundButton;

class ShowStartInfoListener implements CompoundButton.OnCheckedChangeListener {
    final InfoActivity activity;
    ShowStartInfoListener(InfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        AppPreferences.setShowStartInfo(b);
    }
}
