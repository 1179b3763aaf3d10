/*
 * Reads display, storage, memory, CPU, battery, network, carrier, audio and system-setting state
 * from an Android Context and returns each reading as a plain value or small object. Density, SDK
 * version, model, manufacturer, the ActivityManager and boot time are read once at construction;
 * every other getter queries the system again on each call. Calls that touch system services,
 * files or settings run inside runCatching, so a thrown exception becomes a fallback such as -1,
 * an empty string, null, 0f or an empty or zeroed object. Flag methods return the BooleanToInt
 * result of a check, or -1 when the check throws. The methods share no mutable state and may be
 * called in any order.
 */
package app.device

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import android.os.StatFs
import android.os.SystemClock
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import display.ScreenInfo
import java.io.File
import telephony.CarrierInfo
import util.BooleanToInt
import util.DpConverter

class DeviceInfo(context: Context) {
    private val appContext = context

    // Cached stable values (read once)
    private val densityDpi = context.resources.displayMetrics.densityDpi
    private val sdkVersion = Build.VERSION.SDK_INT.toString()
    private val model: String = Build.MODEL
    private val manufacturer = Build.MANUFACTURER
    /**
     * The safe cast yields null instead of throwing; getGlEsVersion then returns null.
     */
    private val activityManager =
        appContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
    /**
     * Wall-clock time minus the time elapsed since boot gives the boot moment, e.g. 1,000,000 −
     * 400,000 = 600,000 ms. It is computed once, so later wall-clock changes do not move it.
     */
    private val bootTimeMillis =
        System.currentTimeMillis() - SystemClock.elapsedRealtime()

    // Simple UI / system info
    fun getOrientation(): String =
        runCatching {
            // Any orientation other than landscape, including an undefined one, is reported as
            // portrait.
            if (appContext.resources.configuration.orientation ==
                Configuration.ORIENTATION_LANDSCAPE
            ) {
                "landscape"
            } else {
                "portrait"
            }
        }.getOrDefault("")

