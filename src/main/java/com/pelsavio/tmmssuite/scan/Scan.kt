/*
 * Coordinates app scanning and pattern updates as a single process-wide object. initialize must
 * run first: it stores the ScanHandler, starts the engine and database setup in the background,
 * registers a package broadcast receiver, and subscribes three handlers on this object's own bus.
 * Safe-install events and ScanListener events become ScanTarget entries for ScanQueue, while
 * ScanSession events delete a package's stored virus or privacy result and adjust the
 * PatternStatus counters. scanProcesses runs a chain of ScanProcess objects, where each one starts
 * the next when it completes. The listeners list, the policy and the scanning and updating flags
 * are shared by every caller.
 */
package com.pelsavio.tmmssuite.scan

import android.annotation.SuppressLint
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDiskIOException
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import app.common.bus.events.ScanRequestEvent
import com.pelsavio.android.base.bus.EventBus2
import com.pelsavio.android.base.bus.EventDispatcher
import com.pelsavio.android.base.util.AppContextHolder
import com.pelsavio.android.base.util.PkgUtil
import com.pelsavio.coroutines.appScope
import com.pelsavio.tmmssuite.scan.core.ScanAgent
import com.pelsavio.tmmssuite.scan.core.ScanQueue
import com.pelsavio.tmmssuite.scan.core.ScanStateListener
import com.pelsavio.tmmssuite.scan.core.safeinstall.SafeInstallEvent
import com.pelsavio.tmmssuite.scan.database.extradb.ExtraDbRepository
import com.pelsavio.tmmssuite.scan.database.marsdb.privacy.MarsRecordEntity
import com.pelsavio.tmmssuite.scan.database.marsdb.privacy.PrivacyRepository
import com.pelsavio.tmmssuite.scan.database.virusdb.VirusDataBase
import com.pelsavio.tmmssuite.scan.database.virusdb.MalwareRecord
import com.pelsavio.tmmssuite.scan.database.virusdb.VirusRepository
import com.pelsavio.tmmssuite.scan.marssdk.MarsEngineManager
import com.pelsavio.tmmssuite.scan.marssdk.ScanConfig
import com.pelsavio.tmmssuite.scan.marssdk.bitmap.MarsBitmapExtractor
import com.pelsavio.tmmssuite.scan.marssdk.bitmap.MarsBitmapPatternParser
import com.pelsavio.tmmssuite.scan.policy.DefaultScanPolicy
import com.pelsavio.tmmssuite.scan.policy.ScanPolicy
import com.pelsavio.tmmssuite.scan.pipeline.process.ScanProcess
import com.pelsavio.tmmssuite.scan.ScanStepCallback
import com.pelsavio.tmmssuite.scan.repository.TrustRepositories
import com.pelsavio.tmmssuite.scan.update.AutoUpdateChecker
import com.pelsavio.tmmssuite.scan.update.PatternUpdateEvent
import com.pelsavio.tmmssuite.scan.update.UpdatePatternService
import com.pelsavio.tmmssuite.scan.update.UpdatePatternTask
import com.pelsavio.tmmssuite.scan.update.UpdateRunGuard
import java.io.File
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object Scan {

    /**
     * Only initialize assigns this, because the setter is private. Reading it before initialize
     * throws UninitializedPropertyAccessException.
     */
    @JvmStatic
    lateinit var callback: ScanHandler
        private set
    /**
     * registerCallback keeps entries unique, and unregisterCallback or a lifecycle observer
     * removes them.
     */
    val listeners: MutableList<ScanStateListener> = Collections.synchronizedList(mutableListOf<ScanStateListener>())
    @JvmStatic
    val bus: EventBus2 = EventBus2()
    /**
     * initialize registers this receiver for package add and remove broadcasts.
     */
    private val packageReceiver = ScanPackagesReceiver()
    /**
     * Replaceable at runtime, and read when the delayed reset in initialize fires.
     */
    @JvmStatic
    var policy: ScanPolicy = DefaultScanPolicy()

    /**
     * isScanning and isBusy read these flags.
     */
    val scanning: AtomicBoolean = AtomicBoolean(false)
    val updating: AtomicBoolean = AtomicBoolean(false)

    /**
     * Returns at once for an empty argument list. Otherwise it starts only the first process on a
     * new thread. Each later process is started from the previous one's onComplete, so it runs on
     * whatever thread that callback fires on.
     */
    @JvmStatic
    fun scanProcesses(vararg checkProcesses: ScanProcess) {
        if (checkProcesses.isEmpty()) {
            return
        }
        val thread: Thread = Thread(Runnable {
            this.runScanProcesses(checkProcesses)
        })
        thread.start()
    }

    private fun runScanProcesses(checkProcesses: Array<out ScanProcess>) {
        this.scanAt(0, checkProcesses)
    }

    @JvmStatic
    fun startPatternUpdate() {
        // Posts to this object's bus, not to EventBus2.getDefault().
        this.bus.post(event = PatternUpdateEvent())
    }

    /**
     * Rebuilds the stored counters from the databases on the IO dispatcher: the virus count comes
     * from the entry count, and the three privacy counts come from countById with ids 3, 2 and 1.
     * Only IllegalStateException and SQLiteDiskIOException are caught and printed, and counters
     * already written before a failure keep their new values.
     */
    fun rewriteVirusPrivacyCounts() {
        appScope().launch(Dispatchers.IO) {
            try {
                Log.d("tmms-db-migration", "start")
                PatternStatus.setVirusCount(TrustRepositories.virusRepository().getEntryCount())
                val privacyRepository: PrivacyRepository = TrustRepositories.privacyRepository()
                PatternStatus.setPrivacyCount3(privacyRepository.countById(3))
                PatternStatus.setPrivacyCount2(privacyRepository.countById(2))
                PatternStatus.setPrivacyCount1(privacyRepository.countById(1))
            } catch (exc: IllegalStateException) {
                exc.printStackTrace()
            } catch (exc2: SQLiteDiskIOException) {
                exc2.printStackTrace()
            }
        }
    }

    @JvmStatic
    fun isBusy(): Boolean {
        // Busy means either flag is set. The delayed reset in initialize uses this to skip work.
        return this.isScanning() || this.updating.get()
    }

    @JvmStatic
    fun stopAgent() {
        // Cancels the agent returned by getOrCreateInstance. finishScanAgent makes the same call.
        ScanAgent.getOrCreateInstance().cancel()
    }

    // Requests a pattern update and a manual scan
    @JvmStatic
    fun resetScanState() {
        // Both events are posted before startScan runs, one on the default EventBus2 and a
        // separate instance on EventDispatcher.
        EventBus2.getDefault().post(event = ScanRequestEvent())
        EventDispatcher.getInstance().post(ScanRequestEvent())
        ScanAgent.getOrCreateInstance().startScan()
    }

    @JvmStatic
    fun isScanning(): Boolean {
        return this.scanning.get()
    }

    @JvmStatic
    fun stopEngine() {
        MarsEngineManager.stopEngineAsync()
    }

    @JvmStatic
    fun finishScanAgent() {
        ScanAgent.getOrCreateInstance().cancel()
    }

    @JvmStatic
    fun initialize(context: Context, callback: ScanHandler, config: ScanConfig) {
        this.callback = callback
        // onReady is called synchronously, before any of the background engine or database work
        // has started.
        this.callback.onReady()

        appScope().launch(Dispatchers.IO) {
            PrivacyClassifier.initialize()
            // The config is set before startEngine is called. These engine calls sit outside the
            // try, so their exceptions are not caught here.
            MarsEngineManager.setConfig(config)
            MarsEngineManager.startEngine()

            try {
                // Opening the database runs the migrations, which mark a reset as pending.
                if (VirusDataBase.instance.openHelper.writableDatabase != null && VirusDataBase.isResetPending()) {
                    Log.d("TMMS,Scan", "run manual update & manual scan by old version migration")
                    // The busy check runs when the 5000 ms delay expires, not now. If a scan or
                    // update is running at that moment, the reset is skipped and is not retried,
                    // because the pending flag is cleared below.
                    Handler(Looper.getMainLooper()).postDelayed({
                        if (!isBusy()) {
                            policy.prepareManualScan()
                            resetScanState()
                        }
                    }, 5000)
                }

                // Cleared whether or not the reset was scheduled. If anything above throws, this
                // line is skipped and the flag stays set.
                VirusDataBase.setResetPending(false)

                // The parser reload runs only after extraction returns. An exception from either
                // call is printed and ends the background block.
                MarsBitmapExtractor.extractPatterns()
                MarsBitmapPatternParser.instance.reload()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Runs on the calling thread, at the same time as the background block. For example, a
        // migration count of 4 calls addMigrationCount(4) and then resets the count to 0.
        if (PatternStatus.getMigrationCount() != 0) {
            PatternStatus.addMigrationCount(PatternStatus.getMigrationCount())
            PatternStatus.setMigrationCount(0)
        }

        val filter: IntentFilter = IntentFilter()
        filter.addAction("android.intent.action.PACKAGE_ADDED")
        filter.addAction("android.intent.action.PACKAGE_REMOVED")
        filter.addCategory("android.intent.category.DEFAULT")
        // Package broadcasts carry a package: data URI, so the filter must declare this scheme to
        // match them.
        filter.addDataScheme("package")
        context.registerReceiver(this.packageReceiver, filter)

        // Scans a file reported by safe install
        this.bus.subscribe<SafeInstallEvent> { safeInstallEvent ->
            val path: CharSequence? = safeInstallEvent.path
            // Needs a non-empty path and a non-zero size. For example, a path with size 0 is
            // ignored, while a negative size still passes.
            if (!(path == null || path.length == 0) && safeInstallEvent.size != 0L) {
                val scanTarget: ScanTarget = ScanTarget()
                scanTarget.setFile(File(safeInstallEvent.path))
                scanTarget.setSize(safeInstallEvent.size)
                scanTarget.setCategory(2)
                scanTarget.setTag("Storage")
                scanTarget.setSource("RealTimeScan")
                scanTarget.safeInstallId = safeInstallEvent.sessionId
                ScanQueue.start(scanTarget)
            }
        }

        // Each ScanListener event queues a real-time scan of its package through scanPackage.
        this.bus.subscribe<ScanListener> { event ->
            scanPackage(event.packageName)
        }

        // Drops the stored virus or privacy result of the package and updates the counters
        this.bus.subscribe<ScanSession> { scanSession ->
            val packageName: String = scanSession.packageName
            // Stays true unless the package is uninstalled and no stored record matches its name.
            // In that case nothing is deleted and no callback fires.
            var removed: Boolean = true
            val virusRepository: VirusRepository = TrustRepositories.virusRepository()

            if (virusRepository.exists(packageName)) {
                try {
                    // If the package is still installed, the record is deleted by name. If the
                    // lookup throws NameNotFoundException, the record is found by scanning every
                    // entry and deleted by id.
                    context.getPackageManager().getPackageInfo(packageName, 0)
                    virusRepository.deleteByPkgName(packageName)
                } catch (e: PackageManager.NameNotFoundException) {
                    val entry: MalwareRecord? = virusRepository.all.find { it.pkgName == packageName }

                    if (entry == null) {
                        removed = false
                    } else {
                        virusRepository.deleteById(entry.id)
                    }
                }

                if (removed) {
                    appScope().launch(Dispatchers.Main.immediate) {
                        // Decrements on the main dispatcher, for example from 5 to 4, and then
                        // notifies the handler.
                        PatternStatus.setVirusCount(PatternStatus.getVirusCount() - 1)
                        callback.onSessionDone(scanSession.packageName)
                    }
                }
            } else {
                val privacyRepository: PrivacyRepository = TrustRepositories.privacyRepository()
                val status: Int = privacyRepository.getStatusByName(packageName)

                // A negative status means no privacy record exists, so only the extra database
                // cleanup below runs.
                if (status >= 0) {
                    try {
                        context.getPackageManager().getPackageInfo(packageName, 0)
                        privacyRepository.deleteDataByPkgName(packageName)
                    } catch (e: PackageManager.NameNotFoundException) {
                        val entry2: MarsRecordEntity? = privacyRepository.getAllEntries().find { it.pkgName == packageName }

                        if (entry2 == null) {
                            removed = false
                        } else {
                            privacyRepository.deleteDataById(entry2.id)
                        }
                    }

                    if (removed) {
                        // The privacy counter is decremented only when deleteByPkgName returns
                        // false. onPrivacySessionDone fires either way. For example, status 2
                        // lowers privacy count 2, and statuses other than 1 to 3 change no
                        // counter.
                        if (!TrustRepositories.privacyStatusRepository().deleteByPkgName(packageName)) {
                            appScope().launch(Dispatchers.Main.immediate) {
                                when (status) {
                                    1 -> PatternStatus.setPrivacyCount1(PatternStatus.getPrivacyCount1() - 1)
                                    2 -> PatternStatus.setPrivacyCount2(PatternStatus.getPrivacyCount2() - 1)
                                    3 -> PatternStatus.setPrivacyCount3(PatternStatus.getPrivacyCount3() - 1)
                                    else -> Unit
                                }
                            }
                        }
                        callback.onPrivacySessionDone(scanSession.packageName)
                    }
                }
            }

            // Runs for every session, whichever branch was taken above.
            ExtraDbRepository.deleteByPkgName(packageName)
        }

    }

    @JvmStatic
    @JvmOverloads
    fun startEngine(engineConfig: ScanConfig, f: ((Boolean) -> Unit)? = null) {
        MarsEngineManager.startEngineAsync(engineConfig, f)
    }

    @JvmStatic
    fun registerCallback(cb: ScanStateListener, lifecycleOwner: LifecycleOwner?) {
        if (!this.listeners.contains(cb)) {
            this.listeners.add(cb)
        }
        if (lifecycleOwner != null) {
            lifecycleOwner.lifecycle?.addObserver(object : LifecycleObserver {
                @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                fun unregister() {
                    unregisterCallback(cb)
                }
            })
        }
    }

    @JvmStatic
    fun unregisterCallback(cb: ScanStateListener) {
        this.listeners.remove(cb)
    }

    // Starts the processes one after another, at most 20
    private fun scanAt(i: Int, checkProcesses: Array<out ScanProcess>) {
        // For example, with 25 processes, indexes 0 to 19 are started and index 20 ends the chain.
        // If a process never calls onComplete, the processes after it never start.
        if (i >= 20 || i >= checkProcesses.size) {
            return
        }
        val nextProcess: ScanProcess = checkProcesses[i]
        nextProcess.setInternalCallback(object : ScanStepCallback {
            override fun onComplete() {
                scanAt(i + 1, checkProcesses)
            }
        })
        nextProcess.start()
    }

    @SuppressLint("PackageManagerGetSignatures")
    private fun scanPackage(packageName: String) {
        // Scan request events are posted even when the package lookup below fails or the app is
        // skipped.
        val scanRequest: ScanRequestEvent = ScanRequestEvent()
        EventBus2.getDefault().post(event = scanRequest)
        EventDispatcher.getInstance().post(ScanRequestEvent())

        var packageInfo: PackageInfo? = null
        try {
            // A lookup failure is printed and leaves packageInfo null, so nothing is queued.
            packageInfo = AppContextHolder.get()?.packageManager?.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (packageInfo?.applicationInfo != null &&
            !PkgUtil.isSystemApp(packageInfo.applicationInfo!!)) {
            // sourceDir is the installed APK path, and that file is what gets queued. System apps
            // are skipped.
            val file: File = File(packageInfo.applicationInfo!!.sourceDir)

            val target: ScanTarget = ScanTarget()
            target.setFile(file)
            target.setInfo(packageInfo)
            target.setSource("RealTimeScan")

            ScanQueue.start(target)
        }
    }

    @JvmStatic
    fun updatePatternIfNeeded(context: Context) {
        // When either switch is off, it returns without touching PatternStatus.
        if (!AutoUpdateChecker.enabled() || !UpdatePatternService.Companion.isEnabled()) {
            return
        }

        // When the checker declines, the status is written as not pending and not running, with the
        // last update time stamped.
        if (!AutoUpdateChecker.check(context)) {
            PatternStatus.setPending(false)
            PatternStatus.setRunning(false)
            PatternStatus.setLastUpdate(PrivacyClassifier.now())
            UpdateRunGuard.setRunning(false)
            return
        }

        // The running flag is cleared before the request, and the last update time is stamped only
        // when requestUpdate returns true.
        PatternStatus.setRunning(false)

        val requested: Boolean = UpdatePatternTask.Companion.requestUpdate(context)

        if (requested) {
            PatternStatus.setLastUpdate(PrivacyClassifier.now())
        }
    }

    @JvmStatic
    fun runPatternUpdate(trigger: Int, forceUpdate: Boolean): Boolean {
        // Returns false without requesting anything when no application context is available.
        // Otherwise it returns the result of requestUpdate.
        val context: Context = AppContextHolder.get() ?: return false
        return UpdatePatternTask.Companion.requestUpdate(context, trigger, forceUpdate)
    }
}
