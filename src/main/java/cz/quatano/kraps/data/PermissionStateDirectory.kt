/*
 * Stores the permission state map as one JSON string in private SharedPreferences, converting it
 * with Gson on every save and load.
 */
package cz.quatano.kraps.data

import android.content.Context
import android.content.SharedPreferences
import com.github.salomonbrys.kotson.fromJson
import com.google.gson.Gson
import cz.quatano.kraps.Permission

object PermissionStateDirectory {

    private val PERMISSIONS_MAP = "PERMISSIONS_MAP"

    private val PREFS_FILENAME = "cz.quatano.kraps.userPrefs"

    /**
     * Cached on the first getPrefs call and reused after that, whichever context later calls pass.
     */
    private var prefs : SharedPreferences? = null


    private fun getPrefs(context: Context) : SharedPreferences {

        if (prefs == null) {
            prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
        }

        return prefs!!
    }

    fun savePersistHistory(context: Context, map: Map<Permission, PermissionState>) {
        val json = Gson().toJson(map)

        // apply writes asynchronously, so this returns before the preferences file is updated on
        // disk.
        getPrefs(context).edit().putString(PERMISSIONS_MAP, json).apply()
    }

    fun loadPersistHistory(context: Context) : Map<Permission, PermissionState> {

        val permissionsJson = getPrefs(context).getString(PERMISSIONS_MAP, "")

        // A missing or empty stored string gives an empty map without parsing.
        if (permissionsJson.isNullOrEmpty()) {
            return emptyMap()
        }

        val gson = Gson()

        return gson.fromJson(permissionsJson)

    }

}
