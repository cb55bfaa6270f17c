/*
 * Exposes in-app billing to the UI by forwarding each call to the shared BYBillingRepository
 * instance for the application. Construction connects the repository to the billing service and
 * hands its subscription and in-app SKU detail LiveData to observers. onCleared ends that
 * connection, so connecting and disconnecting follow the view model's lifetime.
 */
package com.meltavex.meltavex2.billing

import android.app.Activity
import android.app.Application
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.SkuDetails

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel

class BillingViewModel(application: Application) : AndroidViewModel(application) {

    private val TAG = "BillingViewModel"

    private val viewModelScope = CoroutineScope(Job() + Dispatchers.IO)
    private val repository: BYBillingRepository = BYBillingRepository.getInstance(application)

    val subsSkuDetailsListLiveData: LiveData<List<SkuDetails>>

    val inAppSkuDetailsListLiveData: LiveData<List<SkuDetails>>

    /**
     * The connect call is made before the LiveData fields are read, and both fields are assigned
     * only here, which is why they can be vals without initializers.
     */
    init {
        Log.d(TAG, "onInit")
        repository.instantiateAndConnectToPlayBillingService()
        subsSkuDetailsListLiveData = repository.subsSkuDetailsListLiveData
        inAppSkuDetailsListLiveData = repository.inAppSkuDetailsListLiveData
    }

    fun queryPurchases(callback: BYBillingRepository.GetPurchasesInterface) {
        repository.queryPurchases(callback)
    }

    /**
     * Only the in-app SKU type is requested from this class, and nothing here queries the
     * subscription type.
     */
    fun queryInAppSkuDetails(skuList: List<String>) {
        repository.querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList)
    }

    override fun onCleared() {
        super.onCleared()
        // When the viewModel is cleared we need to close the BillingClient connection.
        repository.endConnection()
        Log.d(TAG, "onCleared")
        viewModelScope.coroutineContext.cancel()
    }


    /**
     * The caller's Activity and the chosen SkuDetails go straight to the repository's billing
     * flow, with nothing checked here.
     */
    fun makePurchase(
        activity: Activity,
        skuDetails: SkuDetails
    ) {
        repository.launchBillingFlow(activity, skuDetails)
    }
}
