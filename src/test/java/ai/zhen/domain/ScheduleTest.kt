package ai.zhen.domain

import ai.zhen.domain.SchedulePreset.DAILY
import ai.zhen.domain.SchedulePreset.HOURLY
import ai.zhen.domain.SchedulePreset.WEEKLY
import java.time.DayOfWeek
import java.time.DayOfWeek.FRIDAY
import java.time.DayOfWeek.WEDNESDAY
import java.time.ZoneOffset
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Test

class ScheduleTest {
    /** Wednesday 2025-01-15 10:30:20 +08:00. */
    private val now = ZonedDateTime.of(2025, 1, 15, 10, 30, 20, 0, ZoneOffset.ofHours(8))

    private fun next(p: SchedulePreset, h: Int, m: Int, d: DayOfWeek = FRIDAY) = computeSchedule(p, h, m, d, now)

    @Test
    fun hourlyRunsAtTheMinuteOfTheNextHourDue() {
        assertEquals(ScheduleSpec(60, "2025-01-15T10:45:00+08:00"), next(HOURLY, 3, 45))
        assertEquals("2025-01-15T11:30:00+08:00", next(HOURLY, 3, 30).nextRunAtIso)
        assertEquals("2025-01-15T11:05:00+08:00", next(HOURLY, 3, 5).nextRunAtIso)
    }

    @Test
    fun dailyRunsTodayOrTomorrow() {
        assertEquals(ScheduleSpec(1440, "2025-01-15T18:00:00+08:00"), next(DAILY, 18, 0))
        assertEquals("2025-01-16T09:00:00+08:00", next(DAILY, 9, 0).nextRunAtIso)
    }

    @Test
    fun weeklyRunsOnTheNextWeekdayDue() {
        assertEquals(ScheduleSpec(10080, "2025-01-17T09:00:00+08:00"), next(WEEKLY, 9, 0, FRIDAY))
        assertEquals("2025-01-15T12:00:00+08:00", next(WEEKLY, 12, 0, WEDNESDAY).nextRunAtIso)
        assertEquals("2025-01-22T08:00:00+08:00", next(WEEKLY, 8, 0, WEDNESDAY).nextRunAtIso)
    }
}
