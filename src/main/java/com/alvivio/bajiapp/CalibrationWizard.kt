package com.alvivio.bajiapp

import android.app.Dialog
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.alvivio.bajiapp.ble.Protocol
import kotlinx.coroutines.launch

/** Opens the gyro calibration wizard; the badge's FF12 statuses reach it while it is open. */
internal fun MainActivity.openCalibrationWizard() {
    val view = layoutInflater.inflate(R.layout.dialog_calibration_wizard, null)
    val dialog = AlertDialog.Builder(this).setView(view).create()
    calibWizard = CalibrationWizard(this, dialog, view)
    val collect = lifecycleScope.launch { ble.notifications.collect(CalibrationStatusCollector(this@openCalibrationWizard)) }
    dialog.setOnDismissListener {
        collect.cancel()
        calibWizard = null
        calibrationSend(Protocol.CALIB_CMD_UI_EXIT)
    }
    dialog.show()
    findViewById<TextView>(R.id.txtCalibState).setText(R.string.calib_state_checking)
    calibrationSend(Protocol.CALIB_CMD_UI_ENTER)
    calibrationSend(Protocol.CALIB_CMD_QUERY)
}

/** Writes calibration command [op]; a failed write shows "not connected" in the wizard and on the state line. */
internal fun MainActivity.calibrationSend(op: Byte) {
    lifecycleScope.launch {
        if (!ble.writeChar(Protocol.CHAR_DYNAMIC_BINDING, Protocol.calibCommand(op), false)) {
            calibWizard?.notice(R.string.not_connected)
            findViewById<TextView>(R.id.txtCalibState).setText(R.string.not_connected)
        }
    }
}

/**
 * The wizard's three steps: hold still (centre), drive straight (forward), done. A step's success
 * moves on and asks the badge for its calibration state, shown in txtCalibState.
 */
internal class CalibrationWizard(private val activity: MainActivity, private val dialog: Dialog, root: android.view.View) {
    private val step = root.findViewById<TextView>(R.id.txtCalibWizardStep)
    private val header = root.findViewById<TextView>(R.id.txtCalibWizardHeader)
    private val body = root.findViewById<TextView>(R.id.txtCalibWizardBody)
    private val status = root.findViewById<TextView>(R.id.txtCalibWizardStatus)
    private val progress = root.findViewById<ProgressBar>(R.id.progressCalibWizard)
    private val primary = root.findViewById<Button>(R.id.btnCalibWizardPrimary)
    private var index = 0

    init {
        root.findViewById<Button>(R.id.btnCalibWizardClose).setOnClickListener { dialog.dismiss() }
        root.findViewById<Button>(R.id.btnCalibWizardReset).setOnClickListener { activity.calibrationSend(Protocol.CALIB_CMD_RESET) }
        primary.setOnClickListener {
            if (index == 2) return@setOnClickListener dialog.dismiss()
            primary.isEnabled = false
            activity.calibrationSend(if (index == 0) Protocol.CALIB_CMD_CENTER else Protocol.CALIB_CMD_FORWARD)
        }
        show(0)
    }

    private fun show(i: Int) {
        index = i
        step.text = activity.getString(R.string.calib_step_format, i + 1, STEPS.size)
        header.setText(STEPS[i][0])
        body.setText(STEPS[i][1])
        primary.setText(STEPS[i][2])
        primary.isEnabled = true
        // The done step shows the calibration complete.
        progress.progress = if (i == STEPS.lastIndex) progress.max else 0
    }

    fun notice(res: Int) {
        status.setText(res)
        activity.findViewById<TextView>(R.id.txtCalibNotice).setText(res)
        primary.isEnabled = true
    }

    fun onStatus(s: Protocol.CalibrationStatus) {
        if (s.stage == Protocol.CALIB_STAGE_STATE) {
            val state = STATES.getOrElse(s.quality) { R.string.calib_state_none }
            return activity.findViewById<TextView>(R.id.txtCalibState).setText(state)
        }
        progress.progress = s.quality
        if (s.status == Protocol.CALIB_STATUS_SUCCESS) {
            notice(when (s.stage) {
                Protocol.CALIB_STAGE_CENTER -> R.string.m_calib_stationary_success
                Protocol.CALIB_STAGE_FORWARD -> R.string.m_calib_success
                else -> R.string.m_all_calibration_cleared_defaults_restored
            })
            show(when (s.stage) { Protocol.CALIB_STAGE_CENTER -> 1; Protocol.CALIB_STAGE_FORWARD -> 2; else -> 0 })
            activity.calibrationSend(Protocol.CALIB_CMD_QUERY)
            return
        }
        notice(MESSAGES[s.status] ?: R.string.m_calib_failed_unknown)
        // Started and the sampling statuses keep the step's button off until the badge's result.
        primary.isEnabled = s.status !in BUSY
    }

    private companion object {
        val STEPS = arrayOf(
            intArrayOf(R.string.calib_stationary_title, R.string.calib_stationary_body, R.string.calib_start_stationary),
            intArrayOf(R.string.calib_direction_title, R.string.calib_direction_body, R.string.calib_start_direction),
            intArrayOf(R.string.calib_success_title, R.string.calib_success_body, R.string.calib_finish),
        )
        val STATES = listOf(R.string.calib_state_none, R.string.calib_state_center_only, R.string.calib_state_full)
        val BUSY = setOf(Protocol.CALIB_STATUS_STARTED, Protocol.CALIB_STATUS_WARMING, Protocol.CALIB_STATUS_WAITING_FORWARD,
            Protocol.CALIB_STATUS_COLLECTING_FORWARD, Protocol.CALIB_STATUS_PREPARING_FORWARD)
        val MESSAGES = mapOf(
            Protocol.CALIB_STATUS_STARTED to R.string.m_calib_wait_device_result,
            Protocol.CALIB_STATUS_WARMING to R.string.m_calib_sensor_warming,
            Protocol.CALIB_STATUS_MOVING to R.string.m_calib_keep_still_retry,
            Protocol.CALIB_STATUS_CENTER_REQUIRED to R.string.m_calib_center_required,
            Protocol.CALIB_STATUS_WAITING_FORWARD to R.string.m_calib_waiting_forward,
            Protocol.CALIB_STATUS_COLLECTING_FORWARD to R.string.m_calib_collecting_forward,
            Protocol.CALIB_STATUS_NO_MOTION to R.string.m_calib_no_motion,
            Protocol.CALIB_STATUS_NOT_STRAIGHT to R.string.m_calib_not_straight,
            Protocol.CALIB_STATUS_SAVE_FAILED to R.string.m_calib_save_failed,
            Protocol.CALIB_STATUS_BUSY to R.string.m_calib_busy,
            Protocol.CALIB_STATUS_PREPARING_FORWARD to R.string.m_calib_preparing_forward,
            Protocol.CALIB_STATUS_MOUNT_CHANGED to R.string.m_calib_mount_changed,
        )
    }
}
