package ru.pelvivio.clicktovpn;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * Info screen. Its checkbox writes the show-on-start preference through the listener.
 */
public class InfoActivity extends android.support.v7.app.AppCompatActivity {

    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new ShowStartInfoListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_info);

            CheckBox showCheckBox = (CheckBox)findViewById(R.id.noShowInfoCheckBox);
            boolean isChecked = AppPreferences.isShowStartInfo();
            showCheckBox.setChecked(isChecked);
            showCheckBox.setOnCheckedChangeListener(checkedChangeListener);
    }

    public void startApp(View v) {
        Intent intent = getIntent();
        String action = intent.getAction();

        // Only the start-up flow moves on to the main screen. Opened any other way, it just
        // closes.
        if ("ON_START_APP".equals(action)) {
            startActivity(new Intent(this, MainActivity.class));
        }

        finish();
    }
}
