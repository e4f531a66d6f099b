/*
 * Gates the companion app's in-app update flow behind an installer check and a remote-reception
 * preference, and exposes a menu opener through a composition local. When local installs are not
 * allowed, the opener sends the user to the store. Otherwise CompanionUpdatesControl checks for a
 * release while reception is allowed, shows a one-time notice per version unless that version was
 * rejected, and offers a full dialog for checking, downloading and confirming the install. Every
 * button action goes through work, which runs one operation at a time on a shared busy flag and
 * turns failures into a message. CompanionUpdateSettingsButton only draws when an opener was
 * provided above it.
 */
package sa.zalmetra.menu

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sa.zalmetra.shared.DistributionUpdates
import sa.zalmetra.shared.RemoteUpdateReception
import sa.zalmetra.shared.ScreenButton
import sa.zalmetra.shared.tr

/**
 * A null value means no opener is available, and CompanionUpdateSettingsButton then draws nothing.
 */
val LocalOpenCompanionUpdates = staticCompositionLocalOf<(() -> Unit)?> { null }

/** Provides the companion-updates menu entry to [content] and shows the update notice and dialog. */
@Composable
internal fun CompanionUpdatesControl(
    serviceOverride: CompanionUpdates? = null,
    content: @Composable () -> Unit = {},
    canInstall: () -> Boolean,
) {
    val context = LocalContext.current
    // In this branch the entry only opens the store, and none of the state, checks or dialogs
    // below are created.
    if (!DistributionUpdates.localInstallerAllowed(context)) {
        CompositionLocalProvider(
            LocalOpenCompanionUpdates provides { DistributionUpdates.openStore(context) },
        ) { content() }
        return
    }
    // Keyed on serviceOverride, so a new override replaces the service and restarts the check
    // effect that is keyed on it.
    val companionUpdates = remember(serviceOverride) { serviceOverride ?: CompanionUpdates(context.applicationContext) }
    // Re-read on every change to the policy preferences file, so toggling reception elsewhere
    // shows or hides the dialogs here.
    val receptionAllowed = remember { mutableStateOf(RemoteUpdateReception.allowed(context)) }
    DisposableEffect(context) {
        val preferences = context.getSharedPreferences("cashier-update-policy", Context.MODE_PRIVATE)
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            receptionAllowed.value = RemoteUpdateReception.allowed(context)
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        // Unregistering on dispose keeps the listener from outliving this composable; the effect
        // re-registers if the context changes.
        onDispose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // Holds the latest canInstall lambda so that coroutines and callbacks captured in earlier
    // compositions still call the current one.
    val currentCanInstall = rememberUpdatedState(canInstall)
    val scope = rememberCoroutineScope()
    val latestRelease = remember { mutableStateOf<CompanionRelease?>(null) }
    val dialogOpen = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val readyToInstall = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val noticePreferences = remember { context.getSharedPreferences("companion-update-notice", Context.MODE_PRIVATE) }
    // Read once at first composition; the rejected version persists in its own preferences file
    // across restarts.
    val rejectedVersion = remember { mutableLongStateOf(noticePreferences.getLong("rejected-version", 0L)) }
    val noticeDismissed = remember { mutableStateOf(false) }
    // Gates the notice so it cannot appear before the first check ends, even when that check
    // failed.
    val checkFinished = remember { mutableStateOf(false) }

    // Restarts whenever the service or the reception flag changes. Turning reception off clears
    // the release and closes the dialogs, so a stale release cannot be installed.
    LaunchedEffect(companionUpdates, receptionAllowed.value) {
        if (receptionAllowed.value) {
            try {
                latestRelease.value = companionUpdates.check()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A failed check is ignored; no notice is shown.
            } finally {
                checkFinished.value = true
            }
        } else {
            latestRelease.value = null
            dialogOpen.value = false
            readyToInstall.value = false
        }
    }

    // With reception off the local is null, so the settings button hides itself.
    val openFromMenu = if (!receptionAllowed.value) null else {
        {
            // Opening from the menu also suppresses the automatic notice for the rest of this
            // composition.
            noticeDismissed.value = true
            dialogOpen.value = true
        }
    }
    CompositionLocalProvider(LocalOpenCompanionUpdates provides openFromMenu) {
        content()
    }

    val release = latestRelease.value
    // The notice appears only after a completed check finds a release whose version differs from
    // the rejected one, while no notice was dismissed, no dialog is open, and canInstall returns
    // true at recomposition. For example, rejecting version 42 stores 42; a later check returning
    // 42 shows nothing, but 43 shows the notice again.
    if (
        receptionAllowed.value &&
        checkFinished.value &&
        release != null &&
        release.version != rejectedVersion.longValue &&
        !noticeDismissed.value &&
        !dialogOpen.value &&
        currentCanInstall.value()
    ) AlertDialog(
        onDismissRequest = {
            rejectedVersion.longValue = release.version
            noticePreferences.edit().putLong("rejected-version", release.version).apply()
            noticeDismissed.value = true
        },
        title = { Text(tr("تحديث جديد")) },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(tr("الإصدار الجديد: {0}", release.name))
                Text(release.notes)
                Text(
                    tr("التحديث اختياري؛ لن يتم تنزيله أو تثبيته دون موافقتك."),
                )
            }
        },
        confirmButton = {
            TextButton(onClick = {
                noticeDismissed.value = true
                dialogOpen.value = true
                work(scope, busy, readyToInstall, message) {
                    // Passes the canInstall lambda itself rather than its result, so the service
                    // can call it; readyToInstall is set only if the download returns without
                    // throwing.
                    companionUpdates.downloadAndInstall(release, currentCanInstall.value)
                    readyToInstall.value = true
                }
            }) { Text(tr("تنزيل التحديث")) }
        },
        dismissButton = {
            TextButton(onClick = {
                rejectedVersion.longValue = release.version
                noticePreferences.edit().putLong("rejected-version", release.version).apply()
                noticeDismissed.value = true
            }) { Text(tr("لاحقاً")) }
        },
    )

    // While an operation runs, outside dismissal is ignored, so the progress and result of an
    // in-flight download stay visible.
    if (receptionAllowed.value && dialogOpen.value) AlertDialog(
        onDismissRequest = { if (!busy.value) dialogOpen.value = false },
        title = { Text(tr("تحديثات الكاشير المصاحب")) },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 430.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(tr("الإصدار الحالي: {0}", companionUpdates.currentName))
                Text(tr("لن يتم التنزيل أو التثبيت تلقائيًا. حدّث الكاشير أولًا عند طلب ذلك في ملاحظات الإصدار."))
                OutlinedButton(
                    enabled = !busy.value,
                    onClick = { work(scope, busy, readyToInstall, message) {
                        // Reset first so that an earlier install confirmation cannot carry over to
                        // a different release found by this check.
                        readyToInstall.value = false
                        latestRelease.value = companionUpdates.check()
                        message.value = latestRelease.value?.let { tr("الإصدار الجديد: {0}", it.name) } ?: tr("لا يوجد إصدار جديد")
                    } },
                ) { Text(tr("التحقق من تحديثات الكاشير")) }
                // The download and confirm controls appear only while a release is known.
                latestRelease.value?.let { newerRelease ->
                    Text(tr("الإصدار الجديد: {0}", newerRelease.name), style = MaterialTheme.typography.titleMedium)
                    Text(newerRelease.notes)
                    Text(
                        tr("أكمل الطلب الحالي أولًا. سيُفحص الملف والتوقيع ثم يطلب Android موافقتك. الربط والبيانات لا تُحذف."),
                    )
                    ScreenButton(
                        enabled = !busy.value,
                        onClick = { work(scope, busy, readyToInstall, message) {
                            companionUpdates.downloadAndInstall(newerRelease, currentCanInstall.value)
                            readyToInstall.value = true
                        } },
                    ) { Text(tr("تنزيل التحديث")) }
                    if (readyToInstall.value) ScreenButton(
                        enabled = !busy.value,
                        onClick = { work(scope, busy, readyToInstall, message) {
                            // error throws an IllegalStateException, which work catches and shows
                            // as the message, so the install prompt is skipped while canInstall is
                            // false.
                            if (!currentCanInstall.value()) error(tr("أكمل الطلب الحالي والخروج منه قبل بدء التحديث"))
                            message.value = tr("أكد التثبيت؛ سيعاد فتح الكاشير تلقائياً بعد اكتمال التحديث.")
                            companionUpdates.promptForAttemptOnce(newerRelease.id)
                        } },
                    ) { Text(tr("تأكيد التحديث جاهز")) }
                }
                if (busy.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                if (message.value.isNotBlank()) Text(message.value)
            }
        },
        confirmButton = {
            TextButton(enabled = !busy.value, onClick = { dialogOpen.value = false }) { Text(tr("إغلاق")) }
        },
    )
}

@Composable
internal fun CompanionUpdateSettingsButton(
    enabled: Boolean = true,
    beforeOpen: () -> Unit = {},
) {
    // Draws nothing when no opener was provided, which includes the case where reception is off.
    val open = LocalOpenCompanionUpdates.current ?: return
    OutlinedButton(
        enabled = enabled,
        onClick = {
            beforeOpen()
            open()
        },
    ) { Text(tr("تحديثات الكاشير المصاحب")) }
}

/**
 * Runs one operation at a time: a call made while busy is dropped, not queued. On failure it
 * resets readyToInstall and shows the exception's message or a fallback text. Busy is cleared in
 * finally on every outcome, including cancellation when the scope leaves composition.
 */
private fun work(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    readyToInstall: MutableState<Boolean>,
    message: MutableState<String>,
    operation: suspend () -> Unit,
) {
    if (busy.value) return
    busy.value = true
    scope.launch {
        try { operation() }
        catch (error: CancellationException) { throw error }
        catch (error: Exception) {
            readyToInstall.value = false
            message.value = error.message ?: tr("تعذر إكمال التحديث؛ لم يُثبت شيء")
        } finally {
            busy.value = false
        }
    }
}
