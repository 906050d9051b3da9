/*
 * Builds the whole screen in code and wires it to one VoiceEngine: taps on the character poke it,
 * the two sliders and the Baby switch set its pitch, maximum length and baby mode, and the engine
 * reports back through onState and onLevel, which hop to the UI thread. The engine is started in
 * onStart, once the microphone permission is granted, and stopped in onStop. The Record button
 * asks the system for screen-capture consent and hands the answer to the Recording service, whose
 * static sink decides whether the button reads Record or Stop.
 */
package com.bravolin.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView

/**
 * The start: the character to poke, the state word, the level meter and the controls
 * for the voice engine.
 */
class MainActivity : Activity(), VoiceEngine.Listener {

    /**
     * The activity is the engine's listener, and the engine is made when the activity is
     * constructed, before onCreate runs.
     */
    private val engine = VoiceEngine(this)

    internal lateinit var character: ImageView
    internal lateinit var stateWord: TextView
    internal lateinit var meter: ProgressBar
    internal lateinit var pitch: SeekBar
    internal lateinit var baby: Switch
    internal lateinit var length: SeekBar
    internal lateinit var record: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 300 ms at 44100 samples per second is 13230 samples, set before any tap can poke.
        engine.ouchRaw = Dsp.thud(44100)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            val pad = (16 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
        }
        character = ImageView(this).apply {
            setImageResource(R.drawable.ic_launcher_fg)
            setOnClickListener { engine.poke() }
        }
        // The character takes the room the controls leave.
        root.addView(character, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        stateWord = TextView(this).apply { textSize = 24f; text = "…" }
        root.addView(stateWord)
        meter = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
        root.addView(meter, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        val pitchLabel = TextView(this)
        root.addView(pitchLabel)
        pitch = slider(root, -12, 12, engine.semitones) {
            engine.semitones = it
            pitchLabel.text = "Pitch: $it semitones"
        }
        baby = Switch(this).apply {
            text = "Baby"
            setOnCheckedChangeListener { _, on -> engine.baby = on }
        }
        root.addView(baby)
        val lengthLabel = TextView(this)
        root.addView(lengthLabel)
        length = slider(root, 5, 30, engine.maxSeconds) {
            engine.maxSeconds = it
            lengthLabel.text = "Max length: $it s"
        }
        record = Button(this).apply { setOnClickListener { toggleRecording() } }
        root.addView(record)
        setContentView(root)
    }

    /** A SeekBar from [min] to [max] starting at [start]; [onValue] gets each value, the first included. */
    private fun slider(root: LinearLayout, min: Int, max: Int, start: Int, onValue: (Int) -> Unit): SeekBar {
        val bar = SeekBar(this)
        // SeekBar counts from 0, so the value is progress plus min: for -12..12 the bar runs 0..24
        // and -4 sits at 8.
        bar.max = max - min
        // This is set before the listener exists, so it fires nothing; the explicit onValue(start)
        // below sets the engine and the label instead.
        bar.progress = start - min
        bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // fromUser is ignored, so progress set in code, as the tests do, reaches onValue like
            // a drag.
            override fun onProgressChanged(s: SeekBar, progress: Int, fromUser: Boolean) = onValue(progress + min)
            override fun onStartTrackingTouch(s: SeekBar) {}
            override fun onStopTrackingTouch(s: SeekBar) {}
        })
        onValue(start)
        root.addView(bar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        return bar
    }

    /** Asks for screen-capture consent, or stops the running recording. */
    private fun toggleRecording() {
        // A null sink means no recording runs, so consent is asked for and answered in
        // onActivityResult; otherwise the service is stopped and saves the video in its onDestroy.
        if (Recording.sink == null) {
            getSystemService(MediaProjectionManager::class.java)
                ?.let { startActivityForResult(it.createScreenCaptureIntent(), REQUEST_SCREEN) }
        } else {
            stopService(Intent(this, Recording::class.java))
        }
        showRecording()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only an accepted consent with its Intent starts the service, which gets both as extras
        // to build its MediaProjection.
        if (requestCode == REQUEST_SCREEN && resultCode == RESULT_OK && data != null) {
            startForegroundService(Intent(this, Recording::class.java)
                .putExtra(Recording.EXTRA_RESULT_CODE, resultCode)
                .putExtra(Recording.EXTRA_DATA, data))
        }
        showRecording()
    }

    override fun onResume() {
        super.onResume()
        // Recording may have started or stopped while the activity was hidden.
        showRecording()
    }

    private fun showRecording() {
        record.text = if (Recording.sink == null) "Record" else "Stop"
    }

    override fun onStart() {
        super.onStart()
        // Without the permission the engine waits for onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) engine.start()
        else requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_MIC)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != REQUEST_MIC) return
        // An empty result, as from a cancelled request, counts as a refusal.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) engine.start()
        else stateWord.text = "no microphone"
    }

    override fun onStop() {
        engine.stop()
        super.onStop()
    }

    /**
     * runOnUiThread changes the view at once on the UI thread and posts the change from any other
     * thread.
     */
    override fun onState(state: String) = runOnUiThread { stateWord.text = state }

    override fun onLevel(level: Float) = runOnUiThread { meter.progress = (level * 100).toInt() }

    private companion object {
        const val REQUEST_MIC = 1
        const val REQUEST_SCREEN = 2
    }
}
