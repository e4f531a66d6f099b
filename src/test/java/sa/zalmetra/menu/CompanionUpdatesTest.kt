/*
 * Tests the companion-update flow for the display app under Robolectric. A release is published on
 * StubUpdateService, found by CompanionUpdates.check, downloaded into the cache's updates folder,
 * checked against the published file and the installed package's signer, and handed to the system
 * installer. The init block sets HTTPS to use the trust store from the JVM settings and clears
 * FileProvider's cached roots. It also gives the installed package signer 0a0b0c and publishes
 * version 21, so each test starts with one offered release. Compose tests drive
 * CompanionUpdatesControl through its buttons, while the others call CompanionUpdates and the menu
 * handler functions directly.
 */
package sa.zalmetra.menu

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.provider.Settings
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import java.security.KeyStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sa.zalmetra.shared.RemoteUpdateReception
import sa.zalmetra.shared.tr
import stubs.StubUpdateService

@RunWith(RobolectricTestRunner::class)
class CompanionUpdatesTest {
    @get:Rule
    val rule = createComposeRule()
    /**
     * Each test gets a new application, so the package manager shadow and the update service are
     * built again for every test.
     */
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val packages = shadowOf(context.packageManager)
    private val service = StubUpdateService()
    /**
     * Byte i is i truncated to a byte, so the 4096 bytes run 0..127, -128..-1 and repeat;
     * reversing them keeps the length but changes the content.
     */
    private val apk = ByteArray(4096) { it.toByte() }

