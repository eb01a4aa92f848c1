/*
 * Sends SIM telemetry to a portal server and fetches SIM profiles from it over OkHttp, as one
 * process-wide instance built on the application context. The api key lives in a private
 * SharedPreferences file of its own and is read again on each upload. The profile lookup sends no
 * key header, only the private key as a query parameter. Both calls switch to Dispatchers.IO and
 * block there on execute. A non-2xx status or a thrown exception becomes Result.failure rather
 * than being thrown.
 */
package com.pririren.simplatform

import android.content.Context
import android.content.SharedPreferences
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client of the telemetry portal: uploads telemetry batches with the api key (the SIM's private
 * key) in the `X-Api-Key` header and looks a SIM profile up by its private key.
 */
class PortalApiClient private constructor(context: Context) {

    companion object {
        private const val PREFS_NAME = "pririren_portal_api_prefs"
        private const val KEY_API_KEY = "portal_api_key"
        private const val TELEMETRY_URL = "https://telemetry-portal.example/api/v1/telemetry/record"
        private const val PROFILE_URL = "https://telemetry-portal.example/api/v1/sim/profile"

        @Volatile
        private var instance: PortalApiClient? = null

        fun getInstance(context: Context): PortalApiClient {
            return instance ?: synchronized(this) {
                instance ?: PortalApiClient(context.applicationContext).also { instance = it }
            }
        }
    }

    private val appContext: Context = context.applicationContext
    private val prefs: SharedPreferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * One client shared by both calls: 15 seconds to connect and 30 seconds for each read or
     * write.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    fun setApiKey(key: String) {
        // The key is trimmed before storing. apply writes to disk later, but getApiKey sees the
        // new value at once.
        prefs.edit().putString(KEY_API_KEY, key.trim()).apply()
    }

    /**
     * The elvis turns the platform-nullable result into a non-null String for the header.
     */
    fun getApiKey(): String = prefs.getString(KEY_API_KEY, "") ?: ""

    /**
     * POSTs the records as a JSON array; success on a 2xx answer, failure (with the status or the
     * I/O error) otherwise.
     */
    suspend fun uploadTelemetryBatch(batch: List<SimTelemetryRecord>): Result<Int> = withContext(Dispatchers.IO) {
        try {
            val array = JSONArray()
            // Each record becomes one JSON object with these seven fields; an empty batch sends an
            // empty array.
            batch.forEach { rec ->
                array.put(JSONObject().apply {
                    put("id", rec.id)
                    put("privateKey", rec.privateKey)
                    put("timestamp", rec.timestamp)
                    put("carrier", rec.carrier)
                    put("networkType", rec.networkType)
                    put("deltaBytes", rec.deltaBytes)
                    put("totalDayBytes", rec.totalDayBytes)
                })
            }
            val request = Request.Builder()
                .url(ServerSettings.resolve(appContext, TELEMETRY_URL))
                .header("X-Api-Key", getApiKey())
                .post(array.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            // use closes the response on every path. On a 2xx answer the result is the record
            // count, so a batch of 25 records yields success(25).
            httpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) Result.success(batch.size)
                else Result.failure(IOException("HTTP ${response.code}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Looks the SIM profile up by its private key; a 404 (unknown key) or any error is a failure. */
    suspend fun fetchSimProfile(privateKey: String): Result<SimProfileCloudData> = withContext(Dispatchers.IO) {
        try {
            // The key is trimmed and form-encoded before being appended, so a key "ab cd" is sent
            // as "ab+cd".
            val url = ServerSettings.resolve(appContext, PROFILE_URL) +
                "?key=" + URLEncoder.encode(privateKey.trim(), "UTF-8")
            val request = Request.Builder().url(url).get().build()
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // return@use leaves only the use lambda; its failure value becomes the result
                    // of the whole call.
                    return@use Result.failure(IOException("HTTP ${response.code}"))
                }
                // A missing body gives JSONObject an empty string, which it rejects with a
                // JSONException. The catch below turns that into a failure.
                val json = JSONObject(response.body?.string() ?: "")
                // Missing text fields become empty strings. privateKey falls back to the trimmed
                // key that was queried, status to ACTIVE, the limit to 0 and lastSyncTime to the
                // current time.
                Result.success(
                    SimProfileCloudData(
                        privateKey = json.optString("privateKey", privateKey.trim()),
                        simName = json.optString("simName"),
                        testerName = json.optString("testerName"),
                        phoneNumber = json.optString("phoneNumber"),
                        assignedProject = json.optString("assignedProject"),
                        dailyLimitBytes = json.optLong("dailyLimitBytes", 0L),
                        status = json.optString("status", "ACTIVE"),
                        lastSyncTime = json.optLong("lastSyncTime", System.currentTimeMillis())
                    )
                )
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
