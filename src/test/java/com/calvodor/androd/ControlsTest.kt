/*
 * Tests FanControlService, the device-controls provider, under Robolectric against Phone's fan.
 * subscribe() acts as the system panel: it keeps the Flow subscription, adds every published
 * Control to seen and records completion. latest, speedShown and autoHoldShown read the newest
 * control for an id, and perform() hands an action to the service and blocks until its consumer
 * answers. The tests cover listing, live updates across link drops, cancellation order between
 * subscriptions, and how each action becomes a fan command with and without a link.
 */
package com.calvodor.androd

import android.service.controls.Control
import android.service.controls.actions.BooleanAction
import android.service.controls.actions.CommandAction
import android.service.controls.actions.ControlAction
import android.service.controls.actions.FloatAction
import android.service.controls.templates.RangeTemplate
import android.service.controls.templates.ToggleTemplate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.Collections
import java.util.concurrent.Flow
import java.util.concurrent.LinkedBlockingQueue

@RunWith(RobolectricTestRunner::class)
class ControlsTest {
    private val phone = Phone()
    private val service = Robolectric.setupService(FanControlService::class.java)
    /**
     * The list is synchronized and latest() locks it while searching, since publishing and reading
     * can overlap.
     */
    private val seen: MutableList<Control> = Collections.synchronizedList(mutableListOf())
    private var completed = false

    @After
    fun powerOff() = phone.close()

    /** Subscribes as the system's controls panel does. */
    private fun subscribe(publisher: Flow.Publisher<Control>): Flow.Subscription {
        var subscription: Flow.Subscription? = null
        publisher.subscribe(object : Flow.Subscriber<Control> {
            override fun onSubscribe(s: Flow.Subscription) { subscription = s }
            override fun onNext(control: Control) { seen.add(control) }
            // Rethrowing makes any publisher error fail the test.
            override fun onError(e: Throwable) = throw e
            override fun onComplete() { completed = true }
        })
        // Relies on the publisher handing over the subscription during the subscribe call itself.
        return subscription!!
    }

    private fun latest(id: String) = synchronized(seen) { seen.last { it.controlId == id } }
    private fun speedShown() = (latest("fan_speed").controlTemplate as RangeTemplate).currentValue
    private fun autoHoldShown() = (latest("fan_autohold").controlTemplate as ToggleTemplate).isChecked

    private fun perform(id: String, action: ControlAction): Int {
        // A queue holds the answer, which may come from another thread, and waitFor polls it while
        // running the main looper.
        val answers = LinkedBlockingQueue<Int>()
        service.performControlAction(id, action) { answers.put(it) }
        return phone.waitFor("the answer for $id") { answers.poll() }
    }

    @Test
    fun listsItsSixControlsAndCompletes() {
        // A single request(1) is expected to yield all six controls and then completion.
        subscribe(service.createPublisherForAllAvailable()).request(1)
        assertEquals(listOf("fan_speed", "fan_direction", "fan_autohold", "fan_power", "fan_speed_up", "fan_speed_down"), seen.map { it.controlId })
        assertTrue(completed)
    }

    @Test
    fun shownControlsFollowTheFanAndGoOffWhenTheLinkDrops() {
        phone.fan.active = true
        phone.fan.speed = 4
        phone.fan.autoHold = true
        val subscription = subscribe(service.createPublisherFor(listOf("fan_speed", "fan_autohold", "fan_power")))
        subscription.request(3)
        // Before any state arrives, speed and auto hold are unknown, while power, which is driven
        // by a plain command, is already OK.
        assertEquals(listOf(Control.STATUS_UNKNOWN, Control.STATUS_UNKNOWN, Control.STATUS_OK), seen.map { it.status })
        phone.fanGot("GX")
        phone.until("the fan's speed and auto hold") { speedShown() == 4f && autoHoldShown() }
        phone.fan.dropLinks()
        // A dropped link shows speed -1 and auto hold off rather than the last values.
        phone.until("the off state") { speedShown() == -1f && !autoHoldShown() }
        phone.fanGot("GX")
        subscription.cancel()
        // Cancelling the only subscription closes the link.
        phone.until("the link to close") { !phone.ble.isConnected() }
    }

