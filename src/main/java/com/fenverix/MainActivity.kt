/*
 * Lets the user pick an MP3, decode it to mono 16-bit samples, shift its pitch in half-semitone
 * steps through PitchProcessor, play the result and save it. A picked URI goes through
 * loadAndDecode and decodeMp3 into originalAudio, and processedAudio starts as that same clip.
 * Each up or down tap runs reprocess on originalAudio and replaces processedAudio with the result.
 * Play hands processedAudio to a static AudioTrack, and save encodes it to the URI chosen in the
 * save dialog. Work runs on plain threads whose results come back through runOnUiThread, and the
 * UI-thread checks there drop any result that is no longer current.
 */
package com.fenverix

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.util.Log
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

class MainActivity : AppCompatActivity() {

    private lateinit var fileNameText: TextView
    private lateinit var semitonesText: TextView
    private lateinit var statusText: TextView
    private lateinit var downBtn: TextView
    private lateinit var upBtn: TextView
    private lateinit var playBtn: TextView
    private lateinit var saveBtn: TextView

    /**
     * The decoded clip every shift starts from; it is only replaced by a newer decode, never by a
     * shift result.
     */
    private var originalAudio: PitchProcessor.AudioData? = null
    /**
     * What play and save use: the decoded clip itself at first, then the latest current shift
     * result.
     */
    private var processedAudio: PitchProcessor.AudioData? = null
    /**
     * Moves in steps of 0.5, which a Float holds exactly, so the equality checks in reprocess and
     * updateDisplay stay reliable after any number of taps.
     */
    private var currentSemitones: Float = 0f
    private var isPlaying = false
    private var audioTrack: AudioTrack? = null
    /**
     * Latest picked document, set before decoding starts so that an older decode finishing later
     * can be recognised and dropped.
     */
    private var selectedUri: Uri? = null

    companion object {
        private const val TAG = "FenveRix"
    }

