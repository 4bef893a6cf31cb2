/*
 * Schedules three behavior-check models on a scan pipeline process, in the order process, file,
 * network. All three report to the same BehaviorCheckCallback, while the general ScanCallback is
 * passed to the ScanProcess base.
 */
package com.pelsavio.tmmssuite.scanner.action

import com.pelsavio.tmmssuite.scan.pipeline.process.BehaviorCheckCallback
import com.pelsavio.tmmssuite.scan.pipeline.process.ScanCallback
import com.pelsavio.tmmssuite.scan.pipeline.process.ScanProcess
import com.pelsavio.tmmssuite.scan.pipeline.model.FileBehaviorModel
import com.pelsavio.tmmssuite.scan.pipeline.model.NetworkBehaviorModel
import com.pelsavio.tmmssuite.scan.pipeline.model.ProcessBehaviorModel

class BehaviorCheckProcess(private val modelCb: BehaviorCheckCallback,
                           cb: ScanCallback)
    : ScanProcess(1, cb) {
    override fun scheduleModels() {
        scheduleModel(ProcessBehaviorModel(), modelCb)
        scheduleModel(FileBehaviorModel(), modelCb)
        scheduleModel(NetworkBehaviorModel(), modelCb)
    }
}
