/*
 * Shop list screen that keeps its card id across recreation. onCreate reads "cardid_arg" from the
 * saved state when there is one, and otherwise from the launching intent. Both onSaveInstanceState
 * overloads write it back under the same key. The id stays null when neither source has it.
 */
package com.synera.cards.client

import android.os.Bundle
import android.os.PersistableBundle
import androidx.viewpager.widget.ViewPager
import com.synera.cards.client.view.ToolAppActivity
import com.synera.cards.yaowarat.R

class ShopNG : ToolAppActivity() {
    private var cardId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shoplist)
        cardId = if (savedInstanceState != null) {
            savedInstanceState.getString("cardid_arg")
        } else {
            intent.getStringExtra("cardid_arg")
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val shop_tab = findViewById<ViewPager>(R.id.shop_tab)
    }

    /**
     * The system calls this PersistableBundle overload only for activities with a persistable
     * mode. The plain overload below covers the usual save.
     */
    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        outState.putString("cardid_arg", cardId)
        super.onSaveInstanceState(outState, outPersistentState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("cardid_arg", cardId)
        super.onSaveInstanceState(outState)
    }

}
