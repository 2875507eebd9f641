package app.lorlaro.mail.desktop

import java.awt.BorderLayout
import java.awt.Frame
import java.awt.FlowLayout
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JSpinner
import javax.swing.SpinnerDateModel

/**
 * Modal date-and-time picker. Returns the epoch-millis of the chosen instant, or null if
 * the user cancels. Defaults to tomorrow at 09:00.
 */
object DateTimeDialog {

    fun show(owner: Frame, use24h: Boolean): Long? {
        // Uses the default time zone and locale: tomorrow at 09:00 local time.
        val cal = Calendar.getInstance().apply {
            add(Calendar.DATE, 1)
            set(Calendar.HOUR_OF_DAY, 9)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // Floor at the start of today, so no earlier date can be picked and a later time today can.
        val today = Date.from(java.time.LocalDate.now().atStartOfDay(java.time.ZoneId.systemDefault()).toInstant())
        val dateModel = SpinnerDateModel(cal.time, today, null, Calendar.MINUTE)
        // Only the day of this spinner's value is used. Its time fields are replaced below.
        val dateSpinner = JSpinner(dateModel).apply {
            // Use the locale's medium date pattern, falling back to "MMM d, yyyy".
            val locale = DateFormat.getDateInstance(DateFormat.MEDIUM) as? SimpleDateFormat
            editor = JSpinner.DateEditor(this, locale?.toPattern() ?: "MMM d, yyyy")
        }
        // Shares the same starting value, so the time reads 09:00 at first. It has no bounds.
        val timeSpinner = JSpinner(SpinnerDateModel(cal.time, null, null, Calendar.MINUTE)).apply {
            editor = JSpinner.DateEditor(this, if (use24h) "HH:mm" else "h:mm a")
        }
        val panel = JPanel(BorderLayout(0, 8)).apply {
            border = BorderFactory.createEmptyBorder(8, 8, 8, 8)
            add(JLabel("Pick a date and time"), BorderLayout.NORTH)
            add(JPanel(FlowLayout(FlowLayout.LEFT, 8, 0)).apply {
                add(dateSpinner)
                add(timeSpinner)
            }, BorderLayout.CENTER)
        }
        val result = JOptionPane.showConfirmDialog(
            owner, panel, "Lorlaro", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE,
        )
        // Cancel and closing the window both give a result other than OK_OPTION.
        if (result != JOptionPane.OK_OPTION) return null
        val pickedDate = Calendar.getInstance().apply { time = dateSpinner.value as Date }
        val pickedTime = Calendar.getInstance().apply { time = timeSpinner.value as Date }
        // Combines the day from the date spinner with the hour and minute from the time spinner,
        // in the local zone.
        pickedDate.set(Calendar.HOUR_OF_DAY, pickedTime.get(Calendar.HOUR_OF_DAY))
        pickedDate.set(Calendar.MINUTE, pickedTime.get(Calendar.MINUTE))
        pickedDate.set(Calendar.SECOND, 0)
        pickedDate.set(Calendar.MILLISECOND, 0)
        return pickedDate.timeInMillis
    }
}
