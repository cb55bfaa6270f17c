/*
 * Shows one shop product and lets the user buy it. newInstance stores the product in the fragment
 * arguments. onCreateView binds the views, obtains the billing view model scoped to the activity,
 * renders the product, and enables the purchase button with the price only when the product
 * carries SKU details. The image is loaded by Picasso with this fragment as callback; success or
 * failure moves the view switcher off the spinner, showing either the loaded image or a
 * placeholder.
 */
package com.meltavex.meltavex2.ui;

import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.lifecycle.ViewModelProvider;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.billingclient.api.SkuDetails;
import com.meltavex.meltavex2.R;
import com.meltavex.meltavex2.billing.BillingViewModel;
import com.meltavex.meltavex2.model.BYShopProduct;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

/**
 * A fragment representing a product's details.
 */
public class BYProductDetailFragment extends BYShopFragment implements Callback {

    private static final String PRODUCT = "PRODUCT";
    private static final String TAG = BYProductDetailFragment.class.getSimpleName();

    @BindView(R.id.view_switcher)
    ViewSwitcher mViewSwitcher;

    @BindView(R.id.tv_title)
    TextView mTitle;

    @BindView(R.id.iv_product)
    ImageView mImage;

    @BindView(R.id.progress_bar_load_image)
    ProgressBar mSpinner;

    @BindView(R.id.webview_product)
    WebView mWebView;

    @BindView(R.id.btn_purchase)
    Button mPurchaseButton;
    /**
     * Set only when the product has SKU details; in that case the button also shows the price and
     * is enabled. purchase passes this value to makePurchase.
     */
    private SkuDetails mSkuDetails;
    private BillingViewModel billingViewModel;

    public static BYProductDetailFragment newInstance(BYShopProduct product) {
        BYProductDetailFragment fragment = new BYProductDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(PRODUCT, product);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_product_detail, container, false);
        ButterKnife.bind(this, root);

        // Scoped to the activity, so every fragment of that activity gets the same view model
        // instance.
        billingViewModel = new ViewModelProvider(requireActivity()).get(BillingViewModel.class);

        // Arguments are expected to come from newInstance under the PRODUCT key.
        BYShopProduct product = (BYShopProduct) getArguments().getSerializable(PRODUCT);
        if (product != null) {
            displayProduct(product);

            if (product.getSkuDetails() != null) {
                mSkuDetails = product.getSkuDetails();
                mPurchaseButton.setText(mSkuDetails.getPrice());
                mPurchaseButton.setAlpha(1.0f);
                mPurchaseButton.setEnabled(true);
            }
        }

        return root;
    }

    @Override
    public boolean onBackPressed() {
        // Pops one back-stack entry and reports the press as handled. Returns false when the stack
        // is empty, so the caller's default back handling applies.
        int backStackCount = getActivity().getSupportFragmentManager().getBackStackEntryCount();
        if (backStackCount > 0) {
            getActivity().getSupportFragmentManager().popBackStack();
            return true;
        }
        return false;
    }

    private void displayProduct(BYShopProduct product) {

        // Starts as an empty title for a null name. Html.fromHtml turns markup in the name into
        // styled text, which is used for both the activity title and mTitle.
        Spanned title = new SpannableStringBuilder().append("");
        if (product.getName() != null) {
            title = Html.fromHtml(product.getName());
        }
        getActivity().setTitle(title);

        // Only an empty URL skips Picasso and shows the placeholder straight away.
        if (!"".equals(product.getImageUrl())) {
            Picasso.get()
                    .load(product.getImageUrl())
                    .into(mImage, this);
        } else {
            showDefaultImage();
        }
        mTitle.setText(title);

        // The summary and description are joined and rendered as HTML. In HTML the newline is
        // plain whitespace, not a line break.
        String summaryAndDescription = product.getSummary() + "\n" + product.getDescription();
        mWebView.loadData(summaryAndDescription, "text/html", "UTF-8");
    }

    @OnClick(R.id.btn_purchase)
    public void purchase() {
        billingViewModel.makePurchase(getActivity(), mSkuDetails);
    }

    @Override
    public void onSuccess() {
        // The guard makes the switch happen once, while the spinner is still showing.
        if (mViewSwitcher.getCurrentView() == mSpinner) {
            mViewSwitcher.showNext();
        }
    }

    @Override
    public void onError(Exception e) {
        showDefaultImage();
    }

    private void showDefaultImage() {
        // ViewSwitcher.showNext wraps around between its children. Checking for the spinner stops
        // a second call from flipping back to it.
        if (mViewSwitcher.getCurrentView() == mSpinner) {
            mImage.setImageResource(R.drawable.shop_placeholder_icon);
            mViewSwitcher.showNext();
        }
    }
}
