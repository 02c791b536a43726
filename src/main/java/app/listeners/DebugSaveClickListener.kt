/*
 * Saves the debug screen's inputs and applies them. Each URL and shop value is written to the
 * private "debugconfig" preferences with a blocking commit, and the ApiConfig globals are updated.
 * If the mock switch is off, a relaunch of the welcome screen is scheduled and the process exits,
 * so the app starts again with the new settings. If it is on, the typed uuid, token, username and
 * uid are stored as this app's account, other accounts of that type are removed, and sync is
 * turned on.
 */
package app.listeners

import android.accounts.Account
import android.accounts.AccountManager
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import app.cards.AppUtils
import app.config.ApiConfig
import com.synera.cards.client.DebugActivity
import com.synera.cards.client.WelcomeActivity
import com.synera.cards.yaowarat.R

class DebugSaveClickListener(private val activity: DebugActivity?) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The activity is asserted non-null here, so a null activity throws before anything is
        // saved. Later lines rely on the resulting smart cast.
        val editor = activity!!.context.getSharedPreferences("debugconfig", Context.MODE_PRIVATE).edit()
        editor.putString("baseurl", activity.urlInput.text.toString())
        editor.commit()
        val homeUrlEditor = activity.context.getSharedPreferences("debugconfig", Context.MODE_PRIVATE).edit()
        homeUrlEditor.putString("clientbaseurl", activity.homeUrlInput.text.toString())
        homeUrlEditor.commit()
        val loginUrlEditor = activity.context.getSharedPreferences("debugconfig", Context.MODE_PRIVATE).edit()
        loginUrlEditor.putString("baseloginurl", activity.loginUrlInput.text.toString())
        loginUrlEditor.commit()
        // Order matters: clientJsonUrl reads ApiConfig.baseUrl before the next line reassigns it.
        ApiConfig.clientJsonUrl = AppUtils.getDebugBaseUrl(activity, ApiConfig.baseUrl) + "clientjson"
        ApiConfig.baseUrl = AppUtils.getDebugBaseUrl(activity, ApiConfig.baseUrl)
        // homeUrl takes the raw input text, while baseUrl is passed through
        // AppUtils.getDebugBaseUrl.
        ApiConfig.homeUrl = activity.homeUrlInput.text.toString()
        val shopEditor = activity.context.getSharedPreferences("debugconfig", Context.MODE_PRIVATE).edit()
        shopEditor.putString("debugappid", activity.shopIdInput.text.toString())
        shopEditor.commit()
        val shopSwitchEditor = activity.context.getSharedPreferences("debugconfig", Context.MODE_PRIVATE).edit()
        // The shop flag is stored as a boolean, so "debugisshop" must be read back with
        // getBoolean.
        shopSwitchEditor.putBoolean("debugisshop", activity.shopSwitch.isChecked)
        shopSwitchEditor.commit()
        if (!activity.mockSwitch.isChecked) {
            // Schedule a relaunch of the app, then kill the process so the new settings are loaded
            val intent = Intent(activity.applicationContext, WelcomeActivity::class.java)
            // Request code 12 with FLAG_CANCEL_CURRENT cancels any earlier matching pending
            // relaunch before creating this one.
            val pendingIntent = PendingIntent.getActivity(activity.applicationContext, 12, intent, PendingIntent.FLAG_CANCEL_CURRENT)
            val mgr = activity.applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
            mgr!!.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent)
            // The process ends at once. The alarm set 100 ms ahead then starts WelcomeActivity in
            // a fresh process.
            System.exit(0)
        } else {
            // In mock mode the uuid goes to the default shared preferences, not to "debugconfig".
            val muuidEditor = PreferenceManager.getDefaultSharedPreferences(activity.context).edit()
            muuidEditor.putString("muuid", activity.uuidInput.text.toString())
            muuidEditor.commit()
            val imToken = activity.tokenInput.text.toString()
            val imUserName = activity.usernameInput.text.toString()
            val imUid = activity.uidInput.text.toString()
            val accountType = activity.getString(R.string.account_type)
            val thisAccount = Account(imUserName, accountType)
            val mAccountManager = AccountManager.get(activity)
            // An empty token skips AppUtils.setToken, but it is still put in the result bundle and
            // the account user data below.
            if (imToken.isNotEmpty()) {
                AppUtils.setToken(activity, imToken)
            }
            // Removes every other account of this app's type. With no callback, removal runs
            // asynchronously and is not awaited.
            val accounts = AccountManager.get(activity).accounts
            for (i in accounts.indices) {
                // Accounts are matched by type string and compared with Account equality (name and
                // type), so the typed account itself is kept.
                if (accounts[i].type.intern() == (activity.getString(R.string.account_type)) && accounts[i] != thisAccount) {
                    AccountManager.get(activity).removeAccount(accounts.get(i), null, null)
                }
            }
            // This bundle is handed back as the authenticator result. The password is always empty
            // and the auth token is the typed token.
            val result = Bundle()
            result.putString(AccountManager.KEY_ACCOUNT_NAME, thisAccount.name)
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, thisAccount.type)
            result.putString("callerUid", imUid)
            result.putString(AccountManager.KEY_PASSWORD, "")
            result.putString(AccountManager.KEY_AUTHTOKEN, imToken)
            activity.setAccountAuthenticatorResult(result)
            // addAccountExplicitly returns false if the account already exists. That result is
            // ignored, so the user data below is set either way.
            mAccountManager.addAccountExplicitly(thisAccount, "", null)
            mAccountManager.setUserData(thisAccount, "token", imToken)
            mAccountManager.setUserData(thisAccount, "uid", imUid)
            // Sync is enabled for the account under the authority named by the account type, and
            // the global master sync switch is turned on as well.
            ContentResolver.setIsSyncable(thisAccount, accountType, 1)
            ContentResolver.setMasterSyncAutomatically(true)
            ContentResolver.setSyncAutomatically(thisAccount, accountType, true)
            val b = Bundle()
            // The poll frequency is in seconds, so 1000L means a sync about every 16.7 minutes
            // (1000 / 60). The extras bundle is empty.
            ContentResolver.addPeriodicSync(
                    thisAccount,
                    accountType,
                    b, 1000L
            )
        }
    }
}
