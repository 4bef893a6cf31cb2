/*
 * Handles an install check for a package file opened through a file-scheme intent and shows the
 * outcome in a presenter fragment. onCreate subscribes to the Scan bus first, then builds the
 * presenter, reads the path and a session id from the intent, and either starts at once or waits
 * for the storage permission. startInstall reads the package name and label from the file and
 * posts a scan job carrying the path and session id. SafeInstallRequest events coming back go to
 * the presenter and may be stored as a trust record. The bus job lives until onDestroy cancels it.
 */
package com.pelsavio.tmmssuite.scan.core.safeinstall

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Gravity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.pelsavio.android.base.bus.EventBus2
import com.pelsavio.android.base.bus.EventDispatcher
import com.pelsavio.android.base.util.AppLogger
import com.pelsavio.android.base.util.PackageHelper
import com.pelsavio.tmmssuite.enterprise.R
import com.pelsavio.tmmssuite.scan.Scan
import com.pelsavio.tmmssuite.scan.repository.TrustRepositories
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.cancellable
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import shared.core.bus.event.SafeInstallEvent
import java.io.File
import kotlin.random.Random

class SafeInstaller : FragmentActivity() {
    /**
     * filePath, appPackageName and appLabel can be read from outside but are only written here:
     * the first by readIntentFile, the other two by startInstall. The bus collector reads them for
     * each result.
     */
    var filePath: String? = null
        private set
    var appPackageName: String? = null
        private set
    var appLabel: String? = null
        private set
    /**
     * Stays 0 unless readIntentFile finds a non-empty path.
     */
    private var sessionId: Long = 0

    private var mPresenter: SafeInstallPresenter? = null
    private val job = EventBus2.createJob()

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_safe_installer)

        Scan.bus.run {
            val scope = busScope()
            // Main.immediate starts collecting at once, before mPresenter is assigned below. Any
            // result arriving earlier is dropped by the null-safe call.
            scope.launch(job + Dispatchers.Main.immediate) {
                // The class is compared exactly, so subclasses of SafeInstallRequest are filtered
                // out.
                events()
                    .filter { i -> i.javaClass == SafeInstallRequest::class.java }
                    .cancellable()
                    .collectLatest { event ->
                        val ii = event as SafeInstallRequest
                        mPresenter?.onScanResult(
                            ii.result,
                            filePath,
                            appLabel
                        )
                        if (ii.result.shouldRecord) {
                            // The write runs in lifecycleScope on IO, outside the collector. A
                            // later event does not cancel it through collectLatest, but destroying
                            // the activity does.
                            lifecycleScope.launch(Dispatchers.IO) {
                                // This changes the result's own record, so the stored state is
                                // always 0.
                                ii.result.record.state = 0
                                TrustRepositories.getInstance().addRecord(
                                    appPackageName,
                                    "Safe Install: " + ii.result.name,
                                    "Safe Install: " + ii.result.name,
                                    System.currentTimeMillis(),
                                    2,
                                    1,
                                    ii.result.record.type,
                                    ii.result.record.state,
                                    ii.result.extra
                                )
                            }
                        }
                    }
            }
        }

        // If the factory is null, mPresenter stays null and the block below is skipped. No
        // fragment is shown and no scan starts, yet the bus subscription stays active.
        mPresenter = presenterFactory?.invoke()
        mPresenter?.let { presenter ->
            if (presenter.isPortrait()) {
                try {
                    requestedOrientation =
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            window?.attributes?.apply {
                gravity = Gravity.CENTER
            }
            readIntentFile()
            supportFragmentManager.beginTransaction()
                .add(R.id.safe_installer_container, presenter).commitAllowingStateLoss()
            // The scan starts once the storage permission is there; without it the user is asked.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                startInstall()
            } else {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 100)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus2.cancelJob(job)
    }

    private fun readIntentFile() {
        val scheme = intent.data?.scheme
        // Only file URIs are read. For any other scheme filePath stays null, and startInstall then
        // only dispatches SafeInstallEvent.
        if (scheme.isNullOrEmpty() || scheme != "file") {
            AppLogger.log(LOG_TAG, "wrong intent scheme: $scheme")
            return
        }
        // The `!!` holds because a non-null scheme implies intent.data is non-null.
        filePath = intent.data!!.path
        if (filePath.isNullOrEmpty()) {
            return
        }

        // Session id: current time plus a time-seeded random offset
        val now = System.currentTimeMillis()
        // The seed is the current time and the offset lies between 0 and 10^16, so the id is never
        // negative (a negative id would mark a scan that belongs to no install check).
        sessionId = now + Math.abs(Random(now).nextLong() % 10_000_000_000_000_000)
    }

    private fun startInstall() {
        if (!filePath.isNullOrEmpty()) {
            val newPath = File(filePath!!).absolutePath
            // If the main reader gives null, the fallback reader is tried. If both fail, the name
            // and label stay null but the scan is still posted.
            var info = PackageHelper.readPackageInfo(newPath)
            if (info == null) {
                info = PackageHelper.readPackageInfoFallback(newPath)
            }
            info?.let {
                appPackageName = it.packageName
                appLabel = PackageHelper.getAppLabel(it)
            }

            mPresenter?.onScanStarted()
            Scan.bus.post(event = BusSubscriptionJob(filePath, sessionId))
        }
        // Dispatched on every call, including when no scan was posted because the path was empty.
        EventDispatcher.getInstance().dispatch(SafeInstallEvent())
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            100 -> {
                // An empty result array, as when the request is interrupted, is handled as a
                // denial.
                if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    mPresenter?.onPermissionDenied(filePath, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                } else {
                    startInstall()
                }
            }
        }
    }

    companion object {
        private val LOG_TAG = SafeInstaller::class.java.simpleName
        /**
         * Shared by every instance through the companion object. By default each call builds a new
         * SafeInstallPresenter.
         */
        private var presenterFactory: (() -> SafeInstallPresenter)? = { SafeInstallPresenter() }
    }

}
