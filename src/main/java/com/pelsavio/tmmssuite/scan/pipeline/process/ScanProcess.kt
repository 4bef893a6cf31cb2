package com.pelsavio.tmmssuite.scan.pipeline.process

import com.pelsavio.android.base.util.AppContextHolder
import com.pelsavio.tmmssuite.scan.ScanStepCallback
import com.pelsavio.tmmssuite.scan.pipeline.model.BehaviorModel

/** Told of the result of each model: [status] 1 means the check ran to its end. */
fun interface BehaviorCheckCallback {
    fun onModelChecked(modelName: String, result: Boolean, maliceNum: Int, totalItemNum: Int, status: Int)
}

/** Told when a scan process starts (with its type) and ends (with the number of findings). */
interface ScanCallback {
    fun onStart(type: Int)

    fun onComplete(maliceNum: Int)
}

/**
 * A scan step made of check models. [start] runs the models the subclass schedules, one after
 * another on the calling thread, then reports the total findings and hands over to the next step.
 */
abstract class ScanProcess(private val type: Int, private val callback: ScanCallback) {
    private val models = ArrayList<Pair<BehaviorModel, BehaviorCheckCallback>>()
    private var internalCallback: ScanStepCallback? = null

    protected abstract fun scheduleModels()

    protected fun scheduleModel(model: BehaviorModel, modelCallback: BehaviorCheckCallback) {
        models.add(model to modelCallback)
    }

    fun setInternalCallback(callback: ScanStepCallback) {
        internalCallback = callback
    }

    fun start() {
        models.clear()
        scheduleModels()
        callback.onStart(type)
        var maliceNum = 0
        val context = AppContextHolder.getContext()
        for ((model, modelCallback) in models) {
            if (context == null) break
            val result = model.check(context)
            val malice = if (model.isMalicious(result)) 1 else 0
            maliceNum += malice
            modelCallback.onModelChecked(model.name, result, malice, 1, 1)
        }
        callback.onComplete(maliceNum)
        internalCallback?.onComplete()
    }
}
