/*
 * Drives MainActivity under Robolectric through its user flow: picking an MP3 through the document
 * picker, decoding it with a shadowed MediaExtractor, stepping the pitch, previewing and saving.
 * Each test starts from a fresh activity built in open(). The helpers pick() and save() answer the
 * picker intents the activity starts, then poll the status text until background work replaces the
 * busy message. The expected saved samples come from calling PitchProcessor directly on the mono
 * mix of the stereo input, so the downmix and the shift are checked together.
 */
package com.fenverix

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var activity: MainActivity

    // The two channels differ, but their average is exactly [mono].
    private val mono = ShortArray(3000) { (8000 * sin(it / 7.0)).toInt().toShort() }
    /**
     * This is added to one channel and subtracted from the other, so any downmix that does not
     * average both channels would change the saved samples.
     */
    private val side = ShortArray(3000) { (4000 * cos(it / 3.0)).toInt().toShort() }
    /**
     * Interleaves frames as left = mono+side and right = mono-side, each a little-endian 16-bit
     * sample, so 3000 frames give 12000 bytes. Peaks stay within 12000, inside the 16-bit range.
     */
    private val stereo = ByteBuffer.allocate(mono.size * 4).order(ByteOrder.LITTLE_ENDIAN).apply {
        mono.indices.forEach { putShort((mono[it] + side[it]).toShort()); putShort((mono[it] - side[it]).toShort()) }
    }.array()
    /**
     * This is the stereo 44100 Hz track format handed to the extractor, and the loaded status
     * echoes its rate.
     */
    private val mp3 = MediaFormat.createAudioFormat("audio/mpeg", 44100, 2)

    @Before
    fun open() {
        // setup() takes the activity through create, start and resume, so its views and action bar
        // exist before each test.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun tap(id: Int) = activity.findViewById<TextView>(id).performClick()

    /** Runs the main looper until a worker thread has replaced the status [old]. */
    private fun statusAfter(old: String): String {
        // Tries up to 1000 rounds of 10 ms, about ten seconds, before failing. Idling the main
        // looper each round lets results posted by the worker thread reach the views.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            text(R.id.statusText).let { if (it != old) return it }
            Thread.sleep(10)
        }
        throw AssertionError("status stayed $old")
    }

    /** Picks the file [name], whose only track is [format] carrying [data], and returns the status. */
    private fun pick(name: String, format: MediaFormat, data: ByteArray): String {
        val uri = Uri.fromFile(File(activity.cacheDir, name))
        // Registers the track under the same data source the activity will open for this uri, so
        // the shadow extractor yields this format and data.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(activity, uri, null), format, data)
        // With the permission already granted, the tap goes straight to the picker instead of
        // asking first.
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        tap(R.id.fileNameText)
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.action)
        assertArrayEquals(arrayOf("audio/mpeg", "audio/mp3"), request.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        // Hands back the uri as if the user had chosen the file, which starts decoding off the
        // main thread.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
        return statusAfter("正在解码...")
    }

    /** Saves through the create-document dialog into [out] and returns what was written. */
    private fun save(out: File, title: String = "song升0.5调.mp3"): ByteArray {
        tap(R.id.saveBtn)
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        // The suggested file name carries the current shift, such as 0.5 after one step up.
        assertEquals(title, request.getStringExtra(Intent.EXTRA_TITLE))
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(out)))
        assertEquals("✅ 保存成功！", statusAfter("正在编码..."))
        return out.readBytes()
    }

    @Test
    fun opensAtTheOriginalPitchAndAsksForAFileFirst() {
        assertEquals("当前: 0 个半调（原调）", text(R.id.semitonesText))
        assertNotNull(activity.supportActionBar)
        tap(R.id.upBtn)
        assertEquals("请先选择 MP3 文件", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun choosingAnMp3DecodesIt() {
        assertEquals("已加载，44100Hz", pick("song.mp3", mp3, stereo))
        assertEquals("📁 song.mp3", text(R.id.fileNameText))
    }

    @Test
    fun aFileWithNoAudioTrackFailsToDecode() {
        val video = MediaFormat.createVideoFormat("video/avc", 64, 64)
        assertEquals("解码失败: 没有音频轨道", pick("clip.mp4", video, ByteArray(64)))
    }

    @Test
    fun deniedPermissionStillOpensThePicker() {
        tap(R.id.fileNameText)
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.READ_MEDIA_AUDIO), request.requestedPermissions)
        // Answers the permission request directly with a denial, after which the activity must
        // still show its toast and start the picker.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("需要读取音频文件的权限", ShadowToast.getTextOfLatestToast())
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun stepsShiftByHalfASemitone() {
        pick("song.mp3", mp3, stereo)
        // Up, up, down leaves one net step of half a semitone. Each step is awaited so the next
        // one does not overlap it.
        for (step in listOf(R.id.upBtn, R.id.upBtn, R.id.downBtn)) {
            tap(step)
            assertEquals("已处理 ✓", statusAfter("处理中..."))
        }
        assertEquals("当前: 升 0.5 个半调 ▲", text(R.id.semitonesText))
        tap(R.id.downBtn)
        assertEquals("当前: 0 个半调（原调）", text(R.id.semitonesText))
    }

    @Test
    fun aLateShiftDoesNotReplaceTheNewestStep() {
        // A long silent clip, so the shift down is still running when the step back up lands.
        pick("song.mp3", mp3, ByteArray(2_000_000))
        // Records the live threads before the taps, so the workers they start can be found and
        // joined afterwards.
        val before = Thread.getAllStackTraces().keys
        tap(R.id.downBtn)
        Thread.sleep(20)
        tap(R.id.upBtn)
        (Thread.getAllStackTraces().keys - before).forEach { it.join(10_000) }
        // Runs the results that the joined workers posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("当前: 0 个半调（原调）", text(R.id.semitonesText))
        val wav = ByteBuffer.wrap(save(File(activity.cacheDir, "out.mp3"), "song升0.0调.mp3")).order(ByteOrder.LITTLE_ENDIAN)
        // The 2,000,000 silent bytes are 500,000 stereo frames, saved unshifted as 500,000 mono
        // samples, so the data size at offset 40 is 1,000,000. A stale result from the shift down
        // would have a different length.
        assertEquals(1_000_000, wav.getInt(40))
    }

    @Test
    fun previewPlaysAndStops() {
        pick("song.mp3", mp3, stereo)
        // Playback relies on SpeakerShadow accepting the samples written to the track.
        tap(R.id.playBtn)
        assertEquals("⏹ 停止", text(R.id.playBtn))
        tap(R.id.playBtn)
        assertEquals("▶ 试听", text(R.id.playBtn))
    }

    /** Loads the song, steps up once and returns the samples the app should now save. */
    private fun loadAndStepUp(): ShortArray {
        pick("song.mp3", mp3, stereo)
        tap(R.id.upBtn)
        assertEquals("已处理 ✓", statusAfter("处理中..."))
        // The expected output is the mono average shifted by half a semitone at 44100 Hz, computed
        // without the activity.
        return PitchProcessor.shiftPitch(PitchProcessor.AudioData(44100, 1, mono), 0.5f).samples
    }

    @Test
    fun saveWritesTheShiftedClipAsWavWithoutAnEncoder() {
        tap(R.id.saveBtn)
        // Saving before any step has produced output only raises a toast.
        assertEquals("请先处理音频", ShadowToast.getTextOfLatestToast())
        val shifted = loadAndStepUp()
        // With no MP3 encoder registered, the file written is WAV despite its .mp3 name.
        val wav = ByteBuffer.wrap(save(File(activity.cacheDir, "out.mp3"))).order(ByteOrder.LITTLE_ENDIAN)
        // In the 44-byte WAV header, the channel count sits at 22, the sample rate at 24, bits per
        // sample at 34 and the data size at 40, with samples starting at 44.
        assertEquals("RIFF", String(wav.array(), 0, 4))
        assertEquals(1, wav.getShort(22).toInt())
        assertEquals(44100, wav.getInt(24))
        assertEquals(16, wav.getShort(34).toInt())
        assertEquals(shifted.size * 2, wav.getInt(40))
        wav.position(44)
        assertArrayEquals(shifted, ShortArray(wav.remaining() / 2).also { wav.asShortBuffer().get(it) })
    }

    @Test
    fun saveFeedsTheWholeClipThroughAnMp3Encoder() {
        // Registers a mono 44100 Hz audio/mpeg encoder, so saving takes the encoder path instead
        // of writing WAV.
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("mp3-encoder").setIsEncoder(true)
                .setCapabilities(CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(MediaFormat.createAudioFormat("audio/mpeg", 44100, 1)).build())
                .build())
        val shifted = loadAndStepUp()
        // The host's codec passes bytes through, so the file holds the PCM that went in.
        val pcm = ByteBuffer.allocate(shifted.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        shifted.forEach { pcm.putShort(it) }
        assertArrayEquals(pcm.array(), save(File(activity.cacheDir, "out.mp3")))
    }
}
