package com.meltavex.meltavex2.cloud

import android.content.Context
import android.util.Base64

import com.meltavex.meltavex2.R
import com.meltavex.meltavex2.crypto.BYRegIdManager
import com.meltavex.meltavex2.exceptions.BYAccessDeniedException
import com.meltavex.meltavex2.exceptions.BYCloudServiceException
import com.meltavex.meltavex2.exceptions.BYMaintenanceModeException
import com.meltavex.meltavex2.exceptions.BYUnauthorizedException
import com.meltavex.meltavex2.model.BYUser

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import org.json.JSONObject

/**
 * Talks to the cloud server that the string resource cloud_server_url names. Every request carries
 * the credentials as basic authorization: the user's password or the session cookie.
 */
class BYRESTConnector private constructor(context: Context) {

    companion object {
        @Volatile private var instance: BYRESTConnector? = null

        @JvmStatic
        fun getInstance(ctx: Context): BYRESTConnector =
            instance ?: synchronized(this) {
                instance ?: BYRESTConnector(ctx.applicationContext).also { instance = it }
            }
    }

    private val serverUrl = context.getString(R.string.cloud_server_url)
    private lateinit var defaultUser: BYUser
    private var authorization = ""

    fun setDefaultUser(user: BYUser) {
        defaultUser = user
        setCredentials(user.username, user.password)
    }

    fun getDefaultUser(): BYUser = defaultUser

    fun setCredentials(user: String, secret: String?) {
        authorization = "Basic " + Base64.encodeToString("$user:$secret".toByteArray(), Base64.NO_WRAP)
    }

    /**
     * GET, POST when there is a body, or DELETE; answers the response body. An unreachable server
     * stays an IOException; a server error becomes the exception it names, or the one of its status.
     */
    @Throws(Exception::class)
    fun requestResource(resource: String, query: Map<String, String>?, body: String?, delete: Boolean): String {
        val queryString = query?.entries?.joinToString("&", "?") { it.key + "=" + URLEncoder.encode(it.value, "UTF-8") } ?: ""
        val connection = URL(serverUrl + resource + queryString).openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", authorization)
        if (delete) {
            connection.requestMethod = "DELETE"
        } else if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        val status = connection.responseCode
        val answer = (if (status < 400) connection.inputStream else connection.errorStream)
            ?.bufferedReader()?.use { it.readText() } ?: ""
        if (status < 400) {
            return answer
        }
        // An answer that names an exception of the app's exceptions package becomes that exception.
        val named = runCatching { Class.forName(BYCloudServiceException::class.java.getPackage()!!.name + "." + answer) }.getOrNull()
        when {
            named != null -> throw named.getConstructor(String::class.java).newInstance(answer) as Exception
            status == 401 -> throw BYUnauthorizedException(answer)
            status == 403 -> throw BYAccessDeniedException(answer)
            status == 503 -> throw BYMaintenanceModeException(answer)
            else -> throw BYCloudServiceException(answer)
        }
    }

    fun uploadFirebaseToken(token: String) {
        val body = JSONObject().put("regId", BYRegIdManager.getInstance().regId).put("token", token)
        requestResource("/User/FirebaseToken", null, body.toString(), false)
    }

    fun deleteFirebaseToken() {
        requestResource("/User/FirebaseToken", mapOf("regId" to BYRegIdManager.getInstance().regId), null, true)
    }
}
