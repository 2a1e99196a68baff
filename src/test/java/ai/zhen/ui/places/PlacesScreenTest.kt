/*
 * Tests setting 家 and 公司 in 我的地点. @Before grants fine-location permission, signs in and navigates
 * there through settings. One test simulates a GPS fix and checks both the shown text and the
 * value stored in intentPrefs. The other taps without any fix and checks that nothing is stored.
 */
package ai.zhen.ui.places

import ai.zhen.MainActivity
import ai.zhen.StubRule
import ai.zhen.ZhenApp
import ai.zhen.click
import ai.zhen.clickDesc
import ai.zhen.loginByPhone
import ai.zhen.waitText
import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** 我的地点 through MainActivity: home set from the current location is stored; without a fix nothing is. */
@RunWith(RobolectricTestRunner::class)
class PlacesScreenTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>()
    /**
     * The application context is typed as ZhenApp to reach its container and stored place
     * preferences.
     */
    private val app = ApplicationProvider.getApplicationContext<ZhenApp>()

    @Before fun openPlaces() {
        // The permission is granted before navigating, so tapping a place does not stop at a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        ui.loginByPhone()
        ui.clickDesc("菜单")
        ui.clickDesc("设置")
        ui.click("更多提醒来源")
        ui.click("我的地点")
    }

    @Test fun homeIsSetFromTheCurrentLocation() {
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The fix is simulated before 家 is tapped, so a location is already available when the
        // screen asks for one.
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 31.23; longitude = 121.47; time = System.currentTimeMillis()
        })
        ui.click("家")
        // Coordinates are shown and stored with six decimals: 31.23 and 121.47 become
        // 31.230000,121.470000.
        ui.waitText("31.230000,121.470000", substring = true)
        assertEquals("31.230000,121.470000", app.container.intentPrefs.homePlace)
    }

    @Test fun withoutAFixNothingIsStored() {
        // No location is simulated in this test, so there is no fix to store.
        ui.click("公司")
        ui.waitText("暂时无法获取位置", substring = true)
        assertNull(app.container.intentPrefs.companyPlace)
    }
}
