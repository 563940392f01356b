// Stand-in for the Kotlin Android Extensions synthetic view properties of layout activity_account_balance
// (kotlinx.android.synthetic): that compiler plugin is discontinued and removed from Kotlin.
package kotlinx.android.synthetic.main.activity_account_balance

import android.app.Activity
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.valbetro.app.R

val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)

val Activity.btntnc: TextView get() = findViewById(R.id.btntnc)
