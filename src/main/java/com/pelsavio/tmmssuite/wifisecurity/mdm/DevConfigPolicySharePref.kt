/*
 * Reads a Wi-Fi policy configuration through ConfigFileReader, stores it in an MMKV key-value
 * store and rebuilds it as WifiConfigPolicy objects. Each policy is kept as ten keys ending in its
 * index, and WIFI_COUNT says how many indices are valid, so loading and removal must be given that
 * count. A separate SSID_AC_ flag per SSID records activation. Saving keeps that flag for policies
 * that are unchanged, resets it for new or changed ones, and then deletes flags whose SSID is no
 * longer stored.
 */
package com.pelsavio.tmmssuite.wifisecurity.mdm

import android.content.Context
import com.tencent.mmkv.MMKV
import com.pelsavio.android.base.util.AppLogger
import com.pelsavio.android.base.util.ConfigFileReader
import com.pelsavio.android.base.util.FileUtil
import java.io.IOException
import java.io.InputStream

object DevConfigPolicySharePref {
    private const val LOG_TAG = "DevConfigPolicySharePref"
    /**
     * One named MMKV instance shared by every method here; the !! makes initialization of the
     * object throw if MMKV returns null.
     */
    private val preferences = MMKV.mmkvWithID("wifi_config_mmkv")!!

