package stubs

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.sydalio.avldelivery.R
import com.sydalio.avldelivery.utils.ConstantValues
import com.sydalio.avldelivery.utils.Constants
import dalvik.system.CloseGuard
import java.io.InputStreamReader
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app as its users meet it (the README's start command):
 *   mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dtoken=VAN3101
 * The stub server runs in-process, Robolectric is the device: the manifest's launcher activity is
 * started, each activity it starts is started in turn, the token (-Dtoken, default the first
 * vehicle's of data.json) is typed into the token screen and its button pressed, and each screen
 * is printed (activity and its visible texts) when it moves on or has settled.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val token = System.getProperty("token")?.ifBlank { null } ?: firstToken()
        //leak reports go to a phone's log, not its screen (the app leaves its GPS database open)
        CloseGuard.setReporter(object : CloseGuard.Reporter {
            override fun report(message: String?, allocationSite: Throwable?) {}
            override fun report(message: String?) {}
        })
        val server = DeliveryStubServer(0)
        server.start()
        ConstantValues.BASE_URL = "http://127.0.0.1:${server.port}/"
        Constants.GPSUrl = ConstantValues.BASE_URL + "gpsService/saveLocations"
        println("Stub server on ${ConstantValues.BASE_URL}, token $token")
        try {
            val app = RuntimeEnvironment.getApplication()
            val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
            var intent: Intent? = main.setClassName(app, app.packageManager.queryIntentActivities(main, 0).single().activityInfo.name)
            var typed = false
            while (intent != null) {
                @Suppress("UNCHECKED_CAST")
                val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
                val edtToken = activity.findViewById<EditText?>(R.id.edtTokenNo)
                if (edtToken != null && !typed) {
                    typed = true
                    show(activity)
                    edtToken.setText(token)
                    val btnLogin = activity.findViewById<Button>(R.id.btnLogin)
                    println("> typed $token, pressed [${btnLogin.text}]")
                    btnLogin.performClick()
                }
                intent = run(activity)
                show(activity)
            }
        } finally {
            server.stop()
        }
    }

    private fun firstToken(): String = StartApp::class.java.getResourceAsStream("/data.json")!!.use {
        val data = DeliveryStubServer.gson.fromJson(InputStreamReader(it, Charsets.UTF_8), Map::class.java)
        ((data["vehicles"] as List<*>)[0] as Map<*, *>)["token"].toString()
    }

    //Runs the device until the activity starts another (returned) or its texts hold still for 5 s
    private fun run(activity: Activity): Intent? {
        var texts = texts(activity)
        var since = System.currentTimeMillis()
        val end = since + 60000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            shadowOf(activity).nextStartedActivity?.let { return it }
            val now = texts(activity)
            if (now != texts) {
                texts = now
                since = System.currentTimeMillis()
            } else if (System.currentTimeMillis() - since > 5000) return null
            Thread.sleep(20)
        }
        return null
    }

    private fun show(activity: Activity) {
        println("== " + activity.javaClass.name)
        texts(activity).forEach { println("   $it") }
    }

    //Visible texts of the window and of a dialog shown over it
    private fun texts(activity: Activity): List<String> {
        val out = mutableListOf<String>()
        collect(activity.window.decorView, out)
        val dialog: Dialog? = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog.isShowing && dialog.ownerActivity == activity) {
            out += "[dialog]"
            collect(dialog.window!!.decorView, out)
        }
        return out
    }

    private fun collect(view: View, out: MutableList<String>) {
        if (!view.isShown) return
        if (view is TextView) {
            val text = view.text?.toString()?.trim().orEmpty()
            val hint = view.hint?.toString()?.trim().orEmpty()
            when {
                text.isNotEmpty() -> out += (if (view is Button) "[$text]" else text).replace("\n", " / ")
                view is EditText && hint.isNotEmpty() -> out += "<$hint>"
            }
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), out)
    }
}
