/*
 * Pushes the Wi-Fi policies kept in DevConfigPolicySharePref into the system WifiManager.
 * applyWifiPolicy runs its steps in order: it turns Wi-Fi on if it is off and removes networks
 * whose SSIDs were saved by the last run. It can then build a WifiConfiguration for each stored
 * policy, add and enable it, and save the added SSIDs for the next run. Finally it switches Wi-Fi
 * back off if this class switched it on. wifiEnabledByUs is the only instance state and links the
 * first and last steps; the saved list, though called net ids, holds SSIDs joined by ';'.
 */
package com.pelsavio.tmmssuite.wifisecurity.mdm

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiEnterpriseConfig
import android.net.wifi.WifiManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.pelsavio.android.base.util.AppLogger
import java.lang.reflect.InvocationTargetException
import java.util.Collections

class ConfigHandler {
    /**
     * True only between enableWifiIfNeeded turning Wi-Fi on and restoreWifiState turning it off
     * again. This way Wi-Fi that was already on is never switched off here.
     */
    private var wifiEnabledByUs = false

    /**
     * With handle false, earlier networks are still removed and removeInvalidWifiKeys still runs,
     * but nothing is added. Exceptions are printed and swallowed, so callers never see a failure.
     */
    fun applyWifiPolicy(context: Context, handle: Boolean) {
        try {
            // If anything below throws, restoreWifiState() still runs in the finally block.
            enableWifiIfNeeded(context)
            // 1. retrieve previous set NetIds and call removeNetwork() if needed.
            removePreviousNetworks(context)

            // 2. call addNetwork() for the current wifi policies.
            if (handle) {
                addWifiConfigs(context)
            }

            // Skipped when any earlier step throws.
            DevConfigPolicySharePref.removeInvalidWifiKeys()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // 3. restore the previous wifi state
            restoreWifiState(context)
        }

    }

    /**
     * Clears only the stored policy data; networks already added to WifiManager stay configured.
     */
    fun clearWifiPolicy(context: Context) {
        DevConfigPolicySharePref.clearAll()
    }

    private fun enableWifiIfNeeded(context: Context) {
        val wifiMgr = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // When Wi-Fi is already on, the flag stays false and restoreWifiState does nothing.
        if (!wifiMgr.isWifiEnabled) {
            wifiMgr.isWifiEnabled = true
            wifiEnabledByUs = true
        }
    }

