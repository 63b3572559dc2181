/*
 * Exposes a BLE-connected fan as controls in the system device-controls panel and turns taps on
 * those controls into commands sent through BleManager. The system first calls
 * createPublisherForAllAvailable to list six stateless controls, then createPublisherFor to
 * subscribe to live ones. The first request on that subscription marks the service active and
 * starts BLE work, and cancelling the kept subscription stops it. While the service is active,
 * status updates from BleManager pass through stateListener into updateControls and go out to
 * activeSubscriber as refreshed speed and auto-hold controls, and a disconnect pushes an off
 * state. performControlAction uses sendCommand when connected and sendQuickCommand otherwise, and
 * reads latestState for relative and toggle actions.
 */
package com.calvodor.androd

import android.app.PendingIntent
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.service.controls.Control
import android.service.controls.ControlsProviderService
import android.service.controls.DeviceTypes
import android.service.controls.actions.BooleanAction
import android.service.controls.actions.ControlAction
import android.service.controls.actions.FloatAction
import android.service.controls.templates.ControlButton
import android.service.controls.templates.RangeTemplate
import android.service.controls.templates.ToggleTemplate
import android.util.Log
import java.util.concurrent.Flow
import java.util.function.Consumer

/**
 * Quick Settings control lifecycle summary:
 * 1. `createPublisherForAllAvailable()` is called by the system to populate the QS tile list.
 * 2. `createPublisherFor(controlIds)` is called when QS expands and renders stateful controls.
 * 3. `performControlAction(controlId, action, consumer)` is called on user interactions.
 * 4. This service forwards those interactions to BleManager and publishes refreshed state.
 */
/**
 * Service that provides fan controls to the Android Quick Settings Controls Panel.
 */
class FanControlService : ControlsProviderService() {

    /**
     * Only three IDs have constants. The direction and speed up/down IDs appear as string
     * literals, so renaming one means changing every copy in the listing publisher, the state
     * publisher and performControlAction.
     */
    companion object {
        private const val TAG = "FanControlService"
        
        // Control IDs
        private const val CONTROL_SPEED = "fan_speed"
        private const val CONTROL_AUTOHOLD = "fan_autohold"
        private const val CONTROL_POWER = "fan_power"
    }

    /**
     * Set in onCreate, so a publisher or action that ran before onCreate would throw
     * UninitializedPropertyAccessException. Every BLE call in this class goes through this one
     * reference.
     */
    private lateinit var bleManager: BleManager

    /**
     * Last status received from BleManager, stored even while no panel is subscribed. It stays
     * null until the first update; until then speed up computes 1, speed down computes 0 and power
     * sends active=1.
     */
    private var latestState: FanState? = null

    // Shared with the subscriptions created by the publishers below
    var activeSubscriber: Flow.Subscriber<in Control>? = null
    /**
     * True from the first request on a createPublisherFor subscription until the kept subscription
     * is cancelled. It stops a repeated request from registering the listeners or starting a scan
     * again. It also keeps the listeners from pushing controls while no panel is showing.
     */
    var isServiceActive = false

    // BLE state listener maps fan state from status packets into QS control values.
    private val stateListener: (FanState) -> Unit = { state ->
        Log.d(TAG, "State update received: $state")
        latestState = state  // Keep track of the latest state
        if (isServiceActive) {
            // Only speed and auto-hold are refreshed here. The action-style controls keep the
            // fixed text they were first published with.
            updateControls(state)
        }
    }

