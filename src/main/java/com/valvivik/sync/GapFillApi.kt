package com.valvivik.sync

import android.content.Context
import com.valvivik.BuildConfig
import com.valvivik.db.PendingTelemetry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * API client for the gap-fill HTTP endpoint using OkHttp directly.
 *
 * Uploads telemetry batches as gzipped JSON arrays to:
 *   POST {baseUrl}/api/sessions/{uuid}/gap-fill
 *
 * Returns a [GapFillResponse] with accepted/rejected counts.
 */
class GapFillApi(context: Context) {

    private val client: OkHttpClient
    private val baseUrl: String

    init {
        // Read server URL from SharedPreferences
        val prefs = context.getSharedPreferences("racebox_settings", Context.MODE_PRIVATE)
        // A missing or blank setting falls back to the built-in default. The path is appended
        // directly, so a trailing slash in the stored URL produces a double slash.
        baseUrl = prefs.getString("server_url", null)?.takeUnless { it.isBlank() }
            ?: BuildConfig.DEFAULT_SERVER_URL.ifBlank { "http://172.16.2.2:8080" }

        client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .addInterceptor(GzipRequestInterceptor())
            .build()
    }

    /**
     * Upload a batch of telemetry records to the gap-fill endpoint.
     *
     * @param sessionUuid The session UUID to upload to.
     * @param records The batch of telemetry records to upload.
     * @return [GapFillResponse] with accepted/rejected counts and rejection details.
     * @throws IOException on network errors or non-successful HTTP responses.
     * @throws org.json.JSONException on malformed response body.
     */
    suspend fun uploadBatch(
        sessionUuid: String,
        records: List<PendingTelemetry>,
    ): GapFillResponse = withContext(Dispatchers.IO) {
        // Build JSON array from the records' stored JSON
        val jsonArray = JSONArray()
        for (record in records) {
            // Each record's dataJson must parse as a JSON object; one malformed record throws
            // before any request is sent, failing the whole batch.
            jsonArray.put(JSONObject(record.dataJson))
        }
        val jsonBody = jsonArray.toString()

        val requestBody = jsonBody.toRequestBody("application/json".toMediaType())

        val request = Request.Builder()
            .url("$baseUrl/api/sessions/$sessionUuid/gap-fill")
            .method("POST", requestBody)
            .build()

        // execute() blocks the calling thread, which is why the body runs on Dispatchers.IO.
        val response = client.newCall(request).execute()

        parseResponse(response)
    }

    private fun parseResponse(response: Response): GapFillResponse {
        // string() reads the whole body and closes it; an absent body is treated as an empty
        // object.
        val body = response.body?.string() ?: "{}"
        if (!response.isSuccessful) {
            // Any non-2xx status becomes an IOException carrying the server's body text.
            throw IOException("HTTP ${response.code}: $body")
        }
        val json = JSONObject(body)
        // Missing fields default to status "error" and zero counts rather than failing.
        val status = json.optString("status", "error")
        val acceptedCount = json.optInt("acceptedCount", 0)
        val rejectedCount = json.optInt("rejectedCount", 0)

        val rejected = mutableListOf<RejectedRecord>()
        val rejectedArray = json.optJSONArray("rejected")
        if (rejectedArray != null) {
            for (i in 0 until rejectedArray.length()) {
                val item = rejectedArray.getJSONObject(i)
                rejected.add(
                    RejectedRecord(
                        iTow = item.getLong("iTow"),
                        reason = item.getString("reason"),
                        permanent = item.optBoolean("permanent", false),
                    )
                )
            }
        }

        return GapFillResponse(
            status = status,
            acceptedCount = acceptedCount,
            rejectedCount = rejectedCount,
            rejected = rejected,
        )
    }
}
