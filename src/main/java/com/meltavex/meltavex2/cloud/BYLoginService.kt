package com.meltavex.meltavex2.cloud

import android.content.Context

import com.meltavex.meltavex2.MeltaVex2
import com.meltavex.meltavex2.crypto.BYRegIdManager
import com.meltavex.meltavex2.model.BYUser
import com.meltavex.meltavex2.persistence.db.BYDataManager
import com.meltavex.meltavex2.ui.preferences.BYSharedPreferences

import org.json.JSONObject

/**
 * Logs in on the server with this device's id and the database version, stores the user with the
 * rights the server answers, and keeps the session cookie. An anonymous user's name is made from
 * ANONYMOUS_USER_MAIL_TEMPLATE.
 */
class BYLoginService(private val connector: BYRESTConnector, private val context: Context) {

    fun login(username: String, password: String, keepSession: Boolean) {
        connector.setCredentials(username, password)
        val answer = JSONObject(
            connector.requestResource("/User/login", mapOf(
                "keepSession" to keepSession.toString(), "regId" to BYRegIdManager.getInstance().regId,
                "dbVersion" to BYDataManager.DATABASE_VERSION.toString()
            ), "{}", false)
        )
        val rights = answer.getJSONArray("rights")
        val anonymous = username.endsWith(String.format(BYSynchronizerService.ANONYMOUS_USER_MAIL_TEMPLATE, ""))
        val user = BYUser(username, password, anonymous, List(rights.length()) { rights.getString(it) })
        MeltaVex2.dataManager().userDAO.saveUser(user)
        connector.setDefaultUser(user)
        BYSharedPreferences(context).cookie = answer.getString("session")
    }
}
