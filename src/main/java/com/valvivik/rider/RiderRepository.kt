package com.valvivik.rider

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import org.json.JSONArray

/**
 * Repository for managing rider cache.
 * Stores riders locally for quick access and offline support.
 */
class RiderRepository(context: Context, private val riderApi: RiderApi) {

    companion object {
        private const val TAG = "RiderRepository"
        private const val PREFS_NAME = "rider_cache_prefs"
        private const val KEY_CACHED_RIDERS = "cached_riders"
        private const val KEY_LAST_SELECTED_ID = "last_selected_id"
    }

    /**
     * This private prefs file holds the cached rider list as a JSON array string, plus the last
     * selected rider ID.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Load riders from backend and cache locally.
     *
     * @param accessToken Bearer access token
     * @return LoadRidersResult indicating success, failure, or fallback to cache
     */
    suspend fun loadRiders(accessToken: String): LoadRidersResult {
        val apiResult = riderApi.listRiders(accessToken)

        return when (apiResult) {
            is RiderListResult.Success -> {
                // Cache the riders
                saveToCache(apiResult.riders)
                Log.i(TAG, "Loaded ${apiResult.riders.size} riders from API, cached")
                LoadRidersResult.Success(apiResult.riders)
            }
            is RiderListResult.Unauthorized -> {
                // An expired token never falls back to the cache.
                Log.w(TAG, "Unauthorized when loading riders - token may be expired")
                LoadRidersResult.Unauthorized
            }
            is RiderListResult.Error -> {
                // Try to use cached riders
                val cached = loadFromCache()
                // A missing cache and an unparseable cache both come back empty, so in either case
                // the API error is returned.
                if (cached.isNotEmpty()) {
                    Log.i(TAG, "API error, using ${cached.size} cached riders: ${apiResult.message}")
                    LoadRidersResult.Cached(cached)
                } else {
                    Log.e(TAG, "API error and no cached riders: ${apiResult.message}")
                    LoadRidersResult.Error(apiResult.message)
                }
            }
        }
    }

    /**
     * Create a new rider and update cache.
     *
     * @param accessToken Bearer access token
     * @param name Name for the new rider
     * @return CreateRiderRepositoryResult indicating success or failure
     */
    suspend fun createRider(accessToken: String, name: String): CreateRiderRepositoryResult {
        val result = riderApi.createRider(accessToken, name)

        return when (result) {
            is CreateRiderResult.Success -> {
                // Add to cache
                val cached = loadFromCache().toMutableList()
                cached.add(result.rider)
                saveToCache(cached)

                Log.i(TAG, "Created rider '${result.rider.name}' with ID ${result.rider.id}")
                CreateRiderRepositoryResult.Success(result.rider)
            }
            is CreateRiderResult.Unauthorized -> {
                Log.w(TAG, "Unauthorized when creating rider - token may be expired")
                CreateRiderRepositoryResult.Unauthorized
            }
            is CreateRiderResult.Error -> {
                Log.e(TAG, "Failed to create rider: ${result.message}")
                CreateRiderRepositoryResult.Error(result.message)
            }
        }
    }

    /**
     * Get riders from cache only (for offline/fallback).
     */
    fun getCachedRiders(): List<Rider> = loadFromCache()

    /**
     * Get the default rider from a list.
     * Returns the rider marked as default, or the first rider if none is default.
     */
    fun getDefaultRider(riders: List<Rider>): Rider? {
        // A rider flagged isDefault wins. Otherwise the first in list order is used, and null for
        // an empty list.
        return riders.find { it.isDefault } ?: riders.firstOrNull()
    }

    /**
     * Save the last selected rider ID.
     */
    fun setLastSelectedId(riderId: Int) {
        prefs.edit().putInt(KEY_LAST_SELECTED_ID, riderId).apply()
    }

    /**
     * Get the last selected rider ID.
     */
    fun getLastSelectedId(): Int? {
        // -1 marks "never set", so a stored ID of -1 reads back as null.
        val id = prefs.getInt(KEY_LAST_SELECTED_ID, -1)
        return if (id == -1) null else id
    }

    /**
     * Clear all cached data.
     */
    fun clearCache() {
        // Both keys go in one edit, so the rider list and selection are cleared together.
        prefs.edit()
            .remove(KEY_CACHED_RIDERS)
            .remove(KEY_LAST_SELECTED_ID)
            .apply()
        Log.i(TAG, "Rider cache cleared")
    }

    private fun loadFromCache(): List<Rider> {
        // Returns an empty list, never throws, when the key is absent or the JSON fails to parse.
        val json = prefs.getString(KEY_CACHED_RIDERS, null) ?: return emptyList()
        return try {
            Rider.fromJsonArray(JSONArray(json))
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse cached riders: ${e.message}")
            emptyList()
        }
    }

    private fun saveToCache(riders: List<Rider>) {
        val jsonArray = JSONArray()
        riders.forEach { rider ->
            jsonArray.put(rider.toJson())
        }
        // apply() writes to disk asynchronously, but later reads through prefs see the new value
        // at once.
        prefs.edit().putString(KEY_CACHED_RIDERS, jsonArray.toString()).apply()
    }
}
