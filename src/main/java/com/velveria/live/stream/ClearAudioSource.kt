/*
 * Captures playback audio through a media projection along with microphone audio, and mixes both
 * into one timestamped 16-bit PCM stream for the encoder's audio callback. create must run first:
 * it builds whichever recorders it can, each with its own ring, and returns false only when
 * neither could be built. start then launches one reader thread per recorder to fill its ring,
 * plus a mixer thread that drains both rings on a sample clock and passes frames to
 * GetMicrophoneData. All threads share the volatile running flag. stop clears the flag, joins the
 * threads and empties the rings; release also frees the recorders and effects.
 */
package com.velveria.live.stream

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.media.projection.MediaProjection
import android.os.Build
import android.os.SystemClock
import com.pedro.encoder.Frame
import com.pedro.encoder.input.audio.CustomAudioEffect
import com.pedro.encoder.input.audio.GetMicrophoneData
import com.pedro.encoder.input.sources.audio.AudioSource
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import kotlin.math.min

/**
 * Sumber audio yang mencampur audio playback (game) dan MIC.
 *
 *  - tiap sumber punya thread baca sendiri ke RING BUFFER (jitter di satu sumber tidak
 *    menyandera yang lain),
 *  - thread MIXER mencampur tepat satu chunk per jadwal jam sampel; timestamp diambil
 *    dari jumlah sampel yang sudah dikeluarkan,
 *  - underrun (sumber macet) → sisa chunk diisi hening,
 *  - tertinggal sangat jauh (>1 dtk) → re-anchor.
 */
