package ai.zhen.domain

import java.time.DayOfWeek
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters

/** How often a scheduled automation runs; [everyMinutes] is its interval. */
enum class SchedulePreset(val everyMinutes: Int) {
    HOURLY(60),
    DAILY(24 * 60),
    WEEKLY(7 * 24 * 60),
}

/** An automation's interval and its first run time (ISO-8601 with offset). */
data class ScheduleSpec(val everyMinutes: Int, val nextRunAtIso: String)

/**
 * The first run strictly after [now]: hourly at [customMinute] past the hour, daily at
 * [customHour]:[customMinute], weekly on [customWeekday] at that time.
 */
fun computeSchedule(
    preset: SchedulePreset,
    customHour: Int,
    customMinute: Int,
    customWeekday: DayOfWeek,
    now: ZonedDateTime,
): ScheduleSpec {
    val base = now.truncatedTo(ChronoUnit.MINUTES)
    val next = when (preset) {
        SchedulePreset.HOURLY -> base.withMinute(customMinute).let { if (it.isAfter(now)) it else it.plusHours(1) }
        SchedulePreset.DAILY -> base.withHour(customHour).withMinute(customMinute).let { if (it.isAfter(now)) it else it.plusDays(1) }
        SchedulePreset.WEEKLY -> base.with(TemporalAdjusters.nextOrSame(customWeekday)).withHour(customHour).withMinute(customMinute)
            .let { if (it.isAfter(now)) it else it.plusWeeks(1) }
    }
    return ScheduleSpec(preset.everyMinutes, next.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME))
}
