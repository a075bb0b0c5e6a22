package com.seldenia;

import android.os.Bundle;

/**
 * One screen of help on the flight screen's controls.
 */
public class HelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first, so BaseActivity applies the saved language before the layout
        // inflates.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }
}