    fun getScreenSize(): ScreenInfo =
        runCatching {
            val wm = appContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            // From API level R onward the current window bounds are used; older versions fill a
            // DisplayMetrics with the real size of the whole display.
            val (width, height) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val bounds = wm.currentWindowMetrics.bounds
                bounds.width() to bounds.height()
            } else {
                DisplayMetrics().let { displayMetrics ->
                    @Suppress("DEPRECATION")
                    wm.defaultDisplay.getRealMetrics(displayMetrics)
                    displayMetrics.widthPixels to displayMetrics.heightPixels
                }
            }
            // The dp fields are derived from the pixel sizes by DpConverter; if anything throws,
            // all four fields are 0.
            ScreenInfo(
                widthPx = width,
                heightPx = height,
                widthDp = DpConverter.pxToDp(appContext, width),
                heightDp = DpConverter.pxToDp(appContext, height),
            )
        }.getOrDefault(ScreenInfo(0, 0, 0, 0))

    fun getLocale(): String =
        runCatching {
            // Only the first configured locale is reported, or an empty string if the list has
            // none.
            appContext.resources.configuration.locales[0]?.toString() ?: ""
        }.getOrDefault("")

    fun getAvailableStorageMb(): Int =
        runCatching {
            // Free blocks times block size gives free bytes on the data partition, and dividing by
            // 1,048,576 truncates to whole MB, e.g. 1,000,000 × 4096 bytes → 3906.
            val stat = StatFs(Environment.getDataDirectory().path)
            ((stat.availableBlocksLong * stat.blockSizeLong) / 1_048_576L).toInt()
        }.getOrDefault(-1)

    fun getTotalStorageMb(): Int =
        runCatching {
            val stat = StatFs(Environment.getDataDirectory().path)
            ((stat.blockCountLong * stat.blockSizeLong) / 1_048_576L).toInt()
        }.getOrDefault(-1)

    /**
     * Returns -1 whenever readMemoryInfo returns null.
     */
    fun getTotalRamMb(): Int = readMemoryInfo()?.let { bytesToMb(it.totalMem) } ?: -1

    fun getAvailableRamMb(): Int = readMemoryInfo()?.let { bytesToMb(it.availMem) } ?: -1

    fun getCpuCoreCount(): Int =
        runCatching {
            val cpuDir = File("/sys/devices/system/cpu/")
            // matches needs a whole-name match, so entries like cpu0…cpu7 count (8) but cpufreq or
            // cpuidle do not. A null listing or zero matches falls back to availableProcessors.
            val cores = cpuDir.listFiles { file -> file.name.matches(CPU_REGEX) }?.size ?: 0
            if (cores > 0) cores else Runtime.getRuntime().availableProcessors()
        }.getOrDefault(-1)

    fun getSdkVersion(): String = sdkVersion

    fun getDensityDpi(): Int = densityDpi

    // Device identity / fingerprint
    fun getModel(): String = model

    fun getManufacturer(): String? = manufacturer

    // Connectivity / hardware
    fun getBatteryPercent(): Int? =
        runCatching {
            val batteryManager = appContext.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            val level = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            // A capacity outside 0..100 is treated as no reading and returns null, the same as a
            // failure.
            if (level in 0..100) level else null
        }.getOrNull()

    fun isVpnActive(): Boolean =
        runCatching {
            val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Because runCatching is inline, these returns exit isVpnActive directly with false
            // when there is no active network or no capabilities.
            val activeNetwork = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(activeNetwork) ?: return false
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        }.getOrDefault(false)

    // Extended fields
    fun getWebViewVersion(): String? =
        runCatching {
            WebView.getCurrentWebViewPackage()?.versionName
        }.getOrNull()

    fun getGlEsVersion(): String? =
        runCatching {
            activityManager?.deviceConfigurationInfo?.glEsVersion
        }.getOrNull()

    /**
     * Wraps the single input-method locale in a list; an empty locale yields an empty list.
     */
    fun getInputMethodLocales(): List<CharSequence> {
        val locale = getInputLocale().takeIf(String::isNotEmpty)
        return if (locale != null) listOf(locale) else emptyList()
    }

    private fun getInputLocale(): String =
        runCatching {
            val imm =
                appContext.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                    ?: return ""
            val subtype = imm.currentInputMethodSubtype
            subtype?.locale?.takeIf(String::isNotEmpty) ?: ""
        }.getOrDefault("")

    fun getCarrierInfo(): CarrierInfo =
        runCatching {
            val telephonyManager =
                appContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                    ?: return@runCatching CarrierInfo.empty()

            // The operator string is split into MCC and MNC, e.g. "12345" → 123 and 45. Leading
            // zeros are lost ("00101" → 1 and 1), and any other length or a non-digit makes both
            // null.
            val mccMnc =
                CpuPatterns.parseIntPair(telephonyManager.networkOperator.orEmpty())
            // The operator name is trimmed and lowercased; a null name becomes an empty string.
            CarrierInfo(
                name =
                    telephonyManager
                        .networkOperatorName
                        ?.trim()
                        ?.lowercase()
                        .orEmpty(),
                mcc = mccMnc?.component1(),
                mnc = mccMnc?.component2(),
            )
        }.getOrDefault(CarrierInfo.empty())

    fun getBootTimeMillis(): Long = bootTimeMillis

    // Compact derived flags
    fun isEmulator(): Int =
        runCatching {
            val fp = Build.FINGERPRINT
            // Any single match among the fingerprint, model, manufacturer, brand with device,
            // product or hardware checks marks the device as an emulator.
            val isEmu = (fp.startsWith("generic") || fp.startsWith("unknown")) ||
                (Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for x86")) ||
                (Build.MANUFACTURER.contains("Genymotion")) ||
                (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) ||
                ("google_sdk".equals(Build.PRODUCT)) ||
                (Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu"))
            BooleanToInt(isEmu)
        }.getOrDefault(-1)

    fun isRooted(): Int =
        runCatching {
            // Any one listed su path existing, or build tags containing test-keys, is enough to
            // set the flag.
            val hasSu =
                listOf(
                    "/system/app/Superuser.apk",
                    "/sbin/su",
                    "/system/bin/su",
                    "/system/xbin/su",
                    "/data/local/xbin/su",
                    "/data/local/bin/su",
                    "/system/sd/xbin/su",
                    "/system/bin/failsafe/su",
                    "/data/local/su",
                    "/su/bin/su",
                ).any { path -> File(path).exists() }
            val hasTestKeys = Build.TAGS?.contains("test-keys") == true
            BooleanToInt(hasSu || hasTestKeys)
        }.getOrDefault(-1)

    fun isDarkMode(): Int =
        runCatching {
            // The mask keeps only the night bits, so both night-off and undefined report 0.
            val mode = appContext.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            if (mode == Configuration.UI_MODE_NIGHT_YES) 1 else 0
        }.getOrDefault(-1)

    fun getPowerSaveMode(): Int =
        runCatching {
            val powerManager = appContext.getSystemService(Context.POWER_SERVICE) as PowerManager
            BooleanToInt(powerManager.isPowerSaveMode)
        }.getOrDefault(-1)

    /**
     * Returns 0 on every device; getDefaultZero does the same with a literal.
     */
    fun getFixedZero(): Int = FIXED_ZERO

    fun getAirplaneMode(): Int =
        runCatching {
            // Reads from Settings.System with a default of 0, so a missing setting counts as off
            // and any non-zero value as on.
            @Suppress("DEPRECATION")
            val on =
                Settings.System.getInt(
                    appContext.contentResolver,
                    Settings.System.AIRPLANE_MODE_ON,
                    0,
                ) !=
                    0
            BooleanToInt(on)
        }.getOrDefault(-1)

    fun getVolumeLevel(): Float =
        runCatching {
            val am = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
            if (am == null) {
                0f
            } else {
                val current = am.getStreamVolume(AudioManager.STREAM_MUSIC)
                val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                // Returns the music stream volume as a fraction of its maximum, e.g. 5 of 15 →
                // 0.333.
                current.toFloat() / max.toFloat()
            }
        }.getOrDefault(0f)

    fun getChargingState(): Int =
        runCatching {
            // A null receiver only fetches the last sticky battery intent and registers nothing. A
            // missing intent or plug extra gives a value that matches none of the three plug
            // types, so the result is 0.
            val intent = appContext.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            val plugged = intent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
            val charging =
                plugged == BatteryManager.BATTERY_PLUGGED_AC ||
                    plugged == BatteryManager.BATTERY_PLUGGED_USB ||
                    plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS
            if (charging) 1 else 0
        }.getOrDefault(-1)

    fun hasHeadphones(): Int =
        runCatching {
            val am = appContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            if (am == null) {
                0
            } else {
                @Suppress("DEPRECATION")
                val has =
                    am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any { device ->
                        device.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                            device.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                            device.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                            device.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                    }
                BooleanToInt(has)
            }
        }.getOrDefault(-1)

    fun isRingerNormal(): Int =
        runCatching {
            val am = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
            if (am == null) {
                0
            } else {
                @Suppress("DEPRECATION")
                BooleanToInt(am.ringerMode == AudioManager.RINGER_MODE_NORMAL)
            }
        }.getOrDefault(-1)

    fun getDoNotDisturbMode(): Int =
        runCatching {
            // A missing zen_mode setting throws and is reported as -1
            val zenMode =
                Settings.Global.getInt(
                    appContext.contentResolver,
                    "zen_mode",
                )
            // Any non-zero zen value counts as on, whichever Do Not Disturb mode it is.
            BooleanToInt(zenMode != 0)
        }.getOrDefault(-1)

    fun getDefaultZero(): Int = 0

    /**
     * Looks up the ActivityManager again rather than using the cached field; a failed lookup or
     * cast makes the result null.
     */
    private fun readMemoryInfo(): ActivityManager.MemoryInfo? =
        runCatching {
            (appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
                .let { activityManager ->
                    ActivityManager.MemoryInfo().also { memoryInfo ->
                        activityManager.getMemoryInfo(memoryInfo)
                    }
                }
        }.getOrNull()

    /**
     * Integer division truncates to whole MB, e.g. 3,221,225,472 bytes → 3072.
     */
    private fun bytesToMb(value: Long): Int = (value / (1024L * 1024L)).toInt()

    companion object {
        private const val FIXED_ZERO = 0
        // Points at the shared regex in CpuPatterns, so getCpuCoreCount does not build a new Regex
        // on each call.
        private val CPU_REGEX = CpuPatterns.cpuRegex
    }
}