    // BLE connection listener zeroes controls when device disconnects to avoid stale UI state.
    private val connectionListener: (Boolean) -> Unit = { connected ->
        Log.d(TAG, "BLE connection state changed: $connected")
        if (!connected && isServiceActive) {
            // Passing speed 0 with isActive false makes createSpeedControl set the slider to -1
            // with subtitle Fan off. The status stays at the default STATUS_OK rather than
            // unknown.
            activeSubscriber?.let { subscriber ->
                // Show disconnected state
                subscriber.onNext(createSpeedControl(0, false))
                subscriber.onNext(createAutoHoldControl(false))
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "onCreate called")
        // The manager is fetched once per service instance. Listeners are not attached here; they
        // are attached only when a panel subscription first requests data.
        bleManager = BleManager.getInstance(this)
    }

    // This is called by the system to get the full list of available controls
    override fun createPublisherForAllAvailable(): Flow.Publisher<Control> {
        Log.d(TAG, "createPublisherForAllAvailable called")
        // Each subscriber gets its own Subscription. The six controls are emitted inside request,
        // so nothing is sent until the system asks, and the stream then completes because the list
        // is fixed.
        return Flow.Publisher { subscriber ->
            Log.d(TAG, "Publisher subscribed")
            subscriber.onSubscribe(object : Flow.Subscription {
                override fun request(n: Long) {
                    Log.d(TAG, "Requested $n controls")
                    try {
                        // Send stateless controls - these are simple and don't need state
                        
                        // 1. Speed control
                        subscriber.onNext(createStatelessControl(CONTROL_SPEED, "Fan Speed", "Adjust the fan speed"))

                        // 2. Direction control
                        subscriber.onNext(createStatelessControl("fan_direction", "Airflow Direction", "Reverse fan direction"))
                        
                        // 3. Autohold toggle control
                        subscriber.onNext(createStatelessControl(CONTROL_AUTOHOLD, "Auto Hold", "Set auto temperature mode"))
                        
                        // 4. Power button control
                        subscriber.onNext(createStatelessControl(CONTROL_POWER, "Power On/Off", "Turn the fan on or off"))
                        
                        // 5. Speed Up button
                        subscriber.onNext(createStatelessControl("fan_speed_up", "Speed Up", "Increase the fan speed"))
                        
                        // 6. Speed Down button
                        subscriber.onNext(createStatelessControl("fan_speed_down", "Slow Down", "Decrease the fan speed"))
                        
                        // Completing tells the system the list is finished. The count in the log
                        // below matches the six onNext calls above, so adding a control means
                        // updating both.
                        subscriber.onComplete()
                        Log.d(TAG, "Published 6 controls and completed")
                    } catch (e: Exception) {
                        Log.e(TAG, "Error publishing controls", e)
                        subscriber.onError(e)
                    }
                }
                // Nothing to release, because the listing publisher never touches activeSubscriber
                // or BLE state.
                override fun cancel() {
                    Log.d(TAG, "Publisher cancelled")
                }
            })
        }
    }

    // This is called by the system to get updates for specific controls
    override fun createPublisherFor(controlIds: List<String>): Flow.Publisher<Control> {
        Log.d(TAG, "createPublisherFor called with IDs: $controlIds")
        // The returned publisher may be subscribed after this call returns. controlIds is captured
        // and decides which initial controls the subscriber receives.
        return Flow.Publisher { subscriber ->
            Log.d(TAG, "State publisher subscribed for: $controlIds")
            // Only the most recent subscriber is kept. A later createPublisherFor subscription
            // replaces an earlier one, and only cancelling the one kept clears the field.
            activeSubscriber = subscriber
            subscriber.onSubscribe(object : Flow.Subscription {
                // Set by cancel, so a later request or error report does nothing for a subscriber
                // the system has dropped.
                private var cancelled = false
                
                override fun request(n: Long) {
                    Log.d(TAG, "State publisher requested $n items")
                    if (cancelled) return
                    
                    try {
                        // Send initial state for each control
                        for (id in controlIds) {
                            // An ID that matches no branch gets no initial control. These branches
                            // must stay in step with the IDs listed by
                            // createPublisherForAllAvailable.
                            when (id) {
                                CONTROL_SPEED -> {
                                    // Speed and auto-hold start as STATUS_UNKNOWN with an off
                                    // value until a real status arrives through stateListener.
                                    // Speed 0 with isActive false gives slider value -1.
                                    subscriber.onNext(createSpeedControl(0, false, Control.STATUS_UNKNOWN))
                                }
                                "fan_direction" -> {
                                    // Action controls are built as toggles so that a tap arrives
                                    // as a BooleanAction. The direction branch of
                                    // performControlAction rejects any other action type.
                                    subscriber.onNext(createActionControl("fan_direction", "Airflow Direction", "Tap to reverse", "Reverse"))
                                }
                                CONTROL_AUTOHOLD -> {
                                    subscriber.onNext(createAutoHoldControl(false, Control.STATUS_UNKNOWN))
                                }
                                CONTROL_POWER -> {
                                    subscriber.onNext(createActionControl(CONTROL_POWER, "Power On/Off", "Tap to toggle", "Toggle"))
                                }
                                "fan_speed_up" -> {
                                    subscriber.onNext(createActionControl("fan_speed_up", "Speed Up", "Tap to increase", "Increase"))
                                }
                                "fan_speed_down" -> {
                                    subscriber.onNext(createActionControl("fan_speed_down", "Slow Down", "Tap to decrease", "Decrease"))
                                }
                            }
                        }

                        // Start scanning for devices when controls are shown
                        if (!isServiceActive) {
                            // The flag is set before BLE starts. A status or connection callback
                            // fired while startBleConnection runs is then already forwarded by the
                            // listeners rather than dropped.
                            isServiceActive = true
                            startBleConnection()
                        }
                    } catch (e: Exception) {
                        // A failure while building or sending controls goes to the subscriber as
                        // onError, unless the subscriber was cancelled meanwhile.
                        Log.e(TAG, "Error in state publisher", e)
                        if (!cancelled) {
                            subscriber.onError(e)
                        }
                    }
                }
                
                override fun cancel() {
                    Log.d(TAG, "State publisher cancelled")
                    // Marked before the identity check, so even a replaced subscription ignores
                    // later requests.
                    cancelled = true
                    // A replaced subscription leaves the shared state to the one that replaced it.
                    if (activeSubscriber !== subscriber) return
                    activeSubscriber = null
                    // Clearing the flag lets the next subscription start BLE work again through
                    // startBleConnection.
                    isServiceActive = false
                    stopBleConnection()
                }
            })
        }
    }

    // Starts BLE scanning/listening and pulls an initial status update.
    private fun startBleConnection() {
        Log.d(TAG, "Starting BLE connection for controls")
        // Listeners are registered before scanning or the status request. The first packet or
        // connection change that these trigger is then not missed.
        bleManager.addConnectionListener(connectionListener)
        bleManager.addStateListener(stateListener)
        if (!bleManager.isConnected()) {
            // The LE scanner is looked up from the system BluetoothManager on each start and
            // handed to BleManager, which does the scanning.
            val scanner = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager)
                .adapter.bluetoothLeScanner
            bleManager.startScanning(scanner)
        } else {
            // Already connected, request current status to populate UI immediately.
            Log.d(TAG, "Already connected - requesting current status")
            // The status command carries value 0. Its reply arrives through stateListener, which
            // fills in the speed and auto-hold controls.
            bleManager.sendCommand("status", 0)
        }
    }

