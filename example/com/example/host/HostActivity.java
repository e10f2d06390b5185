package com.example.host;

import androidx.appcompat.app.AppCompatActivity;

/** The host app's own activity, the one the Flutter engine would draw in; the plugins are attached to it. */
public class HostActivity extends AppCompatActivity {
}
