/*
 * Debug settings screen. onCreate binds the layout views, fills the URL fields from ApiConfig, and
 * sets the shop switch and shop id from AppUtils. The rest of the work goes to two listeners that
 * receive this activity: DebugViewToggleListener reacts to the mock switch, and
 * DebugSaveClickListener to the apply button. Both reach the views through the public lateinit
 * fields, so every field has to be assigned before either listener can fire, which onCreate
 * ensures by binding them first.
 */
package com.synera.cards.client

import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import app.cards.AppUtils
import com.google.android.material.textfield.TextInputLayout
import com.synera.cards.client.view.AccountAuthenticatorActivity
import com.synera.cards.yaowarat.R
import app.config.ApiConfig
import app.listeners.DebugSaveClickListener
import app.listeners.DebugViewToggleListener

class DebugActivity : AccountAuthenticatorActivity() {
    /**
     * These fields are public so the listeners in app.listeners can read and change them. Reading
     * one before onCreate assigns it throws UninitializedPropertyAccessException.
     */
    lateinit var urlInput: EditText
    lateinit var loginUrlInput: EditText
    lateinit var shopIdInput: EditText
    lateinit var shopSwitch: Switch
    lateinit var applyButton: Button
    lateinit var mockSwitch: Switch
    lateinit var uuidInput: EditText
    lateinit var tokenInput: EditText
    lateinit var uidInput: EditText
    lateinit var usernameInput: EditText
    lateinit var homeUrlInput: EditText
    lateinit var uuidLayout: TextInputLayout
    lateinit var tokenLayout: TextInputLayout
    lateinit var uidLayout: TextInputLayout
    lateinit var usernameLayout: TextInputLayout
    /**
     * Assigned to this activity in onCreate, so the listeners can use it as a Context.
     */
    lateinit var context: Context

    companion object {
        const val INITIAL_FLAG = 0x0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_debug)
        urlInput = findViewById(R.id.baseurl)
        loginUrlInput = findViewById(R.id.baseloginurl)
        shopIdInput = findViewById(R.id.shopid)
        shopSwitch = findViewById(R.id.switch1)
        applyButton = findViewById(R.id.button2)
        mockSwitch = findViewById(R.id.switch2)
        uuidInput = findViewById(R.id.uuid)
        uuidLayout = findViewById(R.id.uuid_view)
        tokenInput = findViewById(R.id.token)
        tokenLayout = findViewById(R.id.token_view)
        uidInput = findViewById(R.id.uid)
        uidLayout = findViewById(R.id.uid_view)
        usernameInput = findViewById(R.id.username)
        homeUrlInput = findViewById(R.id.basehomeurl)
        usernameLayout = findViewById(R.id.username_view)

        // The toggle listener is attached before the fields are filled, but onCreate never sets
        // mockSwitch's checked state, so it does not fire during setup.
        mockSwitch.setOnCheckedChangeListener(DebugViewToggleListener(this))
        context = this

        homeUrlInput.setText(ApiConfig.homeUrl)
        urlInput.setText(ApiConfig.baseUrl)
        loginUrlInput.setText(ApiConfig.loginUrl)
        // shopSwitch has no listener attached here, so setting its state only shows the stored
        // value.
        shopSwitch.isChecked = AppUtils.isDebugShop(this)
        shopIdInput.setText(AppUtils.getDebugAppId(this))
        applyButton.setOnClickListener(DebugSaveClickListener(this))
    }
}