    private fun stopBleConnection() {
        Log.d(TAG, "Stopping BLE connection for controls")
        // Removal must use the same lambda instances that startBleConnection added. That is why
        // the listeners are stored as fields rather than created on each call.
        bleManager.removeStateListener(stateListener)
        bleManager.removeConnectionListener(connectionListener)
        // Only disconnect if no other listeners (like Activity) are active
        bleManager.disconnectIfNoActiveListeners()
    }

    // User actions from Quick Settings enter here and are translated to packet writes.
    override fun performControlAction(controlId: String, action: ControlAction, consumer: Consumer<Int>) {
        // Every branch answers consumer, either from a send callback or directly with
        // RESPONSE_FAIL. When connected it uses sendCommand; otherwise sendQuickCommand gets an
        // empty middle callback plus the result callback.
        Log.d(TAG, "performControlAction: $controlId, action: $action")
        when (controlId) {
            CONTROL_AUTOHOLD -> {
                if (action is BooleanAction) {
                    // The toggle's new checked state becomes 1 or 0 for the autohold command.
                    val newState = if (action.newState) 1 else 0
                    Log.d(TAG, "Setting autohold to $newState")
                    if (bleManager.isConnected()) {
                        // If connected, just send the command
                        bleManager.sendCommand("autohold", newState) { success ->
                            consumer.accept(if (success) ControlAction.RESPONSE_OK else ControlAction.RESPONSE_FAIL)
                        }
                    } else {
                        // If not connected, start scanning and connecting first
                        bleManager.sendQuickCommand("autohold", newState, {}) { success ->
                            Log.d(TAG, "Autohold command result: $success")
                            consumer.accept(if (success) ControlAction.RESPONSE_OK else ControlAction.RESPONSE_FAIL)
                        }
                    }
                } else {
                    Log.w(TAG, "Invalid action type for autohold: $action")
                    consumer.accept(ControlAction.RESPONSE_FAIL)
                }
            }
            CONTROL_SPEED -> {
                if (action is FloatAction) {
                    // The slider runs from -1 to 9 with step 1, and toInt drops any fraction, so
                    // 4.0 becomes speed 4.
                    val speed = action.newValue.toInt()
                    Log.d(TAG, "Setting speed slider to $speed")

                    // The lowest slider position means off. -1 is sent as active with value 0,
                    // while any other position, such as 5, is sent as speed 5.
                    val command = if (speed == -1) "active" else "speed"
                    val value = if (speed == -1) 0 else speed
                    
                    if (bleManager.isConnected()) {
                        // If connected, just send the command
                        bleManager.sendCommand(command, value) { success ->
                            consumer.accept(if (success) ControlAction.RESPONSE_OK else ControlAction.RESPONSE_FAIL)
                        }
                    } else {
                        // If not connected, start scanning and connecting first
                        bleManager.sendQuickCommand(command, value, {}) { success ->
                            Log.d(TAG, "Speed command result: $success")
                            consumer.accept(if (success) ControlAction.RESPONSE_OK else ControlAction.RESPONSE_FAIL)
                        }
                    }
                } else {
                    Log.w(TAG, "Invalid action type for speed: $action")
                    consumer.accept(ControlAction.RESPONSE_FAIL)
                }
            }
            "fan_speed_up" -> {
                Log.d(TAG, "Speed Up button pressed")
                
                // When connected, the new absolute speed is computed from latestState. When not
                // connected there is no current state to count from, so the relative speed_up
                // command is sent with value 0 instead.
                if (bleManager.isConnected()) {
                    // Get current speed and increase by one
                    val currentSpeed = latestState?.speed ?: 0
                    // Capping at 8 before adding one keeps the result at most 9, the slider
                    // maximum. For example, 3 becomes 4 and 9 stays 9.
                    val newSpeed = currentSpeed.coerceAtMost(8) + 1
                    bleManager.sendCommand("speed", newSpeed) { success ->
                        consumer.accept(if (success) ControlAction.RESPONSE_OK else ControlAction.RESPONSE_FAIL)
                    }
                } else {
                    // Send the speed_up command
                    bleManager.sendQuickCommand("speed_up", 0, {}) { success ->
                        consumer.accept(if (success) ControlAction.RESPONSE_OK else ControlAction.RESPONSE_FAIL)
                    }
                }
            }
            "fan_speed_down" -> {
                Log.d(TAG, "Slow Down button pressed")
                
                if (bleManager.isConnected()) {
                    // Get current speed and decrease by one
                    val currentSpeed = latestState?.speed ?: 0
                    // Raising to at least 1 before subtracting keeps the result at 0 or above. For
                    // example, 5 becomes 4 and 0 stays 0.
                    val newSpeed = currentSpeed.coerceAtLeast(1) - 1
                    bleManager.sendCommand("speed", newSpeed) { success ->
                        consumer.accept(if (success) ControlAction.RESPONSE_OK else ControlAction.RESPONSE_FAIL)
                    }
                } else {
                    // Send the speed_down command
                    bleManager.sendQuickCommand("speed_down", 0, {}) { success ->
                        consumer.accept(if (success) ControlAction.RESPONSE_OK else ControlAction.RESPONSE_FAIL)
                    }
                }
            }
            "fan_direction" -> {
                // The tapped button's new state is not read; every accepted tap sends direction
                // with value 1.
                if (action is BooleanAction) {
                    Log.d(TAG, "Toggling direction")
                    if (bleManager.isConnected()) {
                        bleManager.sendCommand("direction", 1) { success ->
                            consumer.accept(if (success) ControlAction.RESPONSE_OK else ControlAction.RESPONSE_FAIL)
                        }
                    } else {
                        bleManager.sendQuickCommand("direction", 1, {}) { success ->
                            Log.d(TAG, "Direction command result: $success")
                            consumer.accept(if (success) ControlAction.RESPONSE_OK else ControlAction.RESPONSE_FAIL)
                        }
                    }
                } else {
                    Log.w(TAG, "Invalid action type for direction: $action")
                    consumer.accept(ControlAction.RESPONSE_FAIL)
                }
            }
            CONTROL_POWER -> {
                // For power button, toggle between active=1 and active=0
                val newActive = if (latestState?.active == true) 0 else 1
                Log.d(TAG, "Power button pressed - sending active=$newActive")
                
                if (bleManager.isConnected()) {
                    bleManager.sendCommand("active", newActive) { success ->
                        consumer.accept(if (success) ControlAction.RESPONSE_OK else ControlAction.RESPONSE_FAIL)
                    }
                } else {
                    bleManager.sendQuickCommand("active", newActive, {}) { success ->
                        consumer.accept(if (success) ControlAction.RESPONSE_OK else ControlAction.RESPONSE_FAIL)
                    }
                }
            }
            else -> {
                Log.w(TAG, "Unknown control ID in performControlAction: $controlId")
                // Unknown IDs, including any this service never published, are answered with
                // RESPONSE_FAIL.
                consumer.accept(ControlAction.RESPONSE_FAIL)
            }
        }
    }

