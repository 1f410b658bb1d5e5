/*
 * Runs a simulated diagnostics session and exposes its whole state to the UI as StateFlows. A
 * timed checklist moves the screen state from loading to permissions, and completePermissionsView
 * moves it to the dashboard and starts a once-per-second loop. Accelerometer and light readings,
 * together with the frequency set through setFrequency, feed that loop. The loop turns them into a
 * stability score, a falling or recovering distance, a noise level and alerts, all pushed to the
 * AudioGenerator. Scans, voice queries and location lookups are separate viewModelScope coroutines
 * that write the same flows and the shared log through addLogLine. Sensors are registered in init
 * and released in onCleared, which also cancels the loop and stops audio.
 */
package com.example

import android.app.Application
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.location.LocationServices
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlin.random.Random

class SensorViewModel(application: Application) : AndroidViewModel(application), SensorEventListener {
    private val sensorManager = application.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Both sensors are nullable because getDefaultSensor returns null when the device lacks one;
     * registerSensors then skips it, so lux stays at 120 and the shake value stays at 0.
     */
    private val accelerometer: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private val lightSensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT)

    private val fusedLocationClient = LocationServices.getFusedLocationProviderClient(application)

    // Shared Generative AudioGenerator engine
    val audioGenerator = AudioGenerator()

    // State Machine
    private val _currentScreen = MutableStateFlow(0) // 0: Loading, 1: Permissions, 2: Dashboard
    val currentScreen: StateFlow<Int> = _currentScreen

    // Loading Screen Status
    private val _loadingLines = MutableStateFlow<List<String>>(emptyList())
    val loadingLines: StateFlow<List<String>> = _loadingLines

    private val _gpsLockString = MutableStateFlow("GPS_LOCK: SCANNING...")
    val gpsLockString: StateFlow<String> = _gpsLockString

    // Simulation Parameters
    private val _distance = MutableStateFlow(8.3f)
    val distance: StateFlow<Float> = _distance

    private val _stability = MutableStateFlow(0.85f)
    val stability: StateFlow<Float> = _stability

    private val _noiseLevel = MutableStateFlow(12.4f)
    val noiseLevel: StateFlow<Float> = _noiseLevel

    private val _ambientLux = MutableStateFlow(120f)
    val ambientLux: StateFlow<Float> = _ambientLux

    // Virtual Wand Physical Tuning Frequency
    private val _calibratedFrequency = MutableStateFlow(433f)
    val calibratedFrequency: StateFlow<Float> = _calibratedFrequency
    /**
     * The loop compares calibratedFrequency against this value; a deviation of 5 or more drives
     * frequency stability to 0.
     */
    val targetFrequency = 433.92f

    // Active Diagnostic Instruction
    private val _activeInstruction = MutableStateFlow("RUN INITIAL SNEEP SCAN")
    val activeInstruction: StateFlow<String> = _activeInstruction

    // Scanning run sequence
    private val _isScanning = MutableStateFlow(false)
    val isScanning: StateFlow<Boolean> = _isScanning

    private val _scanProgress = MutableStateFlow(0f)
    val scanProgress: StateFlow<Float> = _scanProgress

    // Sensor Logging System
    private val _systemLogs = MutableStateFlow(
        listOf(
            "SYSTEM_INIT: SUCCESS",
            "EM_RECEIVER_ACTIVE: TRUE",
            "WAITING FOR SCANNING SWEEP..."
        )
    )
    val systemLogs: StateFlow<List<String>> = _systemLogs

    // Voice Query Dialog Vars
    private val _isMicListening = MutableStateFlow(false)
    val isMicListening: StateFlow<Boolean> = _isMicListening

    private val _queryInputText = MutableStateFlow("")
    val queryInputText: StateFlow<String> = _queryInputText

    private val _queryResponse = MutableStateFlow<String?>(null)
    val queryResponse: StateFlow<String?> = _queryResponse

    /**
     * Set once and never cleared, so it also works as a started flag: startDiagnosticsLoop can
     * launch the loop and start audio at most once per ViewModel.
     */
    private var simulationJob: Job? = null
    private var listeningJob: Job? = null

    // Accelerometer calculated values for stability tracking
    private var lastAccelX = 0f
    private var lastAccelY = 0f
    private var lastAccelZ = 0f
    /**
     * Magnitude of the change between the last two accelerometer samples. It keeps its last value
     * between samples and is only read by the diagnostics loop.
     */
    private var currentShakeValue = 0f

    /**
     * Sensors are registered right away, so shake and lux values are already current when the loop
     * starts after the permissions screen.
     */
    init {
        startLoadingChecklist()
        registerSensors()
    }

    private fun registerSensors() {
        accelerometer?.also {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL)
        }
        lightSensor?.also {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL)
        }
    }

    private fun unregisterSensors() {
        sensorManager.unregisterListener(this)
    }

    /**
     * With five steps at 800 ms each plus a final 1000 ms, the permissions screen appears about 5
     * seconds after construction.
     */
    private fun startLoadingChecklist() {
        viewModelScope.launch {
            val steps = listOf(
                "Initializing camera pipeline...",
                "Loading physical EM sensor modules...",
                "Calibrating photodiode receiver...",
                "Checking environmental noise standard core...",
                "Acquiring local satellite signal matrix..."
            )
            for (step in steps) {
                delay(800)
                // Appending builds a new list, so the StateFlow sees an unequal value and emits
                // each added line.
                _loadingLines.value = _loadingLines.value + step
            }
            delay(1000)
            _currentScreen.value = 1
        }
    }

    fun startDiagnosticsLoop() {
        if (simulationJob != null) return
        
        audioGenerator.start()
        simulationJob = viewModelScope.launch {
            while (true) {
                // The delay comes before the first evaluation, so the first stability update
                // arrives one second after the loop starts.
                delay(1000)

                // While a scan runs, the whole evaluation is skipped. Stability set by the scan
                // therefore holds until the first tick after isScanning turns false.
                if (!_isScanning.value) {
                    // Calculate and evaluate active checks
                    val curDistance = _distance.value
                    val curCalFreq = _calibratedFrequency.value
                    val curLux = _ambientLux.value

                    // Motion penalty: the larger currentShakeValue, the lower the stability
                    val motionStability = (1f - (currentShakeValue * 0.2f)).coerceIn(0.1f, 1.0f)
                    
                    // Frequency penalty: Deviations from 433.92 MHz cause drop in signal strength
                    val freqDev = Math.abs(curCalFreq - targetFrequency)
                    // Example: a calibrated 433 gives a deviation of 0.92 and a frequency
                    // stability of 1 - 0.184 = 0.816.
                    val freqStability = (1f - (freqDev / 5.0f)).coerceIn(0.0f, 1.0f)

                    // Lux penalty: low ambient light can trigger photodiode instability
                    val lightStability = if (curLux < 8f) 0.3f else 1.0f

                    // Aggregate Stability
                    val totalStability = ((freqStability * 0.4f) + (motionStability * 0.4f) + (lightStability * 0.2f)).coerceIn(0f, 1f)
                    _stability.value = totalStability

                    // Feed back to audio
                    audioGenerator.setTargetDistance(_distance.value)
                    audioGenerator.setTargetStability(totalStability)

                    // Handle specific catastrophic failures
                    if (motionStability < 0.6f) {
                        _activeInstruction.value = "PROTOCOL ALERT: CEASE PHYSICAL DEVICE MOTION"
                        decreaseDistance(0.25f)
                        addLogLine("STABILITY_WARNING: HIGH_ACCEL_DETECTION")
                    } else if (freqStability < 0.6f) {
                        _activeInstruction.value = "PROTOCOL ALERT: DEVIATION DETECTED. RE-TUNE FREQUENCY"
                        decreaseDistance(0.18f)
                        addLogLine("FREQUENCY_ERROR: INDUCTION_MISALIGN_SIG (${"%.2f".format(curCalFreq)} MHz)")
                    } else if (curLux < 8f) {
                        _activeInstruction.value = "PROTOCOL ALERT: DARK ENVELOPE. SEEK LIGHT SOURCE"
                        decreaseDistance(0.20f)
                        addLogLine("PHOTODIODE_ERROR: CRITICAL_LOW_LUX (${"%.1f".format(curLux)} lx)")
                    } else {
                        _activeInstruction.value = "SYSTEM NOMINAL: CALIBRATE DEVICE CONTROLS"
                        // Small passive approach
                        if (curDistance < 8.3f) {
                            // Recovery only pulls distances below 8.3 back up, by 0.05 per tick. A
                            // distance raised above 8.3 by a scan is left as is.
                            _distance.value = (curDistance + 0.05f).coerceAtMost(8.3f)
                        }
                    }

                    // Generate Noise level based on distance
                    val dynamicNoise = 10f + (10f - curDistance) * 3.5f + Random.nextFloat() * 2.0f
                    _noiseLevel.value = dynamicNoise.coerceAtLeast(0.1f)

                    // Push random general log updates
                    if (Random.nextFloat() > 0.85f) {
                        // A distance of 4.0 reports (1 - 0.4) * 100 = 60.0%.
                        val msg = if (curDistance < 4.5f) {
                            "ANOMALY_TRACKER: SIGNAL_STRENGTH_CRITICAL (${"%.1f".format((1f - curDistance/10f) * 100)}%)"
                        } else {
                            "EM_NOISE_FLUX: ${"%.2f".format(dynamicNoise)} uV"
                        }
                        addLogLine(msg)
                    }
                }
            }
        }
    }

    /**
     * Distance never drops below 1.8. Example: 2.4 - 0.25 = 2.15 logs the proximity alert, and at
     * the floor every further decrease logs it again.
     */
    private fun decreaseDistance(amount: Float) {
        val newDist = (_distance.value - amount).coerceAtLeast(1.8f)
        _distance.value = newDist
        if (newDist <= 2.2f) {
            addLogLine("CRITICAL ALERT: PHYSICAL PROXIMITY MINIMUM EXCEEDED")
        }
    }

    /**
     * No range check is made; any value is accepted and affects stability from the next loop tick.
     */
    fun setFrequency(freq: Float) {
        _calibratedFrequency.value = freq
    }

    fun triggerActiveScan() {
        // Ignores calls while a scan is running, so overlapping sweeps cannot stack distance
        // increases.
        if (_isScanning.value) return
        _isScanning.value = true
        _scanProgress.value = 0f
        audioGenerator.setScanIntensity(1.0f)
        addLogLine("SCAN_SWEEP_REQUESTED: INITIATING FULL DEGAUSSING HARMONICS")

        // The scan job is not kept, so only the clearing of viewModelScope can stop it early.
        viewModelScope.launch {
            val totalSteps = 40
            for (step in 1..totalSteps) {
                // 40 steps of 75 ms make the 3000 ms sweep, and progress rises by 0.025 each step.
                delay(75) // 3 seconds total scan window
                _scanProgress.value = step.toFloat() / totalSteps

                // Log mid-scan phases
                if (step == 15) {
                    addLogLine("SCAN_HARMONICS: COHERENCY CORRECTION STAGE 1")
                }
                if (step == 30) {
                    addLogLine("SCAN_HARMONICS: PURGING CARRIER RESIDUE")
                }
            }

            // Profile recalibrated
            _distance.value = (_distance.value + 3.5f).coerceAtMost(10f)
            _stability.value = 1.0f
            _isScanning.value = false
            audioGenerator.setScanIntensity(0.0f)
            addLogLine("SCAN_SWEEP_COMPLETE: CARRIER CORRECTED (DIST: ${"%.1f".format(_distance.value)}m)")
        }
    }

    /**
     * Blank input is dropped before anything is logged. Other input is trimmed and upper-cased, so
     * matching ignores case and surrounding spaces.
     */
    fun submitQuery(query: String) {
        if (query.isBlank()) return
        val normalized = query.trim().uppercase()
        _queryInputText.value = ""
        addLogLine("VOICE_QUERY_RCVD: \"$normalized\"")

        viewModelScope.launch {
            // Clearing the listening flag also stops a pending startListening timer from
            // submitting a second query.
            _isMicListening.value = false
            delay(1200)
            // Evaluate query against various thresholds to decide Yes or No
            val possibleWords = listOf("ARE YOU PRESENT", "STATUS", "IDENTIFY", "IDENTIFY SOURCE", "HELLO", "ARE YOU NEAR")
            // Matching is by substring, so "STATUS REPORT" counts as known because it contains
            // "STATUS".
            val isKnown = possibleWords.any { normalized.contains(it) }

            // Generate response
            val decision = if (isKnown) {
                // Known phrases answer YES about 85% of the time; unknown ones are a coin flip.
                if (Random.nextFloat() > 0.15f) "YES" else "NO"
            } else {
                if (Random.nextBoolean()) "YES" else "NO"
            }

            _queryResponse.value = decision
            addLogLine("TRANS_DECODER_OUT: $decision")

            // Animate an audio echo on mic
            audioGenerator.setScanIntensity(0.8f)
            // The answer is shown for 1.5 seconds and then reset to null. Scan intensity also
            // returns to 0 here, even while an active scan still runs.
            delay(1500)
            _queryResponse.value = null
            audioGenerator.setScanIntensity(0.0f)
        }
    }

    // Microphone listening simulator
    fun startListening() {
        _isMicListening.value = true
        // A new session replaces the timer of any earlier one.
        listeningJob?.cancel()
        listeningJob = viewModelScope.launch {
            delay(4000) // Simulate 4 seconds of listening
            // The flag is false if stopListeningAndCancel or submitQuery ran during the 4 seconds,
            // so only an uninterrupted session submits a query.
            if (_isMicListening.value) {
                // If timed out while still active, simulate recognized phrase
                _isMicListening.value = false
                val simulatedQueries = listOf("ARE YOU PRESENT", "STATUS", "IDENTIFY SOURCE")
                // Every simulated phrase appears in the known list of submitQuery, so these always
                // take the 85% YES path.
                submitQuery(simulatedQueries.random())
            }
        }
    }

    /**
     * The timer is left running but finds the flag false and does nothing.
     */
    fun stopListeningAndCancel() {
        _isMicListening.value = false
    }

    private fun addLogLine(line: String) {
        val current = _systemLogs.value
        // The timestamp is epoch milliseconds modulo 1,000,000, so it wraps every 1000 seconds.
        // For example, 1234567890 becomes 567890.
        val timeStamped = "[${System.currentTimeMillis() % 1000000}] $line"
        // Only the newest 18 entries are kept, counting the three seeded lines, so the oldest line
        // drops first.
        val next = current + timeStamped
        // Keep max 18 lines history
        _systemLogs.value = if (next.size > 18) next.takeLast(18) else next
    }

    // Real Location procurement
    fun requestLocationLock() {
        // lastLocation yields a cached fix, which can be null. Each outcome writes gpsLockString
        // and logs a different line.
        try {
            fusedLocationClient.lastLocation.addOnSuccessListener { location ->
                if (location != null) {
                    val latStr = "%.4f".format(location.latitude)
                    val lngStr = "%.4f".format(location.longitude)
                    _gpsLockString.value = "GPS_LOCK: $latStr / $lngStr"
                    addLogLine("GPS_FIX_ACQUIRED: LAT ${location.latitude} LON ${location.longitude}")
                } else {
                    // Fallback to predictive sat lock coordinates
                    val latOffset = (Random.nextFloat() - 0.5f) * 0.1
                    val lngOffset = (Random.nextFloat() - 0.5f) * 0.1
                    val latStr = "%.4f".format(33.6844 + latOffset)
                    val lngStr = "%.4f".format(73.0479 + lngOffset)
                    _gpsLockString.value = "GPS_LOCK: $latStr / $lngStr"
                    addLogLine("GPS_LOCK_SATELLITE: RAW_PREDICTION_OK")
                }
            }.addOnFailureListener {
                val latOffset = (Random.nextFloat() - 0.5f) * 0.1
                val lngOffset = (Random.nextFloat() - 0.5f) * 0.1
                val latStr = "%.4f".format(33.6844 + latOffset)
                val lngStr = "%.4f".format(73.0479 + lngOffset)
                _gpsLockString.value = "GPS_LOCK: $latStr / $lngStr"
                addLogLine("GPS_LOCK_FAIL: MOCKED SATELLITE CORE")
            }
        } catch (e: Exception) {
            val latOffset = (Random.nextFloat() - 0.5f) * 0.1
            val lngOffset = (Random.nextFloat() - 0.5f) * 0.1
            val latStr = "%.4f".format(33.6844 + latOffset)
            val lngStr = "%.4f".format(73.0479 + lngOffset)
            _gpsLockString.value = "GPS_LOCK: $latStr / $lngStr"
            addLogLine("GPS_LOCK_ACCESS: CORRUPTED")
        }
    }

    /**
     * The location lookup is asynchronous, so the dashboard may show the scanning text until a
     * callback writes the lock string.
     */
    fun completePermissionsView() {
        requestLocationLock()
        _currentScreen.value = 2
        startDiagnosticsLoop()
    }

    override fun onSensorChanged(event: SensorEvent?) {
        // Sensor values are read by index, so index 0 is lux for the light sensor, and 0 to 2 are
        // the x, y and z axes for the accelerometer.
        event ?: return
        when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> {
                val x = event.values[0]
                val y = event.values[1]
                val z = event.values[2]
                
                // A zero lastAccelX means no sample has been seen, so the first reading only seeds
                // the previous values. After that, the shake is the length of the per-axis change
                // vector.
                if (lastAccelX != 0f) {
                    val dx = Math.abs(x - lastAccelX)
                    val dy = Math.abs(y - lastAccelY)
                    val dz = Math.abs(z - lastAccelZ)
                    // Calculate shake vector
                    currentShakeValue = Math.sqrt((dx*dx + dy*dy + dz*dz).toDouble()).toFloat()
                }
                
                lastAccelX = x
                lastAccelY = y
                lastAccelZ = z
            }
            Sensor.TYPE_LIGHT -> {
                // The light reading goes straight into ambientLux, and values below 8 trigger the
                // dark alert on the next tick.
                _ambientLux.value = event.values[0]
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    /**
     * Unregistering removes the sensor manager's references to this listener; the loop is
     * cancelled before audio stops, so no further audio updates are sent after stop.
     */
    override fun onCleared() {
        super.onCleared()
        unregisterSensors()
        simulationJob?.cancel()
        audioGenerator.stop()
    }
}
