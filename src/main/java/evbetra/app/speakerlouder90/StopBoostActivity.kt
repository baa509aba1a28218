package evbetra.app.speakerlouder90

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Opened by the Stop button of the simple screen: it tells the user that the boost is stopped and
 * returns. The boost itself is zeroed by the fragment that started it.
 */
class StopBoostActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val message = TextView(this)
        message.setText(R.string.boost_stopped)
        message.gravity = Gravity.CENTER
        message.textSize = 24f
        setContentView(message)
        setResult(RESULT_OK)
        Handler(Looper.getMainLooper()).postDelayed({ finish() }, SHOW_MILLIS)
    }

    companion object {
        private const val SHOW_MILLIS = 1500L
    }
}
