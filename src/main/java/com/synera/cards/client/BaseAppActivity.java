package com.synera.cards.client;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the card screens; those with their own toolbar set it with setSupportActionBar.
 */
public class BaseAppActivity extends AppCompatActivity {
}
