package com.bravolin.app

import android.app.Activity
import android.provider.MediaStore
import com.bravolin.app.stubs.Consent
import com.bravolin.app.stubs.MediaLibrary
import com.bravolin.app.stubs.ScreenFeed
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.nio.ByteBuffer
import java.nio.ByteOrder

@Config(shadows = [ScreenFeed::class])
class RecordingTest : AppTest() {
    private val application get() = shadowOf(RuntimeEnvironment.getApplication())

    /** Taps Record and answers the consent screen with [result]. */
    private fun record(result: Int) {
        ScreenFeed.install()
        activity.record.performClick()
        val asked = shadowOf(activity).nextStartedActivityForResult
        // Only an accepted answer carries a result Intent, as MainActivity requires.
        shadowOf(activity).receiveResult(asked.intent, result, if (result == Activity.RESULT_OK) Consent.granted() else null)
    }

    @Test
    fun recordsTheScreenAndTheVoiceIntoTheMediaLibrary() {
        val library = Robolectric.setupContentProvider(MediaLibrary::class.java, "media")
        launch(noise(1.0) + tone(220.0, 1.0, syllables = true) + noise(3.0))
        record(Activity.RESULT_OK)
        val service = Robolectric.buildService(Recording::class.java, application.nextStartedService).create().startCommand(0, 1)
        assertNotNull(Recording.sink)
        // Five state words mean one whole phrase was heard, processed and talked back while
        // recording.
        assertTrue(waitFor(6.0) { states.size == 5 && states.last() == "listening" })
        activity.record.performClick()
        assertEquals(Recording::class.java.name, application.nextStoppedService.component!!.className)
        // Robolectric does not carry out the stop, so onDestroy is called here to save the video.
        service.destroy()

        assertNull(Recording.sink)
        assertEquals("Video saved to Movies/Recordings", ShadowToast.getTextOfLatestToast())
        val (id, values) = library.entries.entries.single()
        // IS_PENDING 0 means the entry was finished and made visible.
        assertEquals(0, values.getAsInteger(MediaStore.Video.Media.IS_PENDING))
        assertEquals("Movies/Recordings", values.getAsString(MediaStore.Video.Media.RELATIVE_PATH))
        assertEquals("video/mp4", values.getAsString(MediaStore.Video.Media.MIME_TYPE))
        val video = library.file(id).readBytes()
        val voice = ByteBuffer.allocate(882 * 2).order(ByteOrder.LITTLE_ENDIAN)
        // A 20 ms slice, 882 samples taken 200 ms into the played clip, must appear as
        // little-endian 16-bit bytes verbatim in the video file.
        voice.asShortBuffer().put(clips.single(), 10 * 882, 882)
        assertTrue(video.contains(ScreenFeed.FRAME))
        assertTrue(video.contains(voice.array()))
    }

    /**
     * A plain sliding search; a part longer than the array gives an empty range and so false.
     */
    private fun ByteArray.contains(part: ByteArray) =
        (0..size - part.size).any { at -> part.indices.all { this[at + it] == part[it] } }

    @Test
    fun refusedConsentStartsNothing() {
        launch(noise(1.0))
        record(Activity.RESULT_CANCELED)
        // A cancel must never reach startForegroundService.
        assertNull(application.nextStartedService)
    }

    @Test
    fun setupThatFailsIsReportedAndLeavesNoEntry() {
        val library = Robolectric.setupContentProvider(MediaLibrary::class.java, "media")
        // Deleting the folder makes setup fail, and the test expects the fail path of
        // onStartCommand: a toast, stopSelf, a null sink and no entry.
        library.folder.delete()
        launch(noise(1.0))
        record(Activity.RESULT_OK)
        val service = Robolectric.buildService(Recording::class.java, application.nextStartedService).create().startCommand(0, 1)
        assertNull(Recording.sink)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Cannot record the screen"))
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertTrue(library.entries.isEmpty())
    }
}
