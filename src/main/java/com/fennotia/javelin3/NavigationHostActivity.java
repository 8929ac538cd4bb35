package com.fennotia.javelin3;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts FirstFragment and SecondFragment: its layout holds the NavHostFragment on their navigation graph.
 */
public class NavigationHostActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout's NavHostFragment moves between the two fragments, so nothing more is set up
        // here.
        setContentView(R.layout.activity_navigation_host);
    }
}
