package com.dradavia.wallpaper.activities;

import androidx.appcompat.app.AppCompatActivity;

/** The app's main screen, which the wallpaper screens return to. */
public class MainActivity extends AppCompatActivity {
}
