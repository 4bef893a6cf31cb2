package com.pelsavio.tmmssuite.scan.marssdk

import com.pelsavio.android.base.util.AppContextHolder
import com.pelsavio.mars.marssdk.scan.ScanCtx
import com.pelsavio.tmmssuite.util.MarsSdkEngineManager

/**
 * The engine configuration handed to [com.pelsavio.tmmssuite.scan.Scan.initialize]: the pattern
 * servers and the script the engine runs. Everything else comes from the app's own engine context
 * ([MarsSdkEngineManager.createScanCtx]).
 */
class ScanConfig(
    private val marsServer: String?,
    private val auServer: String?,
    val scriptPath: String?
) {
    fun getMarsServer(): String? = marsServer

    fun getAuServer(): String? = auServer

    companion object {
        /** The engine context for [cfg]: the app's context with the configured mars server. */
        @JvmStatic
        fun toScanCtx(cfg: ScanConfig): ScanCtx {
            val ctx = MarsSdkEngineManager.createScanCtx(cfg.scriptPath, AppContextHolder.getContext())
            if (!cfg.marsServer.isNullOrEmpty()) {
                ctx.setDomain(cfg.marsServer)
            }
            return ctx
        }
    }
}
