/*
 * Shop product model that Gson builds through its nested deserializer, from a JSON object that
 * wraps the product fields under in_app_shop_product. The product name goes to the superclass and
 * the other fields stay in this class. A billing SkuDetails and a category id are attached
 * afterwards through setters, since neither comes from that JSON.
 */
package com.meltavex.meltavex2.model;

import com.android.billingclient.api.SkuDetails;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.JsonAdapter;

import java.io.Serializable;
import java.lang.reflect.Type;

@JsonAdapter(BYShopProduct.ShopProductDeserializer.class)
public class BYShopProduct extends BYShopEntity implements Serializable {

    /**
     * transient keeps the billing object out of Java serialization and out of Gson output.
     */
    private transient SkuDetails skuDetails;

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public void setSkuDetails(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    public Integer getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Integer categoryId) {
        this.categoryId = categoryId;
    }

    private Integer categoryId;

    /**
     * Keys read inside the nested product object; PRODUCT is the wrapper key on the outer object.
     */
    private static final String PRODUCT = "in_app_shop_product";
    private static final String PRODUCT_NAME = "name";
    private static final String PRODUCT_DESCRIPTION = "description";
    private static final String PRODUCT_BUNDLE = "bundle_id";
    private static final String PRODUCT_SUMMARY = "short_description";
    private static final String PRODUCT_ID = "app_store_product_id";
    private static final String PRODUCT_IMAGE = "image_url";

    private String mDescription;
    private Integer mBundleId;
    private String mSummary;
    private String mProductId;
    private String mImageUrl;

    public class ShopProductDeserializer implements JsonDeserializer<BYShopProduct> {
        @Override
        public BYShopProduct deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) {
            // Expects the outer shape {"in_app_shop_product": {"name": ..., "bundle_id": 4, ...}}.
            // Fields outside the wrapper are not read.
            final JsonObject jsonObject = json.getAsJsonObject();

            final JsonObject jsonShopProduct = jsonObject.getAsJsonObject(PRODUCT);
            final String shopProductName = jsonShopProduct.get(PRODUCT_NAME).getAsString();
            final String shopProductDescription = jsonShopProduct.get(PRODUCT_DESCRIPTION).getAsString();
            // bundle_id is read as a number; getAsInt also accepts a numeric string such as "4".
            final Integer shopProductBundle = jsonShopProduct.get(PRODUCT_BUNDLE).getAsInt();
            final String shopProductSummary = jsonShopProduct.get(PRODUCT_SUMMARY).getAsString();
            final String shopProductID = jsonShopProduct.get(PRODUCT_ID).getAsString();

            final JsonElement jsonImageUrl = jsonShopProduct.get(PRODUCT_IMAGE);
            // A JSON null image_url becomes an empty string, so getImageUrl returns "" rather than
            // null for products parsed this way.
            String shopProductImageUrl = !jsonImageUrl.isJsonNull() ? jsonImageUrl.getAsString() : "";

            return new BYShopProduct(shopProductName, shopProductDescription, shopProductBundle, shopProductSummary, shopProductID, shopProductImageUrl);
        }
    }

    public BYShopProduct(String productName, String productDescription, Integer productBundle, String productSummary, String productId, String productImageUrl) {
        // The name lives in BYShopEntity through setName; this class keeps no copy of it.
        super.setName(productName);
        mDescription = productDescription;
        mBundleId = productBundle;
        mSummary = productSummary;
        mProductId = productId;
        mImageUrl = productImageUrl;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public Integer getBundleId() {
        return mBundleId;
    }

    public void setBundleId(Integer bundleId) {
        this.mBundleId = bundleId;
    }

    public String getSummary() {
        return mSummary;
    }

    public void setSummary(String summary) {
        this.mSummary = summary;
    }

    /**
     * Lowercases on every read, while the setter stores the value as given, e.g. "Pro_Upgrade" is
     * stored unchanged and read back as "pro_upgrade".
     */
    public String getProductId() {
        return mProductId.toLowerCase();
    }

    public void setProductId(String productId) {
        this.mProductId = productId;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.mImageUrl = imageUrl;
    }

}