    /**
     * For each saved SSID, walks the configured networks looking for an exact SSID match. A match
     * that is the connected network is kept and the search for that SSID stops. A match flagged
     * activated is kept and the walk goes on. The first other match is removed and the walk stops.
     * A missing location permission or a null network list ends the whole method.
     */
    private fun removePreviousNetworks(context: Context) {
        AppLogger.error(LOG_TAG, "prepare to removePreviousNetIds")
        val previousSsids = loadPreviousSsids(context)
        if (previousSsids != null && !previousSsids.isEmpty()) {
            val wifiMgr = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            for (ssid in previousSsids) {
                val permission = Manifest.permission.ACCESS_FINE_LOCATION
                // Checked before configuredNetworks is read. Returning here abandons every
                // remaining SSID.
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    AppLogger.error(LOG_TAG, "ACCESS_FINE_LOCATION permission missed")
                    return
                } else {
                    // Re-read for each SSID, so removals made for earlier SSIDs are reflected.
                    val wifiConfigurationList = wifiMgr.configuredNetworks
                    if (wifiConfigurationList == null) {
                        AppLogger.debug(LOG_TAG, "wifiConfigurationList is null, no configured network.")
                        // Leaves the SSID loop, not just this lookup, so later SSIDs are not
                        // processed.
                        break
                    } else {
                        var configuration: WifiConfiguration
                        val wifiConfigurationIterator = wifiConfigurationList.iterator()

                        while (true) {
                            if (!wifiConfigurationIterator.hasNext()) {
                                break
                            }

                            configuration = wifiConfigurationIterator.next()
                            if (ssid == configuration.SSID) {
                                val connectedSsidNoQuote = getConnectedSsid(context)
                                // Both the raw connected SSID and a quoted copy are compared, so a
                                // match is found whether or not the raw value already carries
                                // quotes. For a raw value Office, the copy is Office wrapped in
                                // double quotes.
                                val connectedSsid = "\"" + connectedSsidNoQuote + "\""
                                val activatedInOs = DevConfigPolicySharePref.isWifiActivated(ssid)
                                AppLogger.info(LOG_TAG, "removePreviousNetIds, WIFI: $ssid, activatedInOs: $activatedInOs")
                                if (configuration.SSID == connectedSsidNoQuote || configuration.SSID == connectedSsid) {
                                    AppLogger.info(LOG_TAG, "the current connected wifi is the same as the added wifi:" + configuration.SSID + ", skip to add")
                                    break
                                }
                                if (activatedInOs) {
                                    // Activated networks are kept and the walk goes on. Later
                                    // entries with this SSID share the same flag, so they are kept
                                    // too.
                                    continue
                                }
                                val result = wifiMgr.removeNetwork(configuration.networkId)
                                AppLogger.warn(LOG_TAG, "removePreviousNetIds, removeNetwork: $ssid, result:$result")
                                // At most one network is removed per saved SSID.
                                break
                            }
                        }
                    }
                }
            }
        } else {
            // Reached when nothing is stored or when the stored list splits into no entries.
            AppLogger.error(LOG_TAG, "getNetIdsSharePref, num is 0, no need to remove previous net")
        }
    }

    /**
     * Returns null when no list is stored. It splits on ';' and drops trailing empty pieces, so
     * A;B; gives A and B and an empty string gives nothing. Empty pieces between separators are
     * kept.
     */
    private fun loadPreviousSsids(context: Context): ArrayList<String>? {
        val netIds = DevConfigPolicySharePref.getCurrentNetIdList() ?: return null
        val args = netIds.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val ssids = ArrayList<String>()
        Collections.addAll(ssids, *args)
        return ssids
    }

    /**
     * Builds a config for each stored policy and checks it against existing networks with the same
     * SSID. If one of them is the connected network, the new config is dropped. If one is flagged
     * activated, it is left alone and the walk continues. Otherwise the first match is removed so
     * the new config replaces it. Every config still queued is then added and enabled.
     */
    private fun addWifiConfigs(context: Context) {
        //add wifi configurations, fetch valid wifi net id
        val wifiMgr = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val totalNum = DevConfigPolicySharePref.getWifiCount()
        val list = DevConfigPolicySharePref.loadWifiConfigs(totalNum)
        if (list == null) {
            // no wifi policies delivered to this device
            AppLogger.debug(LOG_TAG, "No wifi policy, so don't call addNetwork().")
            return
        }

        // Collects the SSIDs of successful adds for saveSsids.
        val currentNetId = ArrayList<String>()
        val availableConfigs = ArrayList<WifiConfiguration>()
        val total = list.size
        for (i in 0 until total) {
            val config = createConfig(list.get(i), context)
            // A policy that fails to build is skipped; later policies are still added.
            if (config == null) {
                continue
            } else {
                availableConfigs.add(config)
                val permission = Manifest.permission.ACCESS_FINE_LOCATION
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    AppLogger.error(LOG_TAG, "ACCESS_FINE_LOCATION permission missed")
                    // Returning here drops every config built so far, so this run adds nothing and
                    // does not call saveConfiguration.
                    return
                } else {
                    val wifiConfigurationList = wifiMgr.configuredNetworks
                    if (wifiConfigurationList == null) {
                        AppLogger.debug(LOG_TAG, "wifiConfigurationList is null, no configured network.")
                        // With no existing networks, the config stays in availableConfigs and is
                        // added below.
                        continue
                    } else {
                        var configuration: WifiConfiguration
                        val wifiConfigurationIterator = wifiConfigurationList.iterator()

                        while (true) {
                            if (!wifiConfigurationIterator.hasNext()) {
                                break
                            }

                            configuration = wifiConfigurationIterator.next()
                            AppLogger.debug(LOG_TAG, configuration.SSID + " wifiConfig size: " + wifiMgr.configuredNetworks.size + " " + wifiConfigurationList.size)
                            if (configuration.SSID == config.SSID) {
                                val connectedSsidNoQuote = getConnectedSsid(context)
                                val connectedSsid = "\"" + connectedSsidNoQuote + "\""
                                val ssid = config.SSID
                                val activatedInOs = DevConfigPolicySharePref.isWifiActivated(ssid)
                                AppLogger.info(LOG_TAG, "addNewNetIds, WIFI: " + config.SSID + ", activatedInOs: " + activatedInOs)
                                if (configuration.SSID == connectedSsidNoQuote || configuration.SSID == connectedSsid) {
                                    AppLogger.info(LOG_TAG, "addNewNetIds, the current connected wifi is the same as the added wifi:" + configuration.SSID + ", skip to add")
                                    // The connected network is neither removed nor replaced;
                                    // instead the new config is dropped.
                                    availableConfigs.remove(config)
                                    break
                                }
                                if (activatedInOs) {
                                    // An activated existing network is not removed, and the new
                                    // config stays queued for adding.
                                    continue
                                }
                                val result = wifiMgr.removeNetwork(configuration.networkId)
                                AppLogger.warn(LOG_TAG, "addNewNetIds, WIFI: " + configuration.SSID + " has existed, need replace it, remove result: " + result)
                                break
                            }
                        }
                    }
                }
            }
        }

        for (cfg in availableConfigs) {
            // addNetwork returns -1 on failure; such configs are logged and not recorded.
            val netId = wifiMgr.addNetwork(cfg)
            if (netId != -1) {
                currentNetId.add(cfg.SSID)
                AppLogger.info(LOG_TAG, "addNewNetIds successfully, WIFI: " + cfg.SSID)
                // The false argument enables this network without disabling the others.
                val result = wifiMgr.enableNetwork(netId, false)
                AppLogger.info(LOG_TAG, "addNewNetIds, enableNetwork WIFI, netId " + netId + ", result: " + result)
                // This is the flag both removal loops consult to keep a network in place.
                DevConfigPolicySharePref.setWifiActivated(cfg.SSID, true)
            } else {
                AppLogger.error(LOG_TAG, "addNewNetIds unsuccessfully, WIFI: " + cfg.SSID)
            }
        }

        // The saveConfiguration result is only logged.
        AppLogger.debug(LOG_TAG, "save WIFI configuration result: " + wifiMgr.saveConfiguration() + ", the result could be ignored even though it was false")
        // When no add succeeded, the previously saved SSID list is left as it was.
        if (currentNetId.size > 0) {
            AppLogger.error(LOG_TAG, "WIFI currentNetId.size() is:" + currentNetId.size + ", setNetIdsSharePref(context, currentNetId)")
            saveSsids(currentNetId)
        }

    }

    /**
     * Returns null unless the Wi-Fi network info reports connected and WifiInfo has a non-empty
     * SSID. The SSID is returned exactly as WifiInfo gives it.
     */
    private fun getConnectedSsid(context: Context): String? {
        val connectivityMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val mNetworkInfo = connectivityMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
        if (mNetworkInfo != null && mNetworkInfo.isConnected) {
            val wifiMgr = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val connectionInfo = wifiMgr.connectionInfo
            if (connectionInfo != null) {
                val connectedSsidNoQuote = connectionInfo.ssid
                if (connectedSsidNoQuote.isNotEmpty()) {
                    return connectionInfo.ssid
                }
            }
        }

        return null
    }

    /**
     * Appends each SSID followed by ';', so A and B become A;B;, which loadPreviousSsids splits
     * back into the same two entries.
     */
    private fun saveSsids(currentNetIds: ArrayList<String>) {
        val builder = StringBuilder()

        for (netId in currentNetIds) {
            builder.append(netId)
                    .append(";")
        }

        DevConfigPolicySharePref.setCurrentNetIdList(builder.toString())
    }

    private fun restoreWifiState(context: Context) {
        val wifiMgr = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Only undoes an enable done by enableWifiIfNeeded. Clearing the flag makes a second call
        // a no-op.
        if (wifiEnabledByUs) {
            wifiMgr.isWifiEnabled = false
            wifiEnabledByUs = false
        }
    }

    /**
     * Category 0 builds an open config, 1 WEP, 2 WPA-PSK and 3 enterprise; any other value falls
     * back to open. The listed reflection and security failures from the enterprise builder yield
     * null, which addWifiConfigs skips. Every non-null result gets the policy's quotedSsid and
     * hidden flag.
     */
    private fun createConfig(wifiConfig: WifiConfigPolicy, context: Context): WifiConfiguration? {
        var wifiConfiguration: WifiConfiguration?
        when (wifiConfig.encryptionCategory) {
            0 -> wifiConfiguration = createOpenConfig(wifiConfig, context)
            1 -> wifiConfiguration = createWepConfig(wifiConfig, context)
            2 -> wifiConfiguration = createWpaPskConfig(wifiConfig, context)
            3 -> try {
                wifiConfiguration = createEnterpriseConfig(wifiConfig, context)
            } catch (e: SecurityException) {
                e.printStackTrace()
                wifiConfiguration = null
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
                wifiConfiguration = null
            } catch (e: NoSuchFieldException) {
                e.printStackTrace()
                wifiConfiguration = null
            } catch (e: InstantiationException) {
                e.printStackTrace()
                wifiConfiguration = null
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
                wifiConfiguration = null
            } catch (e: InvocationTargetException) {
                e.printStackTrace()
                wifiConfiguration = null
            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
                wifiConfiguration = null
            }

            else -> wifiConfiguration = createOpenConfig(wifiConfig, context)
        }

        if (wifiConfiguration == null) {
            return null
        } else {
            wifiConfiguration.SSID = wifiConfig.quotedSsid
            wifiConfiguration.hiddenSSID = wifiConfig.isHiddenSsid
            return wifiConfiguration
        }
    }

    private fun createOpenConfig(wifiConfig: WifiConfigPolicy, ctx: Context): WifiConfiguration {
        val wifiConfiguration = WifiConfiguration()
        wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
        return wifiConfiguration
    }

    private fun createWepConfig(wifiConfig: WifiConfigPolicy, context: Context): WifiConfiguration {
        val wifiConfiguration = WifiConfiguration()
        // WEP uses no key management but allows both shared and open authentication.
        wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
        wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED)
        wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN)
        val key = wifiConfig.getDecryptedPassword(context)
        if (key != null && key.length != 0) {
            val length = key.length
            // Hex keys of 10, 26 or 58 digits (5, 13 or 29 bytes), such as 0123456789, go into
            // slot 0 as they are. Any other key, such as secret, is quoted and used as text. A
            // null or empty key leaves slot 0 unset.
            if ((length == 10 || length == 26 || length == 58) && key.matches("[0-9A-Fa-f]*".toRegex())) {
                wifiConfiguration.wepKeys[0] = key
            } else {
                wifiConfiguration.wepKeys[0] = wifiConfig.quoteString(key)
            }
        }

        return wifiConfiguration
    }

    private fun createWpaPskConfig(wifiConfig: WifiConfigPolicy, context: Context): WifiConfiguration {
        val config = WifiConfiguration()
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
        var key = wifiConfig.getDecryptedPassword(context)
        // A non-empty key that is not 64 hex digits is quoted so it is read as a passphrase.
        if (key != null && key.length != 0 && !key.matches("[0-9A-Fa-f]{64}".toRegex())) {
            key = wifiConfig.quoteString(key)
        }

        // A 64-digit hex key is stored as it is, while pass1234 is stored quoted. A null or empty
        // key leaves preSharedKey unset.
        if (key != null && key.length > 0) {
            config.preSharedKey = key
        }

        return config
    }

    /**
     * Below API 18 (JELLY_BEAN_MR2), fields are set by reflection and the EAP value comes from
     * eapType. From API 18 on, WifiEnterpriseConfig is used and the method is picked from the
     * accept flags. Both paths then allow WPA_EAP and IEEE8021X key management.
     */
    @Throws(SecurityException::class, IllegalArgumentException::class, NoSuchFieldException::class, InstantiationException::class, IllegalAccessException::class, InvocationTargetException::class, ClassNotFoundException::class)
    private fun createEnterpriseConfig(policy: WifiConfigPolicy, context: Context): WifiConfiguration {
        var config = WifiConfiguration()

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // older platforms only expose the enterprise fields through reflection
            val wifiConfig = Class.forName("android.net.wifi.WifiConfiguration")
            // The reflective path fills this fresh instance, which replaces config at the end.
            val wifiTarget = wifiConfig.newInstance()

            setEnterpriseField(wifiTarget, wifiConfig, "identity", policy.loginName)
            setEnterpriseField(wifiTarget, wifiConfig, "password", policy.getDecryptedUserPassword(context))
            setEnterpriseField(wifiTarget, wifiConfig, "eap", policy.eapType)

            // For example, MSCHAPV2 becomes auth=MSCHAPV2. A null phase2Protocol throws
            // NullPointerException here, which createConfig does not catch. It reaches
            // applyWifiPolicy's catch and ends that run after Wi-Fi is restored.
            val phase2Method = policy.phase2Protocol!!
            setEnterpriseField(wifiTarget, wifiConfig, "phase2", "auth=$phase2Method")
            setEnterpriseField(wifiTarget, wifiConfig, "ca_cert", policy.caCertPath)
            setEnterpriseField(wifiTarget, wifiConfig, "client_cert", policy.clientCertPath)
            setEnterpriseField(wifiTarget, wifiConfig, "private_key", policy.privateKeyPath)
            setEnterpriseField(wifiTarget, wifiConfig, "anonymous_identity", policy.anonymousIdentity)
            config = wifiTarget as WifiConfiguration
        } else {
            val enterpriseConfig = WifiEnterpriseConfig()
            enterpriseConfig.setIdentity(policy.loginName)
            enterpriseConfig.setPassword(policy.getDecryptedUserPassword(context))

            // The first flag set wins, checked in the order PEAP, TLS, TTLS; if none is set, the
            // method is Eap.NONE.
            if (policy.acceptPeap) {
                enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.PEAP)
            } else if (policy.acceptTls) {
                enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.TLS)
            } else if (policy.acceptTtls) {
                enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.TTLS)
            } else {
                enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.NONE)
            }

            // Matching is exact and case-sensitive, so mschapv2, an unknown value or null all give
            // Phase2.NONE.
            if ("PAP" == policy.phase2Protocol) {
                enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.PAP)
            } else if ("MSCHAP" == policy.phase2Protocol) {
                enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAP)
            } else if ("MSCHAPV2" == policy.phase2Protocol) {
                enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAPV2)
            } else if ("GTC" == policy.phase2Protocol) {
                enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.GTC)
            } else {
                enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.NONE)
            }

            config.enterpriseConfig = enterpriseConfig
        }

        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP)
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X)

        return config
    }

    @Throws(SecurityException::class, NoSuchFieldException::class, IllegalArgumentException::class, InstantiationException::class, IllegalAccessException::class, InvocationTargetException::class, ClassNotFoundException::class)
    private fun setEnterpriseField(wifiConfig: Any, clazz: Class<*>, fieldName: String, nameValue: String?) {
        var innerClazz: Class<*>? = null

        // The nested-class search is repeated on every call, once per field.
        var wcClasses = WifiConfiguration::class.java.classes
        for (wcClass in wcClasses) {
            if (wcClass.name.indexOf("EnterpriseField") != -1) {
                innerClazz = wcClass as Class<*>
                break
            }
        }

        try {
            val fieldField = WifiConfiguration::class.java.getField(fieldName)
            if (innerClazz != null) {
                val setValue = innerClazz.getMethod("setValue", String::class.java)
                val entField = fieldField.get(wifiConfig)
                setValue.invoke(entField, nameValue)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    companion object {
        private const val LOG_TAG = "WifiConfigHandler"
    }
}
