package com.pelsavio.tmmssuite.scanner.utils;

import com.pelsavio.android.base.bus.EventDispatcher;
import com.pelsavio.tmmssuite.common.PatternServerConfig;
import com.pelsavio.tmmssuite.scan.Scan;
import com.pelsavio.tmmssuite.scan.marssdk.MarsEngineManager;
import com.pelsavio.tmmssuite.scan.marssdk.ScanConfig;

import framework.core.app.mars.events.MarsEngineChangedEvent;
import kotlin.Unit;

/** Switches the engine to another pattern server. */
public class PatternServerUtils {
    /**
     * Stores [server] as the AU pattern server and restarts the engine with it; the result comes
     * as a {@link MarsEngineChangedEvent}.
     */
    public static void setPatternServer(String server) {
        PatternServerConfig.setAuPatternServer(server);
        ScanConfig old = MarsEngineManager.INSTANCE.getConfig();
        ScanConfig config = new ScanConfig(PatternServerConfig.getMarsPatternServer(), server,
                old == null ? null : old.getScriptPath());
        Scan.startEngine(config, started -> {
            EventDispatcher.getInstance().post(new MarsEngineChangedEvent(started));
            return Unit.INSTANCE;
        });
    }
}
