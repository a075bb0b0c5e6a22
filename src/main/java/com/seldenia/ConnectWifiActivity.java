package com.seldenia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The start screen: asks the user to join the drone's Wi-Fi and opens the flight screen.
 */
public class ConnectWifiActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_wifi);
    }

    /**
     * Public with one View parameter, the form an android:onClick attribute in a layout calls.
     */
    public void onFly(View v) {
        startActivity(new Intent(this, UAVActivity.class));
    }
}
