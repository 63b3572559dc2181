/*
 * Screen that collects a setup code for the device whose address arrives in the launching intent.
 * The code is confirmed by the button or the keyboard Done action and reduced to digits. It is
 * then stored in private preferences under the device address and returned with the address as
 * result 100, while Cancel returns RESULT_CANCELED.
 */
package com.calvodor.androd

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputEditText

class SetupActivity : AppCompatActivity() {
    private lateinit var deviceAddress: String

    companion object {
        const val EXTRA_DEVICE_ADDRESS = "device_address"
        const val EXTRA_SETUP_CODE = "setup_code"
        const val RESULT_CODE_CONNECTED = 100
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup)

        // With no address there is nothing to key the code on, so the activity closes, and return
        // skips the rest of onCreate, leaving deviceAddress unset.
        deviceAddress = intent.getStringExtra(EXTRA_DEVICE_ADDRESS) ?: run {
            finish()
            return
        }

        val deviceAddressText = findViewById<TextView>(R.id.deviceAddressText)
        val setupCodeInput = findViewById<TextInputEditText>(R.id.setupCodeInput)
        val connectButton = findViewById<Button>(R.id.connectButton)
        val cancelButton = findViewById<Button>(R.id.cancelButton)

        deviceAddressText.text = "Device: $deviceAddress"

        // Handle Enter key from keyboard
        setupCodeInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_DONE) {
                connectWithCode(setupCodeInput.text.toString())
                true
            } else {
                false
            }
        }

        connectButton.setOnClickListener {
            connectWithCode(setupCodeInput.text.toString())
        }

        cancelButton.setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    private fun connectWithCode(input: String) {
        // Non-digits are dropped rather than rejected: "1234-5678" becomes "12345678" and passes,
        // while "1234 567" leaves 7 digits and is refused.
        val code = input.trim().filter { it.isDigit() }

        if (code.length < 8) {
            Toast.makeText(this, "Setup code must be at least 8 digits", Toast.LENGTH_SHORT).show()
            return
        }

        // Save the code
        val prefs = getSharedPreferences("FanSetupCodes", MODE_PRIVATE)
        // Keyed by device address, so a new code for the same device replaces the old one; apply
        // writes in the background.
        prefs.edit().putString(deviceAddress, code).apply()

        // Return result
        val resultIntent = Intent().apply {
            putExtra(EXTRA_DEVICE_ADDRESS, deviceAddress)
            putExtra(EXTRA_SETUP_CODE, code)
        }
        setResult(RESULT_CODE_CONNECTED, resultIntent)
        finish()
    }
}
