/*
 * Drives the whole app under Robolectric: each test launches MainActivity, feeds fake sensor
 * events, advances the paused main looper's clock to step the view model's timed work, and reads
 * its state flows. Sound is checked by capturing every AudioTrack write through a ShadowAudioTrack
 * listener into a shared byte stream, because the generator writes from its own thread. launch
 * runs before each test, and finish destroys the activity and removes the listener, so neither
 * carries over to the next test. Helpers turn the capture into samples and measure loudness and
 * pitch.
 */
package com.example

import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowSensor
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlin.math.sqrt

// The app as it starts: MainActivity launched in Robolectric, with an accelerometer and a light sensor.
private const val NOMINAL = "SYSTEM NOMINAL: CALIBRATE DEVICE CONTROLS"
/**
 * These are the exact strings the tests expect activeInstruction to hold.
 */
private const val MOTION = "PROTOCOL ALERT: CEASE PHYSICAL DEVICE MOTION"
private const val RETUNE = "PROTOCOL ALERT: DEVIATION DETECTED. RE-TUNE FREQUENCY"
private const val DARK = "PROTOCOL ALERT: DARK ENVELOPE. SEEK LIGHT SOURCE"

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private lateinit var sensorManager: SensorManager
    private val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
    private val lightSensor = ShadowSensor.newInstance(Sensor.TYPE_LIGHT)
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var vm: SensorViewModel
    private val pcm = ByteArrayOutputStream()
    /**
     * Runs on the audio thread, so pcm is guarded against reads on the test thread; writes stop at
     * 1 MiB so a long test cannot grow it without bound.
     */
    private val recorder = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ ->
        synchronized(pcm) { if (pcm.size() < 1 shl 20) pcm.write(data) }
    }

    @Before
    fun launch() {
        sensorManager = RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)!!
        shadowOf(sensorManager).addSensor(accelerometer)
        shadowOf(sensorManager).addSensor(lightSensor)
        ShadowAudioTrack.addAudioDataListener(recorder)
        // setup takes the activity through create, start and resume, so the view model exists and
        // the sensors are registered before every test.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        vm = controller.get().viewModel
    }

    @After
    fun finish() {
        // Tests that destroy the activity themselves are not destroyed again.
        if (!controller.get().isDestroyed) controller.pause().stop().destroy()
        ShadowAudioTrack.removeAudioDataListener(recorder)
    }

    /**
     * Moves the main looper's clock forward and runs everything that falls due, so the view
     * model's delays pass without real waiting.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** One pass of the diagnostics loop; returns the instruction it set. */
    private fun tick(): String {
        idle(1000)
        return vm.activeInstruction.value
    }

    private fun logs() = vm.systemLogs.value.joinToString("\n")

    private fun sense(sensor: Sensor, vararg values: Float) =
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build())

    private fun dashboard() {
        // The loading test shows the permissions screen appearing at 5000 ms; completing it moves
        // to screen 2.
        idle(5000)
        vm.completePermissionsView()
    }

    /** Samples written once the sound has settled on its latest targets: 100 chunks after 100 more. */
    private fun sound(): ShortArray {
        synchronized(pcm) { pcm.reset() }
        // 200 chunks × 1024 samples × 2 bytes = 409600 bytes; this wait is in real time, up to 10
        // s, because the audio thread does not run on the looper.
        val bytes = 200 * 1024 * 2
        val deadline = System.currentTimeMillis() + 10_000
        while (synchronized(pcm) { pcm.size() } < bytes && System.currentTimeMillis() < deadline) Thread.sleep(5)
        val data = synchronized(pcm) { pcm.toByteArray() }
        assertTrue("no sound written", data.size >= bytes)
        // Only the second half is kept: 409600 / 4 = 102400 samples, or 100 chunks. The first 100
        // chunks let the glide settle, since 0.9^100 ≈ 2.7e-5 of any step remains.
        val samples = ShortArray(bytes / 4)
        ByteBuffer.wrap(data, bytes / 2, bytes / 2).order(ByteOrder.nativeOrder()).asShortBuffer().get(samples)
        return samples
    }

    /**
     * Normalised to full scale, so a full-scale square wave gives 1.0.
     */
    private fun rms(s: ShortArray) = sqrt(s.sumOf { it.toDouble() * it } / s.size) / Short.MAX_VALUE

    /**
     * A sine changes sign twice per cycle, so for equal amounts of tone the count grows with its
     * frequency.
     */
    private fun crossings(s: ShortArray) = (1 until s.size).count { (s[it - 1] < 0) != (s[it] < 0) }

    private fun awaitGpsLock() {
        val deadline = System.currentTimeMillis() + 10_000
        // Polls for up to 10 s, both draining the looper and sleeping in real time, until the
        // label loses its SCANNING... suffix.
        while (vm.gpsLockString.value.endsWith("SCANNING...") && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun startCreatesTheViewModelAndRegistersBothSensors() {
        val launcher = RuntimeEnvironment.getApplication().packageManager.getLaunchIntentForPackage("com.example")
        assertEquals(MainActivity::class.java.name, launcher?.component?.className)
        assertTrue(shadowOf(sensorManager).hasListener(vm, accelerometer))
        assertTrue(shadowOf(sensorManager).hasListener(vm, lightSensor))
        assertEquals(0, vm.currentScreen.value)
    }

    @Test
    fun loadingChecklistShowsALineEvery800msThenPermissionsAt5000ms() {
        // A line every 800 ms gives one line at 800 ms and five at 4000 ms. The screen is still 0
        // at 4900 ms and becomes 1 at exactly 5000 ms.
        idle(800)
        assertEquals(listOf("Initializing camera pipeline..."), vm.loadingLines.value)
        idle(3200)
        assertEquals(5, vm.loadingLines.value.size)
        idle(900)
        assertEquals(0, vm.currentScreen.value)
        idle(100)
        assertEquals(1, vm.currentScreen.value)
    }

    @Test
    fun completingPermissionsShowsTheDashboardAndStartsTheLoopAndTheSound() {
        dashboard()
        assertEquals(2, vm.currentScreen.value)
        assertTrue(rms(sound()) > 0.05)
        assertEquals(NOMINAL, tick())
    }

    @Test
    fun gpsLockWithoutPlayServicesFallsBackToPredictedCoordinates() {
        vm.requestLocationLock()
        awaitGpsLock()
        val (lat, lon) = Regex("GPS_LOCK: (\\S+) / (\\S+)").matchEntire(vm.gpsLockString.value)!!.destructured
        // Accepted within 0.05 degrees of the predicted point.
        assertEquals(33.6844, lat.toDouble(), 0.05)
        assertEquals(73.0479, lon.toDouble(), 0.05)
        assertTrue(logs().contains("GPS_LOCK_FAIL: MOCKED SATELLITE CORE"))
    }

    @Test
    fun nominalTickComputesStabilityNoiseAndStartsOnlyOnce() {
        dashboard()
        vm.startDiagnosticsLoop()
        idle(1000)
        // 433 MHz is 0.92 off: 0.4 × 0.816 + 0.4 × 1 (no shake) + 0.2 × 1 (120 lx)
        assertEquals(0.9264f, vm.stability.value, 0.0001f)
        assertEquals(8.3f, vm.distance.value, 0.0001f)
        assertTrue(vm.noiseLevel.value in 15.95f..17.95f)
        vm.setFrequency(440f)
        idle(1000)
        // one loop: one decrease of 0.18 a tick
        assertEquals(8.12f, vm.distance.value, 0.0001f)
    }

    @Test
    fun frequencyMoreThan2MHzOffRaisesTheRetuneAlert() {
        dashboard()
        // 435.5 is 1.58 MHz off 433.92 and stays nominal; 436 is 2.08 off, past the 2 MHz limit.
        vm.setFrequency(435.5f)
        assertEquals(NOMINAL, tick())
        vm.setFrequency(436f)
        assertEquals(RETUNE, tick())
        assertTrue(logs().contains("FREQUENCY_ERROR: INDUCTION_MISALIGN_SIG (436.00 MHz)"))
    }

    @Test
    fun sensorsSetShakeAndLux() {
        dashboard()
        // Repeating the same reading below yields a darkness alert rather than motion, so the test
        // expects shake to come from the change between successive readings.
        sense(accelerometer, 1f, 0f, 9.8f)
        assertEquals(NOMINAL, tick())
        sense(accelerometer, 1f, 3f, 9.8f)
        assertEquals(MOTION, tick())
        sense(accelerometer, 1f, 3f, 9.8f)
        sense(lightSensor, 5f)
        assertEquals(5f, vm.ambientLux.value)
        assertEquals(DARK, tick())
        assertTrue(logs().contains("PHOTODIODE_ERROR: CRITICAL_LOW_LUX (5.0 lx)"))
    }

    @Test
    fun alertsTakeTurnsInOrderAndEachTakesItsDistance() {
        dashboard()
        sense(accelerometer, 1f, 0f, 9.8f)
        sense(accelerometer, 1f, 3f, 9.8f)
        vm.setFrequency(440f)
        sense(lightSensor, 5f)
        // Three alerts are pending at once; they are reported one per tick, with motion first,
        // then retune, then darkness. Distance drops 0.25, 0.18 and 0.20 in turn: 8.3 → 8.05 →
        // 7.87 → 7.67.
        assertEquals(MOTION, tick())
        assertEquals(8.05f, vm.distance.value, 0.0001f)
        sense(accelerometer, 1f, 3f, 9.8f)
        assertEquals(RETUNE, tick())
        assertEquals(7.87f, vm.distance.value, 0.0001f)
        vm.setFrequency(433.92f)
        assertEquals(DARK, tick())
        assertEquals(7.67f, vm.distance.value, 0.0001f)
        // down to the 1.8 floor, logging the proximity line at 2.2 or below
        idle(40_000)
        assertEquals(1.8f, vm.distance.value, 0.0001f)
        assertTrue(logs().contains("CRITICAL ALERT: PHYSICAL PROXIMITY MINIMUM EXCEEDED"))
        sense(lightSensor, 120f)
        assertEquals(NOMINAL, tick())
        // A nominal tick at the floor raises the distance by 0.05.
        assertEquals(1.85f, vm.distance.value, 0.0001f)
    }

    @Test
    fun activeScanRunsThreeSecondsThenRecalibrates() {
        dashboard()
        vm.setFrequency(440f)
        vm.triggerActiveScan()
        // 15 steps of 75 ms give 0.375 = 15 / 40, so a full scan is 40 steps, or 3000 ms. The
        // second trigger does not restart it: 10 more steps finish at 40.
        idle(15 * 75)
        assertEquals(0.375f, vm.scanProgress.value)
        assertTrue(logs().endsWith("SCAN_HARMONICS: COHERENCY CORRECTION STAGE 1"))
        vm.triggerActiveScan()
        idle(15 * 75)
        assertTrue(logs().endsWith("SCAN_HARMONICS: PURGING CARRIER RESIDUE"))
        // the checks pause during the scan: no frequency alert has taken distance
        assertEquals(8.3f, vm.distance.value)
        idle(10 * 75)
        assertEquals(1f, vm.scanProgress.value)
        assertFalse(vm.isScanning.value)
        // A finished scan resets distance to 10 and stability to 1.
        assertEquals(10f, vm.distance.value)
        assertEquals(1f, vm.stability.value)
        assertTrue(logs().endsWith("SCAN_SWEEP_COMPLETE: CARRIER CORRECTED (DIST: 10.0m)"))
    }

    @Test
    fun voiceQueryAnswersYesOrNoThenClears() {
        vm.submitQuery("  ")
        // A blank query adds no log line, so the count stays at the startup lines.
        assertEquals(3, vm.systemLogs.value.size)
        vm.submitQuery(" are you near ")
        assertTrue(logs().endsWith("VOICE_QUERY_RCVD: \"ARE YOU NEAR\""))
        // The answer appears at exactly 1200 ms and is cleared 1500 ms after that.
        idle(1199)
        assertNull(vm.queryResponse.value)
        idle(1)
        val answer = vm.queryResponse.value
        assertTrue(answer in setOf("YES", "NO"))
        assertTrue(logs().endsWith("TRANS_DECODER_OUT: $answer"))
        idle(1500)
        assertNull(vm.queryResponse.value)
    }

    @Test
    fun listeningSubmitsAPhraseAfter4sUnlessCancelled() {
        vm.startListening()
        vm.stopListeningAndCancel()
        idle(4000)
        assertFalse(logs().contains("VOICE_QUERY_RCVD"))
        vm.startListening()
        vm.stopListeningAndCancel()
        idle(2000)
        vm.startListening()
        // This ends at 8500 ms. A timer left over from the session cancelled at 4000 ms would have
        // fired at 8000; the live session's own timer fires at 10000.
        idle(2500)
        // the cancelled session's timer does not end the new one
        assertTrue(vm.isMicListening.value)
        assertFalse(logs().contains("VOICE_QUERY_RCVD"))
        idle(1500)
        assertFalse(vm.isMicListening.value)
        assertTrue(Regex("VOICE_QUERY_RCVD: \"(ARE YOU PRESENT|STATUS|IDENTIFY SOURCE)\"$").containsMatchIn(logs()))
    }

    @Test
    fun systemLogKeepsTheLast18TimeStampedLines() {
        // Of 20 queries only the last 18 lines remain, and the text is upper-cased.
        repeat(20) { vm.submitQuery("query $it") }
        val lines = vm.systemLogs.value
        assertEquals(18, lines.size)
        assertTrue(lines.all { Regex("^\\[\\d+] VOICE_QUERY_RCVD: .*").matches(it) })
        assertTrue(lines.last().endsWith("\"QUERY 19\""))
    }

    @Test
    fun soundFollowsDistanceStabilityAndScan() {
        dashboard()
        // The looper is not advanced between these captures, so the view model's loop cannot
        // overwrite the targets set here. Full stability removes the static, leaving only the tone
        // to cross zero.
        vm.audioGenerator.setTargetStability(1f)
        val far = sound()
        vm.audioGenerator.setTargetDistance(1.8f)
        val near = sound()
        // the tone rises as the distance falls
        assertTrue(crossings(near) > 1.5 * crossings(far))
        // the loop feeds a stability of 0.22 (shake, off tune and dark): static grows
        sense(accelerometer, 1f, 0f, 9.8f)
        sense(accelerometer, 1f, 3f, 9.8f)
        vm.setFrequency(440f)
        sense(lightSensor, 5f)
        idle(1000)
        val unstable = sound()
        // At stability 0.22 the static spans ±0.5 × 0.78 = ±0.39.
        assertTrue(rms(unstable) > 1.5 * rms(near))
        vm.triggerActiveScan()
        // The scan adds a sweep of amplitude 0.4 times its intensity on top of the static.
        assertTrue(rms(sound()) > 1.2 * rms(unstable))
    }

    @Test
    fun finishingUnregistersSensorsAndStopsTheLoopAndTheSound() {
        dashboard()
        vm.setFrequency(440f)
        controller.pause().stop().destroy()
        // No listener at all remains for the view model, on either sensor.
        assertFalse(shadowOf(sensorManager).hasListener(vm))
        synchronized(pcm) { pcm.reset() }
        idle(2000)
        // The frequency is off tune, yet two seconds change nothing, so no tick ran after destroy.
        assertEquals(8.3f, vm.distance.value)
        // 100 ms of real time, about two chunks, passes with nothing captured.
        Thread.sleep(100)
        assertEquals(0, synchronized(pcm) { pcm.size() })
    }
}
