/*
 * Performs the ARP check on the detect thread. It builds the list of neighbour addresses, sweeps
 * them with NetBIOS queries, starts three probe threads at staggered delays, and judges the
 * collected IP-to-MAC map. handleMessage reacts to 0 (start) and 1 (stop), and startProbes and
 * GroupStarter both run on this handler's Looper, so nextGroupIndex changes only on that thread.
 * initHosts must run before the start message, since the queries walk hostList. checkArpAttack
 * reports its verdict to ArpDetect.ResultHandler as message 2.
 */
package com.pelsavio.tmmssuite.wifisecurity.arp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.pelsavio.android.base.util.AppLogger;
import com.pelsavio.tmmssuite.wifisecurity.utils.ArpAttackHelper;
import com.pelsavio.tmmssuite.wifisecurity.utils.NetworkUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ArpDetectHandler extends Handler {
    private static final String TAG = "ArpDetectHandler";
    private Context context;
    private ArpDetect.ResultHandler resultListener;
    private String gatewayIp;
    private List<String> hostList = new ArrayList<String>();
    /**
     * A concurrent map, so other threads can write it while this class reads it; it is keyed by IP
     * with MAC values and cleared at each start.
     */
    Map<String, String> ipToMac = new ConcurrentHashMap<>();

    // Keep a reference to each of the runnables, as a thread
    private ArpDetectRunnable[] probeRunnables = null;
    private class GroupStarter implements Runnable {
        ArpDetectRunnable probe;
        @Override
        public void run() {
            synchronized(this) {
                // A runnable is built on every run, but a thread is started only while
                // nextGroupIndex is within the three slots.
                probe = new ArpDetectRunnable(ArpDetectHandler.this, nextGroupIndex);
                if (probeRunnables.length > nextGroupIndex) {
                    probe.thread = new Thread(
                            probe, "arp detect Group Index = "
                            + nextGroupIndex);
                    probe.thread.setPriority(Thread.MAX_PRIORITY);
                    probe.thread.start();
                    probeRunnables[nextGroupIndex] = probe;
                    ++nextGroupIndex;
                }
            }
        }
    }
    private int nextGroupIndex;

    ArpDetectHandler(Looper looper) {
        super(looper);
    }

    private void interruptProbes() {
        // Interrupts each started probe thread and drops its reference; empty slots and a null
        // array (stop before start) are skipped.
        synchronized(this) {
            if (probeRunnables != null) {
                for (int i = 0; i < probeRunnables.length; i++) {
                    if (probeRunnables[i] != null && probeRunnables[i].thread != null) {
                        probeRunnables[i].thread.interrupt();
                        probeRunnables[i].thread = null;
                    }
                }
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                AppLogger.debug(TAG, "receive message: start detect");
                // This first sweep runs before startProbes, which sends a second sweep at once, so
                // both finish before the 500 ms group starts.
                sendNetBiosQueries();
                startProbes();
                break;

            case 1:
                AppLogger.debug(TAG, "receive message: stop detect");
                interruptProbes();
                break;

            default:
                break;
        }
    }

    private void startProbes() {
        // Clearing keeps entries from an earlier run out of this run's verdict.
        ipToMac.clear();
        nextGroupIndex = 0;
        int numFiles = 3;
        probeRunnables = new ArpDetectRunnable[numFiles];
        GroupStarter starter = new GroupStarter();
        // The one starter is posted three times, and the 500, 1000 and 3000 ms posts start group
        // indexes 0, 1 and 2 in that order.
        for (int index = 0; index < numFiles; index++) {
            probeRunnables[index] = null;
            if (index == 0) {
                postDelayed(starter, 500);
            } else if (index == 1) {
                postDelayed(starter, 1000);
            } else {
                // This sweep is sent now, not after the delay; only the third group's start is
                // delayed.
                sendNetBiosQueries();
                postDelayed(starter, 3000);
            }
        }
    }

    private void sendNetBiosQueries() {
        NetBios bios = null;
        try {
            bios = new NetBios();
            // One socket serves every host, and an IOException stops the sweep at that host so the
            // rest are skipped. An empty hostList sends nothing.
            for (int i = 0, size = hostList.size(); i < size; i++) {
                bios.setHost(hostList.get(i));
                bios.setPort(137);
                bios.send();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            bios.close();
        }
    }

    void initHosts(Context context, ArpDetect.ResultHandler listener) {
        this.context = context;
        this.resultListener = listener;
        String localIp = NetworkUtils.getLocalIpAddress();
        this.gatewayIp = NetworkUtils.getGatewayIp(this.context);
        // If either address is unknown, the earlier list is kept, which is empty on the first
        // call.
        if (TextUtils.isEmpty(localIp) || TextUtils.isEmpty(this.gatewayIp)) {
            return;
        }
        hostList.clear();
        String rangeIp = localIp.substring(0, localIp.lastIndexOf(".") + 1);
        for (int i = 1; i < 255; i++) {
            hostList.add(rangeIp + i);
        }
        hostList.remove(localIp);
        hostList.remove(this.gatewayIp);
    }

    void checkArpAttack() {
        // The gateway's own entry is taken out so the counts cover other hosts only; a missing
        // gateway MAC is null and matches no host.
        String gatewayMac = ipToMac.get(gatewayIp);
        ipToMac.remove(gatewayIp);
        ArpAttackHelper.updateHostCount(ipToMac.size());
        boolean result = false;
        int sameMacCount = 0;
        for (String mac : ipToMac.values()) {
            if (mac.equals(gatewayMac)) {
                sameMacCount++;
            }
        }

        // The check runs only when some, but not all, hosts share the gateway MAC. Gateway AA with
        // hosts AA and CC gives 1 of 2 and checks. Hosts AA and AA give 2 of 2 and skip, and an
        // empty map gives 0 of 0 and skips; skipped cases report false.
        if (sameMacCount != ipToMac.size()) {
            for (String mac : ipToMac.values()) {
                if (mac.equals(gatewayMac)) {
                    AppLogger.info(TAG, "arp attack found");
                    try {
                        boolean diamondNotResponse = false;
                        // if the ap is in the trusted host ip, do not check diamond and not add to trusted list again
                        if (!ArpAttackHelper.isTrustedHost(mac)) {
                            UdpDiamondConnection diamondConnection = new UdpDiamondConnection("255.255.255.255", 1000);
                            // A reply marks the MAC trusted and makes the result false; no reply
                            // makes it true.
                            diamondNotResponse = diamondConnection.isNoDiamondResponse();

                            if (!diamondNotResponse) {
                                ArpAttackHelper.addTrustedHost(mac);
                            }
                        }
                        result = diamondNotResponse;

                        AppLogger.info(TAG, "arp detect result:" + diamondNotResponse);
                    } catch (IOException ex) {
                        // A failure to open the probe connection counts as an attack.
                        result = true;
                        ex.printStackTrace();
                        AppLogger.info(TAG, "IOException");
                    }
                    break;
                }
            }
        }
        AppLogger.info(TAG, "arp attack result:" + result);

        if (resultListener != null) {
            // The result is autoboxed to Boolean here, and ResultHandler unboxes it.
            Message msg = resultListener.obtainMessage(2, result);
            resultListener.sendMessage(msg);
        }
    }
}
