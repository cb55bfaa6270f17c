/*
 * Keeps one shared list of store purchases in the companion object. On verify, it posts each
 * purchase's token and products, with this app's package name, to the server's purchase check.
 */
package com.meltavex.meltavex2.cloud

import android.content.Context

import com.android.billingclient.api.Purchase
import com.meltavex.meltavex2.exceptions.BYCloudServiceException
import com.meltavex.meltavex2.log.BYLogSettings
import com.meltavex.meltavex2.log.BYLogger

import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends the store's purchases to the server, which verifies them with the store. A refused
 * purchase is logged and the sync goes on.
 */
class BYPurchaseVerificationHandler {

    companion object {
        /**
         * Shared by every handler instance; setPurchasesToVerify replaces the whole list rather
         * than merging into it.
         */
        private var purchasesToVerify: MutableList<Purchase> = ArrayList()

        /**
         * Returns the live list, so a caller's changes to it are seen by the next verify.
         */
        fun getPurchasesToVerify(): MutableList<Purchase> = purchasesToVerify

        fun setPurchasesToVerify(purchases: ArrayList<Purchase>) {
            purchasesToVerify = purchases
        }
    }

    fun verify(connector: BYRESTConnector, context: Context) {
        for (purchase in purchasesToVerify) {
            val body = JSONObject().put("packageName", context.packageName)
                .put("purchaseToken", purchase.purchaseToken).put("skus", JSONArray(purchase.skus))
            try {
                connector.requestResource("/Purchase/verify", null, body.toString(), false)
            } catch (e: BYCloudServiceException) {
                BYLogger.log("BYPurchaseVerificationHandler", BYLogSettings.Module.CLOUD, BYLogSettings.Level.w, "Purchase refused: ${e.message}")
            }
        }
    }
}