class ClearAudioSource(
  private val projection: MediaProjection?,
  private val micSource: Int?
) : AudioSource() {

  /**
   * Each recorder stays null when its source is unavailable, and its ring is created only when the
   * recorder is, so a non-null ring always has a recorder behind it.
   */
  private var gameRec: AudioRecord? = null
  private var micRec: AudioRecord? = null
  private var gameRing: Ring? = null
  private var micRing: Ring? = null
  private var aec: AcousticEchoCanceler? = null
  private var ns: NoiseSuppressor? = null
  private val threads = ArrayList<Thread>()

  /**
   * These defaults are replaced in create, and both readers and the mixer size their buffers from
   * them.
   */
  private var rate = 44100
  private var channels = 2
  @Volatile private var running = false

  /**
   * The mixer reads these volumes once per chunk, so a change takes effect at the next chunk.
   */
  @Volatile var microphoneVolume = 1f
  @Volatile var internalVolume = 1f

  // Efek mikrofon — diterapkan di thread baca MIC, bukan di thread mixer.
  @Volatile private var micMuted = false
  @Volatile private var effect: CustomAudioEffect? = null
  fun setAudioEffect(e: CustomAudioEffect?) { effect = e }
  fun mute() { micMuted = true }
  fun unMute() { micMuted = false }

  // Keandalan output:
  //  gameGaps/micGaps = jumlah kejadian sumber macet (underrun);
  //  corrections     = jumlah kali posisi mixer atau isi ring dikoreksi (re-anchor/buang backlog).
  val gameGaps = AtomicLong()
  val micGaps = AtomicLong()
  val corrections = AtomicLong()


  override fun create(sampleRate: Int, isStereo: Boolean, echoCanceler: Boolean, noiseSuppressor: Boolean): Boolean {
    rate = sampleRate
    channels = if (isStereo) 2 else 1

    // Playback capture needs API 29 and a projection; otherwise there is no game source.
    if (projection != null && Build.VERSION.SDK_INT >= 29) {
      // Any exception or an uninitialised recorder becomes null here, so create can still fall
      // back to the mic alone.
      gameRec = runCatching {
        val cfg = AudioPlaybackCaptureConfiguration.Builder(projection)
          .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
          .addMatchingUsage(AudioAttributes.USAGE_GAME)
          .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
          .build()
        val fmt = AudioFormat.Builder()
          .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
          .setSampleRate(sampleRate)
          .setChannelMask(if (channels == 2) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO)
          .build()
        val minSize = AudioRecord.getMinBufferSize(sampleRate,
          if (channels == 2) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO,
          AudioFormat.ENCODING_PCM_16BIT)
        AudioRecord.Builder().setAudioFormat(fmt)
          .setBufferSizeInBytes(max(minSize * 4, sampleRate * channels * 2 / 5)) // ~200ms
          .setAudioPlaybackCaptureConfig(cfg)
          .build()
      }.getOrNull()?.takeIf { it.state == AudioRecord.STATE_INITIALIZED }
      // Capacity is counted in samples, not frames: 88200 shorts at 44100 Hz stereo, which is one
      // second of interleaved output.
      if (gameRec != null) gameRing = Ring(sampleRate * channels) // 1 dtk kapasitas
    }
    if (micSource != null) {
      // The mic is always recorded in mono. The reader duplicates each sample when the output is
      // stereo.
      micRec = runCatching {
        val minSize = AudioRecord.getMinBufferSize(sampleRate,
          AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        AudioRecord(micSource!!, sampleRate, AudioFormat.CHANNEL_IN_MONO,
          AudioFormat.ENCODING_PCM_16BIT, max(minSize * 4, sampleRate * 2 / 5))
      }.getOrNull()?.takeIf { it.state == AudioRecord.STATE_INITIALIZED }
      micRec?.let {
        // Each effect is optional and bound to the mic's audio session. A failed create leaves it
        // null.
        if (echoCanceler && AcousticEchoCanceler.isAvailable())
          aec = runCatching { AcousticEchoCanceler.create(it.audioSessionId)?.apply { setEnabled(true) } }.getOrNull()
        if (noiseSuppressor && NoiseSuppressor.isAvailable())
          ns = runCatching { NoiseSuppressor.create(it.audioSessionId)?.apply { setEnabled(true) } }.getOrNull()
        // The ring is sized in output channels because the reader writes the duplicated stereo
        // samples into it.
        micRing = Ring(sampleRate * channels)
      }
    }
    return gameRec != null || micRec != null
  }

  override fun start(getMicrophoneData: GetMicrophoneData) {
    // A second start while running is ignored, so threads are never doubled.
    if (running) return
    this.getMicrophoneData = getMicrophoneData
    running = true
    // The game recorder was built with the output channel count, so it is treated as already
    // stereo whenever the output is stereo. The `!!` holds because the ring exists whenever the
    // recorder does.
    gameRec?.let { rec -> threads.add(reader("rf-game-audio", rec, gameRing!!, channels == 2, false)) }
    micRec?.let { rec -> threads.add(reader("rf-mic-audio", rec, micRing!!, false, true)) }
    // The mixer always runs, even with only one source.
    threads.add(Thread({ mixLoop(getMicrophoneData) }, "rf-audio-mix").apply { start() })
  }

  /** Thread baca sumber → ring. stereoIn: sumber sudah stereo (selain itu di-dupe). */
  private fun reader(name: String, rec: AudioRecord, ring: Ring, stereoIn: Boolean, isMic: Boolean) =
    Thread({
      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)
      // At 44100 Hz this is 441 frames, so the source buffer holds 882 shorts for stereo.
      val frames = rate / 100 // ~10ms
      val srcBuf = ShortArray(frames * if (stereoIn) 2 else 1)
      val stereoBuf = ShortArray(frames * channels)
      runCatching { rec.startRecording() }
      while (running) {
        val n = rec.read(srcBuf, 0, srcBuf.size)
        // Negative error codes back off for 5 ms to avoid a busy loop. A zero read retries at
        // once.
        if (n <= 0) {
          if (n < 0) SystemClock.sleep(5)
          continue
        }
        // Efek mikrofon + mute, dijalankan di thread baca MIC, bukan di thread mixer.
        if (isMic) {
          val ef = effect
          if (ef != null) {
            // The effect works on bytes, so the samples are packed little-endian first.
            val bb = ByteArray(n * 2)
            for (i in 0 until n) {
              val s = srcBuf[i].toInt()
              bb[i * 2] = (s and 0xFF).toByte()
              bb[i * 2 + 1] = (s shr 8).toByte()
            }
            // If the effect returns fewer bytes, only that prefix of the buffer is replaced. An
            // exception or a null result leaves the samples as they were.
            runCatching { ef.process(bb.copyOf(n * 2)) }.getOrNull()?.let { out ->
              val outS = out.size / 2
              for (i in 0 until min(n, outS)) {
                srcBuf[i] = ((out[i * 2].toInt() and 0xFF) or (out[i * 2 + 1].toInt() shl 8)).toShort()
              }
            }
          }
          // Muting is applied after the effect, so a muted mic always writes silence.
          if (micMuted) srcBuf.fill(0, 0, n)
        }
        if (!stereoIn && channels == 2) {
          // Each mono sample becomes an L/R pair, so n frames become n * 2 samples.
          for (i in 0 until n) { stereoBuf[i * 2] = srcBuf[i]; stereoBuf[i * 2 + 1] = srcBuf[i] }
          ring.write(stereoBuf, n * 2)
        } else {
          ring.write(srcBuf, n)
        }
      }
    }, name).apply { start() }

  /** Thread mixer: chunk 1024 frame, dijadwalkan menurut jam sampel. */
  private fun mixLoop(out: GetMicrophoneData) {
    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)
    // 1024 frames is about 23.2 ms at 44100 Hz.
    val chunk = 1024
    val gBuf = ShortArray(chunk * channels)
    val mBuf = ShortArray(chunk * channels)
    // Backlog ring hanya dibuang bila melebihi 400ms, lalu disisakan 60ms.
    val catchUpTrigger = rate * 400 / 1000 * channels
    val catchUpTarget = rate * 60 / 1000 * channels
    // The anchor is taken after this pause so the readers have filled the rings before the first
    // chunk.
    SystemClock.sleep(40) // jendela pengisi awal ring
    val anchorNs = SystemClock.elapsedRealtimeNanos()
    var totalFrames = 0L
    while (running) {
      // Scheduled time comes from the frames already emitted, not from when the loop runs. For
      // example, 44100 frames at 44100 Hz means anchor + 1 s, so timestamps advance by exactly
      // chunk / rate each time.
      val targetNs = anchorNs + totalFrames * 1_000_000_000L / rate
      val waitNs = targetNs - SystemClock.elapsedRealtimeNanos()
      // If more than 1 ms early, the loop sleeps and re-checks. Otherwise it mixes now, even when
      // slightly late.
      if (waitNs > 1_000_000L) {
        SystemClock.sleep(waitNs / 1_000_000)
        continue
      }
      // Re-anchor HANYA bila tertinggal jauh: posisi melompat ke waktu sekarang.
      if (-waitNs > 1_000_000_000L) {
        // Jumps the position to the present. For example, 3 s since the anchor at 44100 Hz gives
        // 132300, and the skipped chunks are never emitted.
        totalFrames = (SystemClock.elapsedRealtimeNanos() - anchorNs) * rate / 1_000_000_000L
        corrections.incrementAndGet()
        continue
      }
      // Buang HANYA backlog besar — bukan ring yang sedikit terisi.
      for (ring in listOfNotNull(gameRing, micRing)) {
        if (ring.size() > catchUpTrigger) {
          val drop = ring.size() - catchUpTarget
          // The drop is rounded down to a whole number of frames so the L/R order survives. For
          // example, a size of 40000 drops 34708 and leaves 5292.
          ring.skip(drop - drop % channels)
          corrections.incrementAndGet()
        }
      }
      // Each read takes up to one full chunk. A missing ring counts as 0.
      val gGot = gameRing?.read(gBuf, gBuf.size) ?: 0
      val mGot = micRing?.read(mBuf, mBuf.size) ?: 0
      // Underrun sumber → isi sisa chunk dengan hening + hitung.
      if (gameRing != null && gGot < gBuf.size) {
        gBuf.fill(0, gGot, gBuf.size); gameGaps.incrementAndGet()
      }
      if (micRing != null && mGot < mBuf.size) {
        mBuf.fill(0, mGot, mBuf.size); micGaps.incrementAndGet()
      }
      // A missing source gets weight 0 and adds nothing to the mix.
      val gVol = if (gameRing != null) internalVolume else 0f
      val mVol = if (micRing != null) microphoneVolume else 0f
      // A new array is made for each chunk, so a frame already passed downstream is never
      // overwritten by the next one.
      val outBuf = ByteArray(chunk * channels * 2)
      val limit = 27850f // limiter lunak anti-clip
      for (i in 0 until chunk * channels) {
        var s = gBuf[i] * gVol + mBuf[i] * mVol
        // Above ±27850, only 15% of the excess is kept. 40000 becomes 29672, and a full-scale sum
        // of 65534 becomes 33502, which the clamp below then cuts to 32767.
        if (s > limit) s = limit + (s - limit) * 0.15f
        else if (s < -limit) s = -limit + (s + limit) * 0.15f
        val v = s.toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
        // Packed little-endian, the same layout pcmDb reads.
        outBuf[i * 2] = (v and 0xFF).toByte()
        outBuf[i * 2 + 1] = (v shr 8).toByte()
      }
      // The timestamp is the scheduled time in microseconds on the elapsedRealtime clock, not the
      // moment of mixing.
      val tsUs = targetNs / 1000
      totalFrames += chunk
      // Exceptions from the consumer are swallowed so mixing continues.
      runCatching { out.inputPCMData(Frame(outBuf, 0, outBuf.size, tsUs)) }
    }
  }

  override fun stop() {
    running = false // hentikan loop dulu, lalu tunggu thread selesai
    // Each join waits at most 300 ms, so stop returns even if a thread has not yet ended.
    for (t in threads) runCatching { t.join(300) }
    threads.clear()
    runCatching { gameRec?.stop() }
    runCatching { micRec?.stop() }
    // Emptying the rings means a later start begins without old audio.
    gameRing?.clear()
    micRing?.clear()
  }

  override fun isRunning(): Boolean = running

  override fun release() {
    // Threads are stopped before anything they use is freed.
    if (running) stop()
    runCatching { aec?.release() }
    runCatching { ns?.release() }
    runCatching { gameRec?.release() }
    runCatching { micRec?.release() }
    // Nulling the fields makes a second release free nothing again.
    aec = null; ns = null; gameRec = null; micRec = null
  }

  /** Ring buffer PCM16 thread-safe. */
  private class Ring(capacity: Int) {
    private val data = ShortArray(capacity)
    private var head = 0
    private var count = 0
    @Synchronized fun size() = count
    @Synchronized fun clear() { head = 0; count = 0 }
    /** Tulis; bila penuh, buang elemen TERLAMA. */
    @Synchronized fun write(src: ShortArray, len: Int) {
      for (i in 0 until len) {
        // When full, head moves forward to drop the oldest sample first. With capacity 4 holding
        // a, b, c, d, writing e leaves b, c, d, e.
        if (count == data.size) { head = (head + 1) % data.size; count-- }
        data[(head + count) % data.size] = src[i]
        count++
      }
    }
    @Synchronized fun read(dst: ShortArray, len: Int): Int {
      // The result can be smaller than len; the mixer fills the rest with silence.
      val n = min(len, count)
      // Samples are copied oldest first, wrapping at the end of the array.
      for (i in 0 until n) dst[i] = data[(head + i) % data.size]
      head = (head + n) % data.size
      count -= n
      return n
    }
    @Synchronized fun skip(len: Int) {
      // Skip discards the oldest samples, never more than are stored.
      val n = min(len, count)
      head = (head + n) % data.size
      count -= n
    }
  }
}
