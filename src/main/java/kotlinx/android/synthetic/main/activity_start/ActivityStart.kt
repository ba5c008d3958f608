// Replaces the view accessors that the retired kotlin-android-extensions plugin generated for
// layout activity_start (Kotlin 1.8+ no longer has the plugin). Each one looks its view up by id.
package kotlinx.android.synthetic.main.activity_start

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import pt.xd.kitchendisplay.R

val Activity.toolbar: Toolbar
    get() = findViewById(R.id.toolbar)

val Activity.drawerLayout: DrawerLayout
    get() = findViewById(R.id.drawerLayout)

val Activity.navigationView: NavigationView
    get() = findViewById(R.id.navigationView)

val Activity.fab: FloatingActionButton
    get() = findViewById(R.id.fab)

val Activity.infoText: TextView
    get() = findViewById(R.id.infoText)

val Activity.infoTextContainer: View
    get() = findViewById(R.id.infoTextContainer)
