/*
 * Wraps the Play Billing client in one shared repository that connects, loads subscription product
 * details into LiveData, starts purchases for registered users and acknowledges purchases. Callers
 * call instantiateAndConnectToPlayBillingService before anything else and endConnection when done,
 * and a counter of open callers decides when the client is really closed. Once setup succeeds,
 * onBillingSetupFinished queries a fixed list of subscription SKUs, and the results flow through a
 * response listener into subsSkuDetailsListLiveData. Queries and purchase lookups go through
 * waitForBillingClient, which reconnects and waits first when the client is not ready. Completed
 * purchases arrive in onPurchasesUpdated, get acknowledged and start a cloud sync.
 */
package com.meltavex.meltavex2.billing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.meltavex.meltavex2.BYApplication
import com.meltavex.meltavex2.MeltaVex2
import com.meltavex.meltavex2.cloud.BYSynchronizerService
import com.meltavex.meltavex2.ui.BYRegisterActivity
import com.meltavex.meltavex2.ui.dialog.BYDialogCreator
import java.util.concurrent.Callable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * General Implementation to connect to and query a Billing Client.
 * Provides LiveData for any state that the Activity may want to observe.
 */
class BYBillingRepository(val context: Context) : PurchasesUpdatedListener,
    BillingClientStateListener {

    companion object Service {
        private const val LOG_TAG = "BYBillingRepository"

        // For Singleton instantiation
        @Volatile private var instance: BYBillingRepository? = null

        /**
         * Double-checked locking: the volatile field is read without the lock and again inside it,
         * so concurrent first calls create only one repository; the context from the first call is
         * kept, and contexts passed later are ignored.
         */
        fun getInstance(context: Context) =
            instance ?: synchronized(this) {
                instance ?: BYBillingRepository(context).also { instance = it }
            }
    }

    /**
     * Counts callers that connected and have not yet called endConnection; e.g. two connects and
     * one endConnection leave 1, so the client stays open.
     */
    private var viewModelConnections: Int = 0
    /**
     * Any method that touches this before instantiateAndConnectToPlayBillingService has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var playStoreBillingClient: BillingClient

    /**
     * Holds the last non-empty list from a successful subscription query; failed or empty queries
     * leave it unchanged.
     */
    val subsSkuDetailsListLiveData: MutableLiveData<List<SkuDetails>> by lazy {
        MutableLiveData<List<SkuDetails>>()
    }
    val inAppSkuDetailsListLiveData: MutableLiveData<List<SkuDetails>> by lazy {
        MutableLiveData<List<SkuDetails>>()
    }

    /**
     * Each call builds a fresh client, replaces the previous reference and adds one to the
     * counter; registering this object as listener routes purchase results to onPurchasesUpdated.
     */
    fun instantiateAndConnectToPlayBillingService() {
        viewModelConnections++
        playStoreBillingClient = BillingClient.newBuilder(context)
            .enablePendingPurchases()
            .setListener(this).build()
        connectToPlayBillingService()
    }

    /**
     * Returns true when a connection attempt was started and false when the client was already
     * ready; the setup result arrives later in onBillingSetupFinished.
     */
    private fun connectToPlayBillingService(): Boolean {
        Log.d(LOG_TAG, "connectToPlayBillingService")
        if (!playStoreBillingClient.isReady) {
            playStoreBillingClient.startConnection(this)
            return true
        }
        return false
    }

    /**
     * Each call should match one earlier connect call: with the counter at 1 the decrement reaches
     * 0 and the client is closed, while above 1 it only decrements.
     */
    fun endConnection() {
        // Only end the connection when the last caller has released it.
        if (--viewModelConnections == 0) {
            playStoreBillingClient.endConnection()
        }
        Log.d(LOG_TAG, "endBillingClientConnection")
    }

    /**
     * Implement BillingClientStateListener
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // Only OK triggers the product query; BILLING_UNAVAILABLE and every other code are just
        // logged, so no SKU list is posted.
        when (val responseCode = billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                Log.d(LOG_TAG, "onBillingSetupFinished successfully")
                // Results for these subscription ids reach subsSkuDetailsListLiveData through
                // subsSkuDetailsResponseListener; this runs again after each successful
                // reconnection.
                querySkuDetailsAsync(
                    BillingClient.SkuType.SUBS, listOf(
                        "bihg3uue96yv6v6",
                        "tdfputku4wvmoy6",
                        "9rnkgcl8hux6tcx",
                        "4ka3ajweedto30l"
                    )
                )
            }
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                Log.d(LOG_TAG, "onBillingSetupFinished but billing is not available on this device")
            }
            else -> { Log.d(LOG_TAG, "onBillingSetupFinished with failure response code: $responseCode") }
        }
    }

    /**
     * Reconnects at once; if setup succeeds, onBillingSetupFinished runs and repeats the
     * subscription query.
     */
    override fun onBillingServiceDisconnected() {
        Log.d(LOG_TAG, "onBillingServiceDisconnected")
        connectToPlayBillingService()
    }

    /**
     * Query the Google Play Billing API for the details of the given product SKUs.
     *
     * Call result is posted to LiveData.
     */
    fun querySkuDetailsAsync(@BillingClient.SkuType skuType: String, skuList: List<String>) {
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(skuList)
            .setType(skuType)
        Log.d(LOG_TAG, "querySkuDetailsAsync for $skuType")
        // INAPP goes to the in-app listener; any other type string, SUBS included, fills the
        // subscription LiveData.
        if (skuType == BillingClient.SkuType.INAPP) {
            waitForBillingClient(playStoreBillingClient, this,
                {
                    playStoreBillingClient.querySkuDetailsAsync(params.build(), inAppSkuDetailsResponseListener)
                }
            )
        } else {
            waitForBillingClient(playStoreBillingClient, this,
                {
                    playStoreBillingClient.querySkuDetailsAsync(params.build(), subsSkuDetailsResponseListener)
                }
            )
        }
    }

    /**
     * The two listeners differ only in their target LiveData, so in-app and subscription results
     * never overwrite each other.
     */
    private val inAppSkuDetailsResponseListener = SkuDetailsResponseListener { billingResult, skuDetailsList ->
        handleSkuDetailsResponse(billingResult, skuDetailsList, inAppSkuDetailsListLiveData)
    }

    private val subsSkuDetailsResponseListener = SkuDetailsResponseListener { billingResult, skuDetailsList ->
        handleSkuDetailsResponse(billingResult, skuDetailsList, subsSkuDetailsListLiveData)
    }

    private fun handleSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?, liveDataList: MutableLiveData<List<SkuDetails>>) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                Log.d(LOG_TAG, "SkuDetails query responded with success. List: $skuDetailsList")
                // A null list counts as empty, and an empty result posts nothing, so observers
                // keep the previous list rather than being cleared.
                val nonNullSkuDetailsList = skuDetailsList ?: mutableListOf()
                // No need to post an empty SKU list.
                if (nonNullSkuDetailsList.isNotEmpty()) {
                    // postValue hands the value to observers on the main thread, so calling it
                    // from an IO coroutine is allowed.
                    CoroutineScope(Job() + Dispatchers.IO).launch {
                        liveDataList.postValue(skuDetailsList)
                    }
                }
            }
            else -> {
                Log.w(LOG_TAG, "SkuDetails query failed with response: ${billingResult.responseCode}")
            }
        }
    }

    fun launchBillingFlow(activity: Activity, skuDetails: SkuDetails) {
        // The user is loaded on the calling thread; anonymous users get the registration dialog,
        // and only registered users reach the purchase screen.
        val user = MeltaVex2.dataManager().userDAO.loadUser()

        if (!user.isAnonymous) {
            // The casts here and in the dialog branch throw ClassCastException unless the activity
            // is an AppCompatActivity or FragmentActivity.
            BYApplication.restrictOrientationChange(activity as AppCompatActivity)
            val purchaseParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
            playStoreBillingClient.launchBillingFlow(activity, purchaseParams)
        } else {
            // Redirect to account registration dialog
            BYDialogCreator.getInstance(activity as FragmentActivity)
                .createFullAccountRequiredDialog(Callable {
                    // The extra marks the registration as converting the anonymous account into a
                    // regular one.
                    val intent = Intent(BYDialogCreator.getActivity(), BYRegisterActivity::class.java)
                    intent.putExtra(BYSynchronizerService.ANONYMOUS_TO_REGULAR_REGISTRATION, true)
                    activity.startActivity(intent)
                })
        }
    }

    /**
     * The outcome of every launchBillingFlow call arrives here, along with any other purchase
     * updates the client reports.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // An OK result with a null list does nothing.
                if (purchases != null) {
                    acknowledgeNonConsumablePurchasesAsync(purchases)
                    // The sync starts once the acknowledgement requests are sent, not after they
                    // finish, because acknowledgement is asynchronous.
                    BYSynchronizerService.Service.sendCommand(context, BYSynchronizerService.CMD_START_SYNC, false)
                }
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                Log.d(LOG_TAG, billingResult.debugMessage)
            }
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                // Only the connection is restored; the purchase itself is not retried.
                connectToPlayBillingService()
            }
            else -> {
                Log.i(LOG_TAG, billingResult.debugMessage)
            }
        }
    }

    /**
     * Each queryPurchases run calls exactly one of these methods, on the main thread because the
     * task runs in waitForBillingClient's Main scope.
     */
    interface GetPurchasesInterface {
        fun noPurchasesFound()

        fun processPurchases(purchases: HashSet<Purchase>)
    }

    /**
     * Query the Google Play Billing API for all OWNED in-app and subscription purchases of this user
     * and report them to [callback].
     */
    fun queryPurchases(callback: GetPurchasesInterface) {
        // Merges the INAPP and SUBS results into one HashSet, so a purchase that appears equal in
        // both lists is kept only once; a null list adds nothing.
        val task = {
            Log.d(LOG_TAG, "queryPurchasesAsync called")
            val purchasesResult = HashSet<Purchase>()
            val inAppResult = playStoreBillingClient.queryPurchases(BillingClient.SkuType.INAPP)
            Log.d(
                LOG_TAG, "queryPurchasesAsync INAPP results: ${inAppResult.purchasesList}"
            )
            inAppResult.purchasesList?.apply { purchasesResult.addAll(this) }
            val subsResult = playStoreBillingClient.queryPurchases(BillingClient.SkuType.SUBS)
            subsResult.purchasesList?.apply { purchasesResult.addAll(this) }
            Log.d(LOG_TAG, "queryPurchasesAsync SUBS results: ${subsResult.purchasesList}")
            if (purchasesResult.isEmpty()) {
                callback.noPurchasesFound()
            } else {
                // The callback runs before acknowledgement is requested, so the purchases it
                // receives may still report isAcknowledged as false.
                callback.processPurchases(purchasesResult)
                acknowledgeNonConsumablePurchasesAsync(purchasesResult.toList())
            }
        }
        waitForBillingClient(playStoreBillingClient, this, { task() })
    }

    /**
     * Acknowledging purchases received by the user that are not yet acknowledged.
     */
    internal fun acknowledgeNonConsumablePurchasesAsync(allNonConsumablePurchases: List<Purchase>) {
        // Purchases that are already acknowledged are skipped, so repeated calls from
        // onPurchasesUpdated and queryPurchases do not send them again.
        allNonConsumablePurchases.filter { !it.isAcknowledged }.forEach { nonConsumable ->
            Log.d(LOG_TAG, "acknowledgeNonConsumablePurchasesAsync purchase ${nonConsumable.isAcknowledged}")
            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(nonConsumable.purchaseToken)
                .build()
            playStoreBillingClient.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
                when (billingResult.responseCode) {
                    BillingClient.BillingResponseCode.OK -> {
                        // The logged isAcknowledged comes from the Purchase captured before the
                        // request, so it shows the state at filter time, not the new one.
                        Log.d(LOG_TAG, "acknowledgeNonConsumablePurchasesAsync response is ${billingResult.responseCode} purchase ${nonConsumable.isAcknowledged}")
                    }
                    else -> {
                        // Failures are only logged; the purchase stays unacknowledged and is
                        // picked up again by the next call that passes it in.
                        Log.d(LOG_TAG, "acknowledgeNonConsumablePurchasesAsync response is ${billingResult.debugMessage}")
                    }
                }
            }
        }
    }

    /**
     * Execute a [task] on the main thread, reconnecting first and waiting [taskDelay] ms if the billing client is not ready
     */
    private fun waitForBillingClient(billingClient: BillingClient, listener: BYBillingRepository, task: () -> Unit, taskDelay: Long = 2000L) {
        // A new scope on the main dispatcher is made for each call, so each task runs on the main
        // thread.
        CoroutineScope(Job() + Dispatchers.Main).launch {
            // Readiness is checked once: after the delay, 2000 ms by default, the task runs
            // whether or not the connection has finished. A successful reconnection here also
            // re-runs onBillingSetupFinished.
            if (!billingClient.isReady) {
                Log.d(LOG_TAG, "taskExecutionRetryPolicy billing not ready")
                billingClient.startConnection(listener)
                // Give Google Play Billing a couple of seconds to restart
                delay(taskDelay)
            }
            task()
        }
    }
}