    init {
        // The device trusts the stand-in's certificate, kept in the trust store that the settings name; the JVM
        // fixes its default TLS at its first use, which may come before this stand-in made that store.
        val store = KeyStore.getInstance("PKCS12").apply {
            // Loads the store named by the javax.net.ssl.trustStore property with the password
            // changeit; setup fails at once if that file can't be read.
            File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { load(it, "changeit".toCharArray()) }
        }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
        // Setting the default factory on HttpsURLConnection makes later connections use this trust
        // manager, however early the JVM set up its default TLS.
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory)
        // FileProvider keeps its roots for the process; each Robolectric test has a new data folder.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
        // The installed package's signer is the reference that a downloaded archive's signer is
        // compared with.
        packages.getInternalMutablePackageInfo(context.packageName).signatures = arrayOf(Signature("0a0b0c"))
        // Publishes version code 21, named 1.0.20, for this package; the tests below republish
        // with one argument changed to get each refusal.
        service.publish("display", context.packageName, 21, "1.0.20", 26, apk, "Faster board")
        signedBy("0a0b0c")
    }

    /**
     * Closes the service that the field initializer opened for this test.
     */
    @After
    fun stop() = service.close()

    /** Robolectric can't read an APK, so the device is told who signed the downloaded file. */
    private fun signedBy(signer: String) = packages.setPackageArchiveInfo(
        File(context.cacheDir, "updates/display-21.apk").path,
        PackageInfo().apply { packageName = context.packageName; signatures = arrayOf(Signature(signer)) },
    )

    /**
     * Only enabled nodes count, so this also waits for a button to become usable; it fails after
     * 10 seconds.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun noticeDownloadsAndConfirmOpensTheInstallerOnce() {
        // Update reception is turned on before the control is shown; the control's trailing lambda
        // returns true throughout.
        RemoteUpdateReception.receive(context, true)
        rule.setContent { CompanionUpdatesControl { true } }
        waitFor(tr("الإصدار الجديد: {0}", "1.0.20"))
        rule.onNodeWithText(tr("تنزيل التحديث")).performClick()
        waitFor(tr("تأكيد التحديث جاهز"))
        rule.onNodeWithText(tr("تأكيد التحديث جاهز")).performScrollTo().performClick()
        // The installer starts asynchronously after the click, so the test waits until an activity
        // intent is recorded.
        rule.waitUntil(10_000) { shadowOf(context).peekNextStartedActivity() != null }
        val installer = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        // The installer gets a content URI from the FileProvider authority, pointing at
        // updates/display-21.apk, not a file path.
        assertEquals("content://sa.zalmetra.display.updates/updates/display-21.apk", installer.data.toString())
        // A second confirm after the installer has opened asks for a new download and starts no
        // activity, so the installer opens only once.
        rule.onNodeWithText(tr("تأكيد التحديث جاهز")).performScrollTo().performClick()
        waitFor(tr("نزّل التحديث أولًا"))
        assertNull(shadowOf(context).nextStartedActivity)
    }

    @Test
    fun laterKeepsTheVersionFromShowingAgain() {
        RemoteUpdateReception.receive(context, true)
        val round = mutableStateOf(0)
        // Both branches compose the same control, but from different call sites, so setting round
        // to 1 disposes the first control and creates a fresh one; only stored state can carry
        // over.
        rule.setContent { if (round.value == 0) CompanionUpdatesControl { true } else CompanionUpdatesControl { true } }
        waitFor(tr("تحديث جديد"))
        rule.onNodeWithText(tr("لاحقاً")).performClick()
        round.value = 1
        rule.waitForIdle()
        // Moves the clock two seconds so that any delayed notice would already be visible.
        rule.mainClock.advanceTimeBy(2_000)
        assertTrue(rule.onAllNodes(hasText(tr("تحديث جديد"))).fetchSemanticsNodes().isEmpty())
        // The dismissed version code, 21, is stored under rejected-version; 0 is only the default
        // when the key is missing.
        assertEquals(21L, context.getSharedPreferences("companion-update-notice", Context.MODE_PRIVATE).getLong("rejected-version", 0))
    }

    @Test
    fun ineligibleReleasesAreNotOffered() = runBlocking {
        val updates = CompanionUpdates(context)
        // Each publish replaces the release. check returns null for version code 20, for the
        // package sa.zalmetra.menu, and for 99 in place of 26.
        service.publish("display", context.packageName, 20, "1.0.19", 26, apk)
        assertNull(updates.check())
        service.publish("display", "sa.zalmetra.menu", 22, "1.0.21", 26, apk)
        assertNull(updates.check())
        service.publish("display", context.packageName, 22, "1.0.21", 99, apk)
        assertNull(updates.check())
    }

    @Test
    fun downloadRefusesAnotherFileAnotherSignerOrABusyRegister() = runBlocking {
        val updates = CompanionUpdates(context)
        // This is the version 21 release published in init; the !! fails the test if check returns
        // null.
        val release = updates.check()!!
        assertEquals(tr("أكمل الطلب الحالي قبل التحديث"), assertThrows(IllegalArgumentException::class.java) {
            // An idle check that returns false is refused with the busy-register message.
            runBlocking { updates.download(release) { false } }
        }.message)
        // Same version and length but reversed bytes: the release object still describes the
        // original file, so the download no longer matches it.
        service.publish("display", context.packageName, 21, "1.0.20", 26, apk.reversedArray())
        assertEquals(tr("ملف التحديث لا يطابق الإصدار المعلن"), assertThrows(IllegalArgumentException::class.java) {
            runBlocking { updates.download(release) { true } }
        }.message)
        // A refused download leaves no file behind in updates.
        assertFalse(File(context.cacheDir, "updates/display-21.apk").exists())
        service.publish("display", context.packageName, 21, "1.0.20", 26, apk)
        // The archive now reports signer 0d0e0f while the installed app keeps 0a0b0c.
        signedBy("0d0e0f")
        assertEquals(tr("توقيع التحديث لا يطابق التطبيق المثبت"), assertThrows(IllegalArgumentException::class.java) {
            runBlocking { updates.download(release) { true } }
        }.message)
        signedBy("0a0b0c")
        // With the original bytes and signer restored, download returns the saved file, 4096 bytes
        // long.
        assertEquals(apk.size.toLong(), updates.download(release) { true }.length())
    }

    @Test
    fun menuHandlersAskForInstallPermissionBeforeTheInstaller() = runBlocking {
        val activity = Robolectric.setupActivity(Activity::class.java)
        val updates = CompanionUpdates(context)
        val ready = mutableStateOf(false)
        val available = mutableStateOf<CompanionRelease?>(null)
        val message = mutableStateOf("")
        val idle = mutableStateOf({ true })
        // checkForUpdates fills available, and downloadOffered downloads it and sets ready.
        checkForUpdates(updates, ready, available, message)
        downloadOffered(updates, available.value!!, idle, ready, message)
        assertTrue(ready.value)
        // While installs from unknown sources are not allowed, prepareInstall opens the settings
        // screen for that permission and leaves a message instead of starting the installer.
        packages.setCanRequestPackageInstalls(false)
        prepareInstall(updates, available.value!!, activity, idle, message)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
        assertEquals(tr("اسمح بالتثبيت ثم ارجع واضغط بدء التثبيت"), message.value)
        packages.setCanRequestPackageInstalls(true)
        // downloadUpdate runs again before the second prepareInstall, which then starts an intent
        // with the APK MIME type.
        downloadUpdate(updates, available.value!!, idle, ready, message)
        prepareInstall(updates, available.value!!, activity, idle, message)
        assertEquals("application/vnd.android.package-archive", shadowOf(activity).nextStartedActivity.type)
        // Publishing version 20 makes the next check report that no suitable update exists.
        service.publish("display", context.packageName, 20, "1.0.19", 26, apk)
        checkForUpdates(updates, ready, available, message)
        assertEquals(tr("لا يوجد تحديث مناسب لهذا الجهاز"), message.value)
    }

    @Test
    fun storeInstallOpensTheStore() {
        // Records the app as installed by com.android.vending, so the settings button opens the
        // store listing instead of the in-app download.
        @Suppress("DEPRECATION")
        context.packageManager.setInstallerPackageName(context.packageName, "com.android.vending")
        rule.setContent { CompanionUpdatesControl(content = { CompanionUpdateSettingsButton() }) { true } }
        rule.onNodeWithText(tr("تحديثات الكاشير المصاحب")).performClick()
        assertEquals("market://details?id=sa.zalmetra.display", shadowOf(context).nextStartedActivity.data.toString())
    }
}