    @Test
    fun anOlderSubscriptionCancelledAfterANewerOneLeavesTheNewerLive() {
        val older = subscribe(service.createPublisherFor(listOf("fan_speed")))
        older.request(1)
        phone.fanGot("GX")
        subscribe(service.createPublisherFor(listOf("fan_speed"))).request(1)
        // Cancelling the older subscription must not stop updates to the newer one on the same id.
        older.cancel()
        assertEquals(ControlAction.RESPONSE_OK, perform("fan_speed", FloatAction("fan_speed", 6f)))
        phone.fanGot("S6")
        phone.until("the new speed") { speedShown() == 6f }
    }

    @Test
    fun actionsReachTheFanWhetherConnectedOrNot() {
        val ok = ControlAction.RESPONSE_OK
        // With no subscription, each action opens a link, sends one command and answers OK.
        // Relative speed changes go out as S+ and S-, and speed -1 goes out as A0.
        for ((id, action, command) in listOf(
            Triple("fan_speed", FloatAction("fan_speed", 3f), "S3"),
            Triple("fan_speed", FloatAction("fan_speed", -1f), "A0"),
            Triple("fan_autohold", BooleanAction("fan_autohold", false), "H0"),
            Triple("fan_power", CommandAction("fan_power"), "A1"),
            Triple("fan_direction", BooleanAction("fan_direction", true), "D1"),
            Triple("fan_speed_up", CommandAction("fan_speed_up"), "S+"),
            Triple("fan_speed_down", CommandAction("fan_speed_down"), "S-"))) {
            assertEquals(ok, perform(id, action))
            phone.fanGot(command)
        }
        // No link is left open after these one-off actions.
        assertFalse(phone.ble.isConnected())

        phone.fan.speed = 9
        subscribe(service.createPublisherFor(listOf("fan_speed"))).request(1)
        phone.fanGot("GX")
        phone.until("the fan's speed") { speedShown() == 9f }
        assertEquals(ok, perform("fan_speed_up", CommandAction("fan_speed_up")))
        // Once speed 9 is known, speed-up is sent as the absolute S9, held at the top.
        phone.fanGot("S9")
        assertEquals(ok, perform("fan_speed", FloatAction("fan_speed", 0f)))
        phone.fanGot("S0")
        phone.until("speed 0") { speedShown() == 0f }
        assertEquals(ok, perform("fan_speed_down", CommandAction("fan_speed_down")))
        // Speed-down from 0 stays at S0; only speed -1 powers off, with A0.
        phone.fanGot("S0")
        assertEquals(ok, perform("fan_speed", FloatAction("fan_speed", -1f)))
        phone.fanGot("A0")
        phone.until("the fan off") { speedShown() == -1f }
        // With the fan shown off, power sends A1.
        assertEquals(ok, perform("fan_power", CommandAction("fan_power")))
        assertEquals(ok, perform("fan_autohold", BooleanAction("fan_autohold", true)))
        assertEquals(ok, perform("fan_direction", BooleanAction("fan_direction", true)))
        phone.fanGot("A1", "H1", "D1")

        val fail = ControlAction.RESPONSE_FAIL
        // An action of the wrong type for its control, or an unknown id, answers FAIL.
        assertEquals(fail, perform("fan_speed", BooleanAction("fan_speed", true)))
        assertEquals(fail, perform("fan_autohold", FloatAction("fan_autohold", 1f)))
        assertEquals(fail, perform("fan_direction", CommandAction("fan_direction")))
        assertEquals(fail, perform("fan_light", CommandAction("fan_light")))
    }
}
