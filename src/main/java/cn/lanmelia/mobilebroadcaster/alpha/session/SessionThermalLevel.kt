/*
 * Thermal severity levels saved by name, with UNKNOWN as the fallback when loading.
 */
package cn.lanmelia.mobilebroadcaster.alpha.session

enum class SessionThermalLevel {
    UNKNOWN,
    NORMAL,
    WARM,
    HOT,
    CRITICAL
}
