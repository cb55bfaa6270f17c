/*
 * Robolectric tests of the billing repository, the billing view model and the shop screen, with
 * the cloud stub started fresh before each test and stopped after. No store can be reached here,
 * so setup and queries fail. The tests mostly observe the repository through its log lines, and
 * also through LiveData values, dialogs, requested orientation and started intents. Store
 * callbacks such as onBillingSetupFinished and onPurchasesUpdated are called directly to stand in
 * for the store's answers.
 */
package com.meltavex.meltavex2.billing;

import static com.meltavex.meltavex2.TestSupport.PASSWORD;
import static com.meltavex.meltavex2.TestSupport.USER;
import static com.meltavex.meltavex2.TestSupport.app;
import static com.meltavex.meltavex2.TestSupport.idle;
import static com.meltavex.meltavex2.TestSupport.storeUser;
import static com.meltavex.meltavex2.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.meltavex.meltavex2.R;
import com.meltavex.meltavex2.TestSupport;
import com.meltavex.meltavex2.cloud.BYSynchronizerService;
import com.meltavex.meltavex2.ui.BYRegisterActivity;
import com.meltavex.meltavex2.ui.BYShopActivity;

import cloudstub.CloudServer;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	/**
	 * Store SKU details for pro_year priced "9,99 €". Amounts are in micros, a millionth of the
	 * currency unit: 9.99 × 1,000,000 = 9990000.
	 */
	private static final String SKU = "{\"productId\":\"pro_year\",\"type\":\"inapp\",\"price\":\"9,99 €\","
			+ "\"price_amount_micros\":9990000,\"price_currency_code\":\"EUR\",\"title\":\"Pro\",\"description\":\"All\"}";
	private CloudServer server;
	private BYBillingRepository repository;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer();
		// Taken from getInstance, so the test feeds callbacks to the same repository the view
		// models and the shop use.
		repository = BYBillingRepository.Service.getInstance(app());
	}

	@After
	public void tearDown() {
		// Frees port 18080 for the next test's server.
		server.stop();
	}

	private boolean logged(String text) {
		// True when any message logged under the repository's tag contains the text.
		return ShadowLog.getLogsForTag("BYBillingRepository").stream().anyMatch(log -> log.msg.contains(text));
	}

	private long loggedCount(String text) {
		// Counts matching messages, for checks that a message appeared exactly a given number of
		// times.
		return ShadowLog.getLogsForTag("BYBillingRepository").stream().filter(log -> log.msg.contains(text)).count();
	}

	private static Purchase purchase(String token, boolean acknowledged) throws Exception {
		// Builds purchase JSON with the token as both orderId and purchaseToken, so each purchase
		// is told apart by its token.
		return new Purchase("{\"orderId\":\"" + token + "\",\"packageName\":\"com.meltavex.meltavex2\",\"productId\":\"pro_year\","
				+ "\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"" + token + "\",\"acknowledged\":" + acknowledged + "}", "sig");
	}

	@Test
	public void subscriptionOffersAreAskedOnlyAfterASuccessfulSetup() {
		BillingViewModel viewModel = new BillingViewModel(app());
		// Creating the view model tries the store setup, which fails here. Its log says billing is
		// unavailable, and no subscription query has run yet.
		assertTrue(logged("billing is not available on this device"));
		assertFalse(logged("querySkuDetailsAsync for subs"));

		// A successful setup result is what starts the subscription query. That query then fails,
		// leaving the subscription list null.
		repository.onBillingSetupFinished(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build());
		assertTrue(logged("querySkuDetailsAsync for subs"));
		waitFor(() -> logged("SkuDetails query failed"));
		assertNull(viewModel.getSubsSkuDetailsListLiveData().getValue());
	}

	@Test
	public void inAppDetailsQueryWithoutStoreLeavesTheListEmpty() {
		BillingViewModel viewModel = new BillingViewModel(app());
		// An in-app query with no store logs the query and then its failure; the LiveData stays
		// null, not an empty list.
		viewModel.queryInAppSkuDetails(List.of("pro_year"));
		assertTrue(logged("querySkuDetailsAsync for inapp"));
		waitFor(() -> logged("SkuDetails query failed"));
		assertNull(viewModel.getInAppSkuDetailsListLiveData().getValue());
	}

	@Test
	public void registeredUserBuysAnonymousUserIsAskedToRegister() throws Exception {
		storeUser(USER, PASSWORD, false);
		BYShopActivity activity = Robolectric.buildActivity(BYShopActivity.class).setup().get();
		BillingViewModel viewModel = new ViewModelProvider(activity).get(BillingViewModel.class);
		// For a registered user the purchase only locks orientation; no dialog appears.
		viewModel.makePurchase(activity, new SkuDetails(SKU));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.getRequestedOrientation());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Replacing the stored user with an anonymous one turns the same purchase into a full
		// account dialog. Its OK starts the register screen.
		storeUser("x@user.example", "pw", true);
		viewModel.makePurchase(activity, new SkuDetails(SKU));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app().getString(R.string.full_account_required_title), shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent register = shadowOf(activity).getNextStartedActivity();
		// Other activities may have been started before the register screen; the loop skips their
		// intents until the register screen's turns up.
		while (!register.getComponent().getClassName().equals(BYRegisterActivity.class.getName())) {
			register = shadowOf(activity).getNextStartedActivity();
		}
		// The extra asks the register screen to turn the anonymous account into a regular one.
		assertTrue(register.getBooleanExtra("anonymous_to_regular_registration", false));
	}

	@Test
	public void finishedPurchaseIsAcknowledgedAndSynced() throws Exception {
		new BillingViewModel(app());
		BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
		// An OK result with a null purchase list starts no service.
		repository.onPurchasesUpdated(ok, null);
		assertNull(shadowOf(app()).getNextStartedService());

		// t1 is unacknowledged and t2 already acknowledged. One sync command starts, and the
		// acknowledgement is logged once, for t1 only.
		repository.onPurchasesUpdated(ok, List.of(purchase("t1", false), purchase("t2", true)));
		Intent sync = shadowOf(app()).getNextStartedService();
		assertEquals(BYSynchronizerService.CMD_START_SYNC, sync.getIntExtra(BYSynchronizerService.INTENT_CMD_KEY, -1));
		assertEquals(1, loggedCount("acknowledgeNonConsumablePurchasesAsync purchase false"));
		assertEquals(0, loggedCount("acknowledgeNonConsumablePurchasesAsync purchase true"));
	}

	@Test
	public void ownedPurchasesWithoutStoreAreNone() {
		AtomicBoolean none = new AtomicBoolean();
		// With no store the query ends in noPurchasesFound; processPurchases failing the test
		// guards against a false result.
		new BillingViewModel(app()).queryPurchases(new BYBillingRepository.GetPurchasesInterface() {
			@Override
			public void noPurchasesFound() {
				none.set(true);
			}

			@Override
			public void processPurchases(HashSet<Purchase> purchases) {
				throw new AssertionError("no store, no purchases");
			}
		});
		// The callback may come later, so the main looper runs until it sets the flag.
		waitFor(none::get);
	}

	@Test
	public void shopListsProductsAndShowsOneWithItsPrice() throws Exception {
		// The product's name carries HTML markup and its image address is null; this drives the
		// title and placeholder checks below.
		server.addShopProduct("{\"name\":\"<b>Pro</b>\",\"description\":\"Every feature\",\"bundle_id\":4,"
				+ "\"short_description\":\"One year\",\"app_store_product_id\":\"Pro_Year\",\"image_url\":null}");
		storeUser(USER, PASSWORD, false);
		BYShopActivity activity = Robolectric.buildActivity(BYShopActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.shop_list);
		// Products load on a background thread, so the test waits until showProducts sets the
		// adapter.
		waitFor(() -> list.getAdapter() != null);
		// fromHtml renders "<b>Pro</b>" as "Pro".
		assertEquals("Pro", list.getAdapter().getItem(0).toString());

		shadowOf(list).performItemClick(0);
		idle();
		assertEquals("Pro", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
		// A null image address gives the placeholder icon.
		assertEquals(R.drawable.shop_placeholder_icon, shadowOf(((ImageView) activity.findViewById(R.id.iv_product)).getDrawable()).getCreatedFromResId());
		String page = shadowOf((android.webkit.WebView) activity.findViewById(R.id.webview_product)).getLastLoadData().data;
		assertTrue(page.contains("One year") && page.contains("Every feature"));
		// No store details have arrived yet, so the purchase button is disabled.
		assertFalse(activity.findViewById(R.id.btn_purchase).isEnabled());
		// The shop's back handling pops the detail fragment, leaving no back stack entries.
		activity.onBackPressed();
		idle();
		assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());

		// Details set on the repository's LiveData reach the shop's observer through the view
		// model. Reopening the product then shows an enabled button labelled with the price.
		repository.getInAppSkuDetailsListLiveData().setValue(List.of(new SkuDetails(SKU)));
		shadowOf(list).performItemClick(0);
		idle();
		Button purchase = activity.findViewById(R.id.btn_purchase);
		assertTrue(purchase.isEnabled());
		assertEquals("9,99 €", purchase.getText().toString());
		purchase.performClick();
		idle();
		// Clicking purchase locks orientation, as makePurchase did in the registered user test.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.getRequestedOrientation());

		// A sync success message after the purchase makes the shop show the purchase success
		// dialog.
		BYSynchronizerService.Service.sendMessage(activity, BYSynchronizerService.MSG_SYNC_SUCCEEDED);
		idle();
		assertEquals(app().getString(R.string.purchase_success_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