    // region Control helpers

    /**
     * Creates a stateless control
     */
    private fun createStatelessControl(controlId: String, title: String, subtitle: String): Control {
        val intent = Intent(this, MainActivity::class.java)
        // Each PendingIntent opens MainActivity. Here the request code is the ID's hash, so each
        // stateless control gets its own PendingIntent. FLAG_UPDATE_CURRENT refreshes an existing
        // match, and FLAG_IMMUTABLE stops the system from changing the intent.
        val pendingIntent = PendingIntent.getActivity(
            this, 
            controlId.hashCode(), 
            intent, 
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        return Control.StatelessBuilder(controlId, pendingIntent)
            .setTitle(title)
            .setSubtitle(subtitle)
            .setDeviceType(DeviceTypes.TYPE_FAN)
            .build()
    }

    /**
     * Creates a range control for fan speed (-1 for off, 0..9).
     */
    private fun createSpeedControl(currentSpeed: Int, isActive: Boolean, status: Int = Control.STATUS_OK): Control {
        val intent = Intent(this, MainActivity::class.java)
        // Uses fixed request code 0. The action and auto-hold controls use 1 and 2, each over the
        // same MainActivity intent.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // When inactive, use -1 so the slider shows the fan as off
        val value = if (!isActive) -1 else currentSpeed
        // The inactive check comes first, so an off fan never shows a percentage. Speed 9 reads
        // Maximum speed; other speeds show ten percent per step counting from one, so speed 0
        // reads 10% power and speed 4 reads 50% power.
        val subtitle = when {
            !isActive -> "Fan off"
            currentSpeed == 9 -> "Maximum speed"
            else -> "${(currentSpeed + 1) * 10}% power"
        }


        // The minimum of -1, maximum of 9 and step of 1 must match performControlAction, where -1
        // is sent as active=0 and other positions are sent as speed.
        return Control.StatefulBuilder(CONTROL_SPEED, pendingIntent)
            .setTitle("Fan Speed")
            .setSubtitle(subtitle)
            .setDeviceType(DeviceTypes.TYPE_FAN)
            .setStatus(status)
            .setControlTemplate(
                RangeTemplate(
                    CONTROL_SPEED, 
                    -1f,      // minValue
                    9f,       // maxValue
                    value.toFloat(), // currentValue
                    1f,       // step
                    null      // formatString
                )
            )
            .build()
    }

    /**
     * Builds the auto-hold toggle with request code 2. The button's checked state and the subtitle
     * both follow isOn, and the status is STATUS_OK unless the initial publish passes
     * STATUS_UNKNOWN.
     */
    private fun createAutoHoldControl(isOn: Boolean, status: Int = Control.STATUS_OK): Control {
        val intent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            this, 2, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        
        return Control.StatefulBuilder(CONTROL_AUTOHOLD, pendingIntent)
            .setTitle("Auto temperature")
            .setSubtitle(if (isOn) "On" else "Off")
            .setDeviceType(DeviceTypes.TYPE_FAN)
            .setStatus(status)
            .setControlTemplate(
                ToggleTemplate(
                    CONTROL_AUTOHOLD,
                    ControlButton(isOn, if (isOn) "On" else "Off")
                )
            )
            .build()
    }

    /**
     * Helper to create a stateful ToggleTemplate control for actions (e.g., power toggle)
     */
    private fun createActionControl(id: String, title: String, subtitle: String, actionText: String): Control {
        // The button is always checked, with fixed text and status OK, because these controls
        // carry no fan state. Request code 1 is shared by all four controls built here: direction,
        // power, speed up and speed down.
        val intent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            this, 1, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return Control.StatefulBuilder(id, pendingIntent)
            .setTitle(title)
            .setSubtitle(subtitle)
            .setDeviceType(DeviceTypes.TYPE_FAN)
            .setStatus(Control.STATUS_OK)
            .setControlTemplate(ToggleTemplate(id, ControlButton(true, actionText)))
            .build()
    }

    /**
     * Called from stateListener only while isServiceActive. Each status update republishes speed
     * and auto-hold; for example, speed 3 with active true gives slider value 3 and 40% power.
     */
    private fun updateControls(state: FanState) {
        // Only send updates while a subscriber is attached
        activeSubscriber?.let {
            it.onNext(createSpeedControl(state.speed, state.active))
            it.onNext(createAutoHoldControl(state.autoHold))
        }
    }
    // endregion
}