    /**
     * Returns null for a null stream. Otherwise returns an ImportResult that is marked successful
     * only when a positive count of sections was parsed and saved. A caught IOException or
     * NumberFormatException is printed, and whatever ret holds at that moment is returned: null
     * before the result is created, an unsuccessful result after.
     */
    @JvmStatic
    fun importFromStream(input: InputStream?, context: Context): ImportResult? {
        if (input == null) {
            return null
        }

        var ret: ImportResult? = null
        try {
            val xml = ConfigFileReader(input)
            val syncFlag =
                xml.getValue("SyncFlag", "DevConfigSequenceNumber")
            // A missing sequence number clears the stored flag. A non-numeric one throws before
            // ret is created, so the import returns null.
            if (syncFlag != null) {
                setSyncFlag(Integer.parseInt(syncFlag))
            } else {
                removeSyncFlag()
            }
            ret = ImportResult()
            val strCount =
                xml.getValue("WiFi_Count", "Count")
            // A missing WiFi_Count is treated as 0, which takes the branch below that deletes
            // every stored policy.
            val count = strCount?.toInt() ?: 0
            val list = ArrayList<WifiConfigPolicy>()
            for (i in 0 until count) {
                // Sections are named by index; for example, Count=2 reads WiFi_Account_0 and
                // WiFi_Account_1.
                val suffix = String.format("WiFi_Account_%d", i)
                val policy = parseWifiPolicy(xml, suffix)
                list.add(policy)
            }
            // The old count is read before WIFI_COUNT is removed because removeWifiConfigs needs
            // it to know which indexed keys exist. This branch leaves the result unsuccessful.
            if (count == 0) {
                //remove all wifi policy
                val oldCount = getWifiCount()
                removeWifiCount()
                removeWifiConfigs(oldCount)
            } else if (list.size > 0 && list.size == count) {
                saveWifiConfigs(list)
                setWifiCount(count)
                ret.setSuccess(true)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
        return ret
    }

    @JvmStatic
    fun removeSyncFlag() {
        preferences.remove("DEVCONFIG_SYNC_FLAG")
    }

    @JvmStatic
    fun setSyncFlag(value: Int) {
        preferences.encode("DEVCONFIG_SYNC_FLAG", value)
    }

    @JvmStatic
    fun setWifiCount(count: Int) {
        preferences.encode("WIFI_COUNT", count)
    }

    @JvmStatic
    fun getCurrentNetIdList(): String? {
        return preferences.decodeString("CURRENT_NETIDLIST", null)
    }

    @JvmStatic
    fun getSyncFlag(): Int {
        return preferences.getInt("DEVCONFIG_SYNC_FLAG", 0)
    }

    @JvmStatic
    fun getWifiCount(): Int {
        return preferences.decodeInt("WIFI_COUNT", 0)
    }

    @JvmStatic
    fun loadWifiConfigs(count: Int): ArrayList<WifiConfigPolicy>? {
        if (count <= 0) {
            return null
        }
        val list = ArrayList<WifiConfigPolicy>()
        for (i in 0 until count) {
            val wifi = WifiConfigPolicy()
            val keyEncryType =
                String.format("WIFI_ENCRYPTIONTYPE_%d", i)
            wifi.encryptionType = preferences.decodeInt(keyEncryType, 0)

            val keyIsHiddenWifi = String.format(
                "WIFI_ISHIDDENNETWORK_%d",
                i
            )
            wifi.hiddenNetwork = preferences.decodeBool(keyIsHiddenWifi, false)

            val keySsid = String.format("WIFI_SSID_%d", i)
            wifi.ssid = preferences.decodeString(keySsid, null)

            val keyPwd = String.format("WIFI_PASSWORD_%d", i)
            wifi.password = preferences.decodeString(keyPwd, null)

            val keyTLS = String.format("WIFI_ACCEPTTLS_%d", i)
            wifi.acceptTls = preferences.decodeBool(keyTLS, false)

            val keyTTLS = String.format("WIFI_ACCEPTTTLS_%d", i)
            wifi.acceptTtls = preferences.decodeBool(keyTTLS, false)

            val keyPEAP = String.format("WIFI_ACCEPTPEAP_%d", i)
            wifi.acceptPeap = preferences.decodeBool(keyPEAP, false)

            val keyUsername =
                String.format("WIFI_USERNAME_%d", i)
            wifi.username = preferences.decodeString(keyUsername, null)

            val keyUserPwd = String.format(
                "WIFI_USERPASSWORD_%d",
                i
            )
            wifi.userPassword = preferences.decodeString(keyUserPwd, null)

            val keyPhase2 = String.format(
                "WIFI_PHASE2_PROTOCOL_NAME_%d", i
            )
            wifi.phase2Protocol = preferences.decodeString(keyPhase2, null)

            list.add(wifi)
        }
        return list
    }

    @JvmStatic
    fun removeWifiCount() {
        preferences.remove("WIFI_COUNT")
    }

    @JvmStatic
    fun clearAll() {
        preferences.clearAll()
    }


    @JvmStatic
    private fun parseWifiPolicy(xml: ConfigFileReader, sectionName: String): WifiConfigPolicy {
        val policy = WifiConfigPolicy()

        //Encryption Type
        var data = xml.getValue(sectionName, "EncryptionType")
        if (data != null) {
            policy.encryptionType = data.toInt()
        }

        //IsHiddenNetwork
        data = xml.getValue(sectionName, "IsHiddenNetwork")
        if (data != null && data == "1") {
            policy.hiddenNetwork = true
        }

        //SSID
        data = xml.getValue(sectionName, "SSID")
        if (data != null) {
            policy.ssid = data
        }

        //Password
        data = xml.getValue(sectionName, "Password")
        if (data != null) {
            policy.password = data
        }

        //AcceptTLS
        data = xml.getValue(sectionName, "AcceptTLS")
        if (data != null && data == "1") {
            policy.acceptTls = true
        }

        //AcceptTTLS
        data = xml.getValue(sectionName, "AcceptTTLS")
        if (data != null && data == "1") {
            policy.acceptTtls = true
        }

        //AcceptPEAP
        data = xml.getValue(sectionName, "AcceptPEAP")
        if (data != null && data == "1") {
            policy.acceptPeap = true
        }

        //UserName
        data = xml.getValue(sectionName, "UserName")
        if (data != null) {
            policy.username = data
        }

        //UserPassword
        data = xml.getValue(sectionName, "UserPassword")
        if (data != null) {
            policy.userPassword = data
        }

        //Phase2Protocol
        data = xml.getValue(sectionName, "Phase2Protocol")
        if (data != null) {
            policy.phase2Protocol = data
        }
        return policy
    }

    @JvmStatic
    fun setCurrentNetIdList(netIdList: String?) {
        preferences.encode("CURRENT_NETIDLIST", netIdList)
    }

    @JvmStatic
    fun activateLegacyWifis(newVerCode: Int, crVerCode: Int) {
        // When newVerCode is below this threshold, every stored policy with a non-null SSID is
        // marked as activated.
        if (newVerCode < 9813138) {
            val list = loadWifiConfigs(getWifiCount())
            if (list != null && !list.isEmpty()) {
                for (i in list) {
                    val ssid = i.ssid
                    if (ssid != null) {
                        setWifiActivated(ssid, true)
                    }
                }
            }
        }
    }

    @JvmStatic
    fun isWifiActivated(ssid: String): Boolean {
        // Surrounding double quotes are stripped so that quoted and raw SSIDs share one key; both
        // "\"Office\"" and "Office" map to SSID_AC_Office. A flag that was never set reads as
        // false.
        val id = ssid.removePrefix("\"").removeSuffix("\"")
        return preferences.getBoolean("SSID_AC_" + id, false)
    }

    @JvmStatic
    fun setWifiActivated(ssid: String, activated: Boolean) {
        val id = ssid.removePrefix("\"").removeSuffix("\"")
        preferences.encode("SSID_AC_" + id, activated)
        AppLogger.e(LOG_TAG, "setWifiActivatedInOs: ${"SSID_AC_" + id}, $activated")
    }

    /**
     * Collects every SSID_AC_ key, drops from that set the keys for SSIDs of the stored policies,
     * and deletes the rest. It returns without deleting anything when the store is empty or no
     * policies are stored, because WIFI_COUNT is 0. Any exception is caught and printed.
     */
    fun removeInvalidWifiKeys() {
        try {
            val allKeys = preferences.allKeys()
            if (allKeys.isNullOrEmpty()) return
            val wifiConfigs = loadWifiConfigs(getWifiCount())
            if (wifiConfigs.isNullOrEmpty()) return
            val existingKeys = java.util.ArrayList<String>()
            for (key in allKeys) {
                if (key.startsWith("SSID_AC_")) {
                    existingKeys.add(key)
                }
            }

            for (c in wifiConfigs) {
                val ssid = c.ssid
                if (!ssid.isNullOrEmpty()) {
                    val key =
                        "SSID_AC_" + ssid.removePrefix("\"").removeSuffix("\"")
                    existingKeys.remove(key)
                }
            }

            for (key in existingKeys) {
                preferences.remove(key)
                AppLogger.e(LOG_TAG, "remove invalid wifi key: $key")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun saveWifiConfigs(list: ArrayList<WifiConfigPolicy>?) {
        if (list == null) {
            return
        }
        val oldList = loadWifiConfigs(getWifiCount())
        for (i in list.indices) {
            val config = list[i]
            val ssid = config.ssid
            if (!ssid.isNullOrEmpty()) {
                if (!oldList.isNullOrEmpty() && oldList.contains(config)) {
                    AppLogger.debug(LOG_TAG, "find old wifi policy: " + config.ssid)
                    // Writes back the existing activation value unchanged, which also logs it.
                    setWifiActivated(ssid, isWifiActivated(ssid))
                } else {
                    setWifiActivated(ssid, false)
                }
            }
            val keyEncryType =
                String.format("WIFI_ENCRYPTIONTYPE_%d", i)
            preferences.encode(keyEncryType, list[i].encryptionType)

            val keyIsHiddenWifi = String.format(
                "WIFI_ISHIDDENNETWORK_%d",
                i
            )
            preferences.encode(keyIsHiddenWifi, (list[i].hiddenNetwork))

            val keySsid = String.format("WIFI_SSID_%d", i)
            preferences.encode(keySsid, list[i].ssid)

            val keyPwd = String.format("WIFI_PASSWORD_%d", i)
            preferences.encode(keyPwd, list[i].password)

            val keyTLS = String.format("WIFI_ACCEPTTLS_%d", i)
            preferences.encode(keyTLS, (list[i].acceptTls))

            val keyTTLS = String.format("WIFI_ACCEPTTTLS_%d", i)
            preferences.encode(keyTTLS, (list[i].acceptTtls))

            val keyPEAP = String.format("WIFI_ACCEPTPEAP_%d", i)
            preferences.encode(keyPEAP, (list[i].acceptPeap))

            val keyUsername =
                String.format("WIFI_USERNAME_%d", i)
            preferences.encode(keyUsername, list[i].username)

            val keyUserPwd = String.format(
                "WIFI_USERPASSWORD_%d",
                i
            )
            preferences.encode(keyUserPwd, list[i].userPassword)

            val keyPhase2 = String.format(
                "WIFI_PHASE2_PROTOCOL_NAME_%d", i
            )
            preferences.encode(keyPhase2, list[i].phase2Protocol)
        }
        // Pruning reads WIFI_COUNT, and during an import that value is written only after this
        // method returns, so it still holds the previous count.
        removeInvalidWifiKeys()
    }

    @JvmStatic
    fun removeWifiConfigs(count: Int) {
        for (i in 0 until count) {
            val keyEncryType =
                String.format("WIFI_ENCRYPTIONTYPE_%d", i)
            preferences.remove(keyEncryType)

            val keyIsHiddenWifi = String.format(
                "WIFI_ISHIDDENNETWORK_%d",
                i
            )
            preferences.remove(keyIsHiddenWifi)

            val keySsid = String.format("WIFI_SSID_%d", i)
            preferences.remove(keySsid)

            val keyPwd = String.format("WIFI_PASSWORD_%d", i)
            preferences.remove(keyPwd)

            val keyTLS = String.format("WIFI_ACCEPTTLS_%d", i)
            preferences.remove(keyTLS)

            val keyTTLS = String.format("WIFI_ACCEPTTTLS_%d", i)
            preferences.remove(keyTTLS)

            val keyPEAP = String.format("WIFI_ACCEPTPEAP_%d", i)
            preferences.remove(keyPEAP)

            val keyUsername =
                String.format("WIFI_USERNAME_%d", i)
            preferences.remove(keyUsername)

            val keyUserPwd = String.format(
                "WIFI_USERPASSWORD_%d",
                i
            )
            preferences.remove(keyUserPwd)

            val keyPhase2 = String.format(
                "WIFI_PHASE2_PROTOCOL_NAME_%d", i
            )
            preferences.remove(keyPhase2)
        }
    }

    @JvmStatic
    fun exportToFile(context: Context) {
        FileUtil.migrateSharedPref(context, "DevConfigPolicy", preferences)
    }
}
