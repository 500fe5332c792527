package uk.zalnoria.corecontrol.security

import android.content.Context

/**
 * The app's saved settings and Core sign-in, kept in its private SharedPreferences. Text values
 * read as empty until saved; the username reads "admin".
 */
class SecureStore(context: Context) {
    private val prefs = context.getSharedPreferences("secure_store", Context.MODE_PRIVATE)

    private fun text(key: String, default: String = ""): String = prefs.getString(key, null) ?: default

    private fun save(key: String, value: String) = prefs.edit().putString(key, value).apply()

    private fun remove(key: String) = prefs.edit().remove(key).apply()

    var edition: String
        get() = text("edition")
        set(value) = save("edition", value)

    /** True once an edition has been saved. */
    val hasEditionChoice: Boolean
        get() = prefs.contains("edition")

    var coreUrl: String
        get() = text("core_url")
        set(value) = save("core_url", value)

    var username: String
        get() = text("username", "admin")
        set(value) = save("username", value)

    var sooloosHost: String
        get() = text("sooloos_host")
        set(value) = save("sooloos_host", value)

    var sooloosZoneId: String
        get() = text("sooloos_zone_id")
        set(value) = save("sooloos_zone_id", value)

    var coreRouteHost: String
        get() = text("core_route_host")
        set(value) = save("core_route_host", value)

    fun loadToken(): String? = prefs.getString("token", null)

    fun saveToken(token: String) = save("token", token)

    fun clearToken() = remove("token")

    fun tlsPin(host: String): String? = prefs.getString("tls_pin:$host", null)

    fun saveTlsPin(host: String, sha256: String) = save("tls_pin:$host", sha256)

    fun clearTlsPin(host: String) = remove("tls_pin:$host")
}
