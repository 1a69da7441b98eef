/*
 * Sends rider requests to the backend over HTTP and turns each reply into a sealed result type.
 * Both calls attach a bearer token and run the blocking OkHttp call on the IO dispatcher. They
 * then branch on the status code: success parses JSON into Rider objects, 401 becomes
 * Unauthorized, and anything else becomes Error. Any exception inside, including a JSON parse
 * failure, is reported as a network error.
 */
package com.valvivik.rider

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * API client for rider operations on the backend.
 */
class RiderApi(private val baseUrl: String) {

    companion object {
        private const val TAG = "RiderApi"
    }

    /**
     * Shared by both calls; a connect, read or write stall past 30 seconds throws, which the
     * callers report as a network error.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    private val jsonMediaType = "application/json".toMediaType()

    /**
     * Create a new rider for the authenticated user.
     *
     * @param accessToken Bearer access token
     * @param name Name for the new rider
     * @return CreateRiderResult indicating success or failure
     */
    suspend fun createRider(accessToken: String, name: String): CreateRiderResult = withContext(Dispatchers.IO) {
        try {
            val requestBody = JSONObject().apply {
                put("name", name)
            }.toString().toRequestBody(jsonMediaType)

            val request = Request.Builder()
                .url("$baseUrl/api/riders")
                .post(requestBody)
                .header("Authorization", "Bearer $accessToken")
                .build()

            // execute blocks the thread until the reply arrives, which is why the method runs
            // under Dispatchers.IO.
            val response = client.newCall(request).execute()

            when (response.code) {
                // Accepts 200 or 201; string() reads and closes the body, and a malformed rider
                // payload throws into the outer catch.
                200, 201 -> {
                    val body = response.body?.string()
                    if (body != null) {
                        val json = JSONObject(body)
                        val rider = Rider.fromJson(json)
                        CreateRiderResult.Success(rider)
                    } else {
                        CreateRiderResult.Error("Empty response")
                    }
                }
                // The body is never read on this branch, so the response is closed explicitly.
                401 -> CreateRiderResult.Unauthorized.also { response.close() }
                else -> {
                    val error = try {
                        // Prefers the JSON detail field, else the HTTP reason phrase; for example
                        // a body of {"detail":"Name taken"} gives "Failed to create rider: Name
                        // taken", while a missing or non-JSON body falls back to the reason
                        // phrase.
                        JSONObject(response.body?.string() ?: "{}").optString("detail", response.message)
                    } catch (e: Exception) {
                        response.message
                    }
                    CreateRiderResult.Error("Failed to create rider: $error")
                }
            }
        } catch (e: Exception) {
            CreateRiderResult.Error("Network error: ${e.message}")
        }
    }

    /**
     * List all riders for the authenticated user.
     *
     * @param accessToken Bearer access token
     * @return RiderListResult with list of riders or error
     */
    suspend fun listRiders(accessToken: String): RiderListResult = withContext(Dispatchers.IO) {
        try {
            val url = "$baseUrl/api/riders"
            Log.d(TAG, "listRiders: Fetching from $url")

            val request = Request.Builder()
                .url(url)
                .get()
                .header("Authorization", "Bearer $accessToken")
                .build()

            val response = client.newCall(request).execute()
            Log.d(TAG, "listRiders: Response code ${response.code}")

            when (response.code) {
                // Only 200 counts as success here, unlike creation which also accepts 201.
                200 -> {
                    val body = response.body?.string()
                    if (body != null) {
                        Log.d(TAG, "listRiders: Response body: $body")
                        // The reply must be a top-level JSON array; anything else throws and ends
                        // up as a network error.
                        val json = JSONArray(body)
                        val riders = Rider.fromJsonArray(json)
                        Log.i(TAG, "listRiders: Loaded ${riders.size} riders")
                        RiderListResult.Success(riders)
                    } else {
                        RiderListResult.Error("Empty response")
                    }
                }
                401 -> {
                    Log.w(TAG, "listRiders: Unauthorized (401)")
                    response.close()
                    RiderListResult.Unauthorized
                }
                else -> {
                    // The body is read only for the log; the returned message uses code and reason
                    // phrase, such as "500 Internal Server Error".
                    val errorBody = response.body?.string()
                    Log.e(TAG, "listRiders: Failed with ${response.code}: $errorBody")
                    RiderListResult.Error("Failed to list riders: ${response.code} ${response.message}")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "listRiders: Network error", e)
            RiderListResult.Error("Network error: ${e.message}")
        }
    }
}
