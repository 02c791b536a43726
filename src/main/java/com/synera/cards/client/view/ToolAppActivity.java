package com.synera.cards.client.view;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the screens that show the action bar of their theme (getSupportActionBar() is used
 * right after setContentView).
 */
public class ToolAppActivity extends AppCompatActivity {
}