    // ── SAF 文件选择器 ──────────────────────────────────────────────────────
    private val pickFileLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        uri ?: return@registerForActivityResult
        // Recorded first, so the check in loadAndDecode throws away results from any earlier pick.
        selectedUri = uri
        fileNameText.text = "📁 ${getFileName(uri) ?: "未知文件"}"
        currentSemitones = 0f
        // Clearing this blocks saving until the new file has decoded; originalAudio still holds
        // the previous clip until then.
        processedAudio = null
        statusText.text = "正在解码..."
        loadAndDecode(uri)
    }

    private val saveFileLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.CreateDocument("audio/mpeg")
    ) { uri: Uri? ->
        uri ?: return@registerForActivityResult
        // The stream is opened on the worker thread inside saveProcessedAudio, not here.
        saveProcessedAudio(uri)
    }

    // ── 权限请求 ──────────────────────────────────────────────────────────
    private val requestAudioPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            openFilePicker()
        } else {
            toast("需要读取音频文件的权限")
            // 依然尝试打开
            openFilePicker()
        }
    }

    // ──────────────────────────────────────────────────────────────────────
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        fileNameText   = findViewById(R.id.fileNameText)
        semitonesText  = findViewById(R.id.semitonesText)
        statusText     = findViewById(R.id.statusText)
        upBtn          = findViewById(R.id.upBtn)
        downBtn        = findViewById(R.id.downBtn)
        playBtn        = findViewById(R.id.playBtn)
        saveBtn        = findViewById(R.id.saveBtn)

        updateDisplay()

        // 点击文件名区域 → 选择 MP3
        fileNameText.setOnClickListener {
            checkAudioPermissionAndPick()
        }

        downBtn.setOnClickListener {
            // Shifting needs a decoded clip; without one the step is left unchanged.
            if (originalAudio == null) { toast("请先选择 MP3 文件"); return@setOnClickListener }
            // Each tap moves half a semitone and starts a fresh shift from the original, so steps
            // do not compound. For example, three up taps give 1.5.
            currentSemitones -= 0.5f
            reprocess()
        }

        upBtn.setOnClickListener {
            if (originalAudio == null) { toast("请先选择 MP3 文件"); return@setOnClickListener }
            currentSemitones += 0.5f
            reprocess()
        }

        playBtn.setOnClickListener { togglePlay() }

        saveBtn.setOnClickListener {
            if (processedAudio == null) { toast("请先处理音频"); return@setOnClickListener }
            openSaveDialog()
        }
    }

    // ── 权限检查 + 文件选择 ───────────────────────────────────────────────
    private fun checkAudioPermissionAndPick() {
        // In both branches the picker opens at once if the permission is already granted.
        // Otherwise the request is launched, and the rationale case only adds a toast before it;
        // the launcher callback opens the picker whatever the answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+ 需要 READ_MEDIA_AUDIO
            when {
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO)
                        == PackageManager.PERMISSION_GRANTED -> openFilePicker()
                shouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_AUDIO) -> {
                    toast("需要读取音频文件的权限以选择 MP3")
                    requestAudioPermissionLauncher.launch(Manifest.permission.READ_MEDIA_AUDIO)
                }
                else -> requestAudioPermissionLauncher.launch(Manifest.permission.READ_MEDIA_AUDIO)
            }
        } else {
            // Android 12 及以下需要 READ_EXTERNAL_STORAGE
            when {
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED -> openFilePicker()
                shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) -> {
                    toast("需要读取存储的权限以选择 MP3")
                    requestAudioPermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
                }
                else -> requestAudioPermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        }
    }

    private fun openFilePicker() {
        // Both MIME spellings are listed so the picker offers files tagged with either.
        pickFileLauncher.launch(arrayOf("audio/mpeg", "audio/mp3"))
    }

    private fun openSaveDialog() {
        // Falls back to "output" when nothing was picked or no name can be resolved.
        val name = selectedUri?.let { getFileName(it) } ?: "output"
        // Uses the Float text form. For example, "song.mp3" at 1.5 suggests "song升1.5调.mp3", at
        // -1.0 it suggests "song降1.0调.mp3", and at 0 it suggests "song升0.0调.mp3".
        val semitoneStr = if (currentSemitones >= 0) "升${currentSemitones}调" else "降${-currentSemitones}调"
        val suggestion = name.replace(".mp3", "").replace(".MP3", "") + semitoneStr + ".mp3"
        saveFileLauncher.launch(suggestion)
    }

    // ── 播放 ──────────────────────────────────────────────────────────────
    private fun togglePlay() {
        // A second tap while playing only stops playback.
        if (isPlaying) { stopPlayback(); return }
        val audio = processedAudio ?: return
        // Releases any earlier track before a new one is built, so at most one AudioTrack is held.
        stopPlayback()
        val bufSize = AudioTrack.getMinBufferSize(
            audio.sampleRate,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        try {
            // In static mode the buffer must hold the whole clip at 2 bytes per sample. For
            // example, 10 s at 44100 Hz is 441000 samples, or 882000 bytes, usually far above the
            // minimum buffer size.
            audioTrack = AudioTrack(
                AudioManager.STREAM_MUSIC, audio.sampleRate,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                maxOf(bufSize, audio.samples.size * 2),
                AudioTrack.MODE_STATIC
            ).also {
                it.write(audio.samples, 0, audio.samples.size)
                it.play()
            }
            isPlaying = true
            playBtn.text = "⏹ 停止"
        } catch (e: Exception) {
            Log.e(TAG, "Playback failed", e)
            toast("播放失败: ${e.message}")
        }
    }

    private fun stopPlayback() {
        // Stop or release may throw on a track in a bad state; the error is ignored so the fields
        // below are still reset.
        try { audioTrack?.stop(); audioTrack?.release() } catch (_: Exception) {}
        audioTrack = null
        isPlaying = false
        playBtn.text = "▶ 试听"
    }

    // ── 工具 ──────────────────────────────────────────────────────────────
    private fun getFileName(uri: Uri): String? {
        // Uses the provider's display name when that column exists and is not null. If the query
        // gives no cursor or no name, the URI's last path segment is used.
        contentResolver.query(uri, null, null, null, null)?.use {
            val col = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            it.moveToFirst()
            val name = if (col >= 0) it.getString(col) else uri.lastPathSegment
            if (name != null) return name
        }
        return uri.lastPathSegment
    }

    private fun loadAndDecode(uri: Uri) {
        // Decoding runs off the UI thread; every field write happens in the runOnUiThread block.
        Thread {
            try {
                val audio = decodeMp3(uri)
                runOnUiThread {
                    // Only the newest pick is kept, and it starts at the original pitch whatever
                    // was tapped while it decoded.
                    if (uri != selectedUri) return@runOnUiThread
                    originalAudio  = audio
                    processedAudio = audio
                    currentSemitones = 0f
                    statusText.text = "已加载，${audio.sampleRate}Hz"
                    updateDisplay()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Decode failed", e)
                // On failure the previously loaded clip, if any, stays in originalAudio.
                runOnUiThread { statusText.text = "解码失败: ${e.message}" }
            }
        }.start()
    }

    // ── 解码 ──────────────────────────────────────────────────────────────
    private fun decodeMp3(uri: Uri): PitchProcessor.AudioData {
        val extractor = MediaExtractor()
        var decoder: MediaCodec? = null
        // The extractor and decoder are released whether decoding ends or fails.
        try {
            extractor.setDataSource(this, uri, null)

            var idx = -1; var mime = ""
            // Takes the first track whose MIME type starts with "audio/".
            for (i in 0 until extractor.trackCount) {
                val m = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME) ?: ""
                if (m.startsWith("audio/")) { idx = i; mime = m; break }
            }
            if (idx < 0) throw Exception("没有音频轨道")
            extractor.selectTrack(idx)

            val format     = extractor.getTrackFormat(idx)
            val sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            val channels   = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)

            decoder = MediaCodec.createDecoderByType(mime)
            decoder.configure(format, null, null, 0)
            decoder.start()

            val buf = ByteArrayOutputStream()
            val info = MediaCodec.BufferInfo()
            var eos = false

            // Each pass feeds at most one input buffer and drains at most one output buffer, each
            // waiting up to 10 ms. Negative output indices, such as format changes or timeouts,
            // are skipped, and the loop ends only when the decoder emits a buffer flagged end of
            // stream.
            while (!eos) {
                val inIdx = decoder.dequeueInputBuffer(10_000)
                if (inIdx >= 0) {
                    val inBuf = decoder.getInputBuffer(inIdx)!!
                    val sz = extractor.readSampleData(inBuf, 0)
                    // A negative size means the extractor has no samples left, so an empty buffer
                    // flagged end of stream is queued.
                    if (sz < 0) { decoder.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM) }
                    else { decoder.queueInputBuffer(inIdx, 0, sz, extractor.sampleTime, 0); extractor.advance() }
                }
                val outIdx = decoder.dequeueOutputBuffer(info, 10_000)
                if (outIdx >= 0) {
                    val out = decoder.getOutputBuffer(outIdx)!!
                    // Only the valid range from info.offset for info.size bytes is copied out
                    // before the buffer goes back to the codec.
                    if (info.size > 0) { val pcm = ByteArray(info.size); out.position(info.offset); out.get(pcm); buf.write(pcm) }
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) eos = true
                    decoder.releaseOutputBuffer(outIdx, false)
                }
            }

            decoder.stop()

            // The collected bytes are read as little-endian 16-bit samples; an odd trailing byte
            // would not form a sample.
            val shorts = ByteBuffer.wrap(buf.toByteArray())
                .order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().let { ShortArray(it.remaining()).also { s -> it.get(s) } }

            // 多声道时取前两个声道的平均值混成单声道
            val mono = if (channels >= 2) ShortArray(shorts.size / 2) { ((shorts[it*2] + shorts[it*2+1]) / 2).toShort() } else shorts
            Log.d(TAG, "Decoded: ${mono.size} samples @ ${sampleRate}Hz")
            // The result is always reported as one channel at the track's sample rate.
            return PitchProcessor.AudioData(sampleRate, 1, mono)
        } finally { decoder?.release(); extractor.release() }
    }

    // ── 变调 ──────────────────────────────────────────────────────────────
    private fun reprocess() {
        val orig = originalAudio ?: return
        // Snapshot of the step this job works on, compared again when the result comes back.
        val semitones = currentSemitones
        statusText.text = "处理中..."
        updateDisplay()
        Thread {
            try {
                // Each tap starts its own thread, so several shifts can run at once.
                val shifted = PitchProcessor.shiftPitch(orig, semitones)
                runOnUiThread {
                    // Shifts can finish out of order, so a result is kept only while its clip and
                    // step are still the current ones.
                    if (orig !== originalAudio || semitones != currentSemitones) return@runOnUiThread
                    processedAudio = shifted
                    statusText.text = "已处理 ✓"; updateDisplay()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Pitch shift failed", e)
                runOnUiThread { statusText.text = "处理失败: ${e.message}" }
            }
        }.start()
    }

    // ── 编码保存 ──────────────────────────────────────────────────────────
    private fun saveProcessedAudio(uri: Uri) {
        val audio = processedAudio ?: return
        // Disabled until encoding ends, on both the success and the failure path, so one save runs
        // at a time.
        statusText.text = "正在编码..."; saveBtn.isEnabled = false
        Thread {
            try {
                // use returns Unit, which is not null, so the elvis only fires when
                // openOutputStream itself returns null.
                contentResolver.openOutputStream(uri)?.use { encodeToMp3(audio, it) }
                    ?: throw Exception("无法写入文件")
                runOnUiThread { statusText.text = "✅ 保存成功！"; saveBtn.isEnabled = true }
            } catch (e: Exception) {
                Log.e(TAG, "Save failed", e)
                runOnUiThread { statusText.text = "保存失败: ${e.message}"; saveBtn.isEnabled = true }
            }
        }.start()
    }

    // 若无 MP3 编码器则退回写入 WAV
    private fun encodeToMp3(audio: PitchProcessor.AudioData, os: java.io.OutputStream) {
        var encoderName: String? = null; var mime = MediaFormat.MIMETYPE_AUDIO_AAC
        // Scans encoders for the first one that lists audio/mpeg. The inner break leaves only the
        // type loop, and the check below ends the codec scan.
        for (info in MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos) {
            if (!info.isEncoder) continue
            for (t in info.supportedTypes) if (t.equals("audio/mpeg", true)) { encoderName = info.name; mime = "audio/mpeg"; break }
            if (encoderName != null) break
        }
        // With no such encoder, plain WAV bytes are written to the chosen document instead.
        if (encoderName == null) { writeWav(audio, os); return }

        val format = MediaFormat.createAudioFormat(mime, audio.sampleRate, audio.channels).apply {
            setInteger(MediaFormat.KEY_BIT_RATE, 128_000)
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
        }
        val encoder = MediaCodec.createByCodecName(encoderName)
        // The encoder is released even when encoding or writing fails.
        try {
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            encoder.start()

            val pcmBytes = ByteArray(audio.samples.size * 2)
            // Converts the samples to little-endian 16-bit PCM bytes for the encoder input.
            ByteBuffer.wrap(pcmBytes).order(ByteOrder.LITTLE_ENDIAN).also { bb -> audio.samples.forEach { bb.putShort(it) } }

            val info = MediaCodec.BufferInfo(); var off = 0
            while (true) {
                val inIdx = encoder.dequeueInputBuffer(10_000)
                if (inIdx >= 0) {
                    val inBuf = encoder.getInputBuffer(inIdx)!!
                    val rem = pcmBytes.size - off
                    // Copies as much as fits in the input buffer. Once every byte has been queued,
                    // the next free input buffer carries end of stream instead.
                    if (rem > 0) { val len = minOf(inBuf.capacity(), rem); inBuf.put(pcmBytes, off, len); off += len; encoder.queueInputBuffer(inIdx, 0, len, System.nanoTime()/1000, 0) }
                    else encoder.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                }
                val outIdx = encoder.dequeueOutputBuffer(info, 10_000)
                if (outIdx >= 0) {
                    val out = encoder.getOutputBuffer(outIdx)!!
                    // Each output buffer's bytes are written to the stream as they are, in the
                    // order the encoder emits them.
                    val data = ByteArray(info.size); out.position(info.offset); out.get(data); os.write(data)
                    val isEnd = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                    encoder.releaseOutputBuffer(outIdx, false)
                    // The loop ends only after the buffer flagged end of stream has been written
                    // and released.
                    if (isEnd) break
                }
            }
            encoder.stop()
        } finally { encoder.release() }
    }

    // 写入 44 字节 WAV 头和 16 位 PCM 数据
    private fun writeWav(audio: PitchProcessor.AudioData, os: java.io.OutputStream) {
        // Sizes in bytes at 2 per sample. E.g. 44100 mono samples give dataSize = 88200, a RIFF size
        // of 88236 (file length minus 8), a byte rate of 88200 and a block align of 2.
        val dataSize = audio.samples.size * 2
        // The 44 bytes are made up of the 12-byte RIFF header, the 24-byte fmt chunk and the
        // 8-byte data chunk header. In fmt, 16 is the chunk length and 1 is the PCM format code.
        ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(dataSize + 36); put("WAVE".toByteArray())
            put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(audio.channels.toShort())
            putInt(audio.sampleRate); putInt(audio.sampleRate * audio.channels * 2)
            putShort((audio.channels * 2).toShort()); putShort(16)
            put("data".toByteArray()); putInt(dataSize)
        }.also { os.write(it.array()) }
        // The samples follow the header as one little-endian block of exactly dataSize bytes.
        ByteBuffer.allocate(dataSize).order(ByteOrder.LITTLE_ENDIAN).also { bb -> audio.samples.forEach { bb.putShort(it) } }.also { os.write(it.array()) }
    }

    private fun updateDisplay() {
        // For example, -1.0 shows as "降 1.0" and 1.5 as "升 1.5"; the exact 0f test holds because
        // steps are multiples of 0.5.
        semitonesText.text = when {
            currentSemitones == 0f -> "当前: 0 个半调（原调）"
            currentSemitones > 0f  -> "当前: 升 $currentSemitones 个半调 ▲"
            else                   -> "当前: 降 ${-currentSemitones} 个半调 ▼"
        }
    }

    /**
     * Posted to the UI thread, so it can be called from worker threads as well.
     */
    private fun toast(msg: String) = runOnUiThread { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }

    /**
     * Stops and releases any AudioTrack before the activity goes away.
     */
    override fun onDestroy() { stopPlayback(); super.onDestroy() }
}
