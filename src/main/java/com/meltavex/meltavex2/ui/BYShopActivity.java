/*
 * onCreate loads the product list from the server on a background thread. showProducts then fills
 * the list on the main thread and asks the billing view model for store details of those product
 * ids. The answer arrives through the observed LiveData in setSkuDetails, which attaches details
 * to matching products. Tapping a row opens that product's detail fragment; back goes to a shop
 * fragment first.
 */
package com.meltavex.meltavex2.ui;

import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.android.billingclient.api.SkuDetails;
import com.google.gson.Gson;
import com.meltavex.meltavex2.R;
import com.meltavex.meltavex2.billing.BillingViewModel;
import com.meltavex.meltavex2.cloud.BYRESTConnector;
import com.meltavex.meltavex2.model.BYShopProduct;
import com.meltavex.meltavex2.ui.dialog.BYDialogCreator;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the server's shop products with the store's details; a product opens its detail fragment.
 */
public class BYShopActivity extends BYMenuScreenActivity implements AdapterView.OnItemClickListener {
	/**
	 * Filled in the same loop as the adapter's names, so a list position indexes the matching
	 * product in onItemClick.
	 */
	private final List<BYShopProduct> products = new ArrayList<>();
	private BillingViewModel billingViewModel;

	@Override
	protected int getLayout() {
		return R.layout.activity_shop;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		billingViewModel = new ViewModelProvider(this).get(BillingViewModel.class);
		// LiveData delivers on the main thread while the screen is active. A list arriving before
		// products are loaded finds nothing to match.
		billingViewModel.getInAppSkuDetailsListLiveData().observe(this, this::setSkuDetails);
		((ListView) findViewById(R.id.shop_list)).setOnItemClickListener(this);
		// Runs the network request off the main thread.
		new Thread(this::loadProducts).start();
	}

	private void loadProducts() {
		try {
			String json = BYRESTConnector.getInstance(this).requestResource("/Shop/products", null, null, false);
			BYShopProduct[] loaded = new Gson().fromJson(json, BYShopProduct[].class);
			// Views and the products list are touched only on the main thread, so the parsed array
			// is handed there.
			runOnUiThread(() -> showProducts(loaded));
		} catch (Exception e) {
			// Any failure, network or JSON, is only logged, and the list is left without an
			// adapter.
			Log.e("BYShopActivity", "Shop products not loaded", e);
		}
	}

	private void showProducts(BYShopProduct[] loaded) {
		List<CharSequence> names = new ArrayList<>();
		List<String> productIds = new ArrayList<>();
		for (BYShopProduct product : loaded) {
			products.add(product);
			// Names may carry HTML markup: "<b>Pro</b>" shows as "Pro".
			names.add(Html.fromHtml(product.getName()));
			productIds.add(product.getProductId());
		}
		((ListView) findViewById(R.id.shop_list)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
		// Starts the store query whose result comes back in setSkuDetails.
		billingViewModel.queryInAppSkuDetails(productIds);
	}

	private void setSkuDetails(List<SkuDetails> skuDetailsList) {
		// Matching uses equals, so case matters. A product with no match keeps whatever details it
		// had.
		for (BYShopProduct product : products) {
			for (SkuDetails skuDetails : skuDetailsList) {
				if (skuDetails.getSku().equals(product.getProductId())) {
					product.setSkuDetails(skuDetails);
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Adds the detail fragment over the list and records it on the back stack, so back removes
		// it again.
		getSupportFragmentManager().beginTransaction()
				.add(R.id.fragment_container, BYProductDetailFragment.newInstance(products.get(position)))
				.addToBackStack(null).commit();
	}

	@Override
	public void onBackPressed() {
		// A BYShopFragment in the container handles back first; normal back handling runs only
		// when it returns false or another fragment is shown.
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		if (fragment instanceof BYShopFragment && ((BYShopFragment) fragment).onBackPressed()) {
			return;
		}
		super.onBackPressed();
	}

	public void showPurchaseSuccessDialog() {
		BYDialogCreator.getInstance(this).createPurchaseSuccessDialog();
	}
}
