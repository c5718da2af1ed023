/*
 * Holds one store item: the identifier and consumable flag are fixed at construction, while name,
 * price, currency, display price and an opaque details object are filled in later from a JSON
 * product description. Until an update call runs, those later fields stay null or zero.
 */
package com.hg.framework.manager.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemData
{

    private final String    mItemIdentifier;

    private final boolean   mIsConsumable;

    private String          mItemName;

    private double          mItemPrice;

    private String          mItemCurrency;

    private String          mItemPriceString;

    private Object          mSKUDetails;

    public ItemData(String itemIdentifier, boolean isConsumable)
    {
        this.mItemIdentifier = itemIdentifier;
        this.mIsConsumable = isConsumable;
    }

    public String getItemIdentifier()
    {
        return mItemIdentifier;
    }

    public boolean getIsConsumable()
    {
        return mIsConsumable;
    }

    public double getItemPrice()
    {
        return mItemPrice;
    }

    public String getItemPriceString()
    {
        return mItemPriceString;
    }

    public String getItemName()
    {
        return mItemName;
    }

    public String getItemCurrency()
    {
        return mItemCurrency;
    }

    public void updateFromJsonObject(JSONObject jsonObj) throws JSONException
    {
        mItemName = jsonObj.getString("title");
        // The amount arrives as a whole number of millionths, so 1990000 becomes 1.99; the d
        // suffix forces floating-point rather than integer division.
        mItemPrice = jsonObj.getLong("price_amount_micros") / 1000000d;
        mItemCurrency = jsonObj.getString("price_currency_code");
        mItemPriceString = jsonObj.getString("price");
    }

    public void updateFromJsonObjectWithSKU(JSONObject jsonObject, Object details) throws JSONException
    {
        // Parsing runs first, so a missing key throws before the details object is stored.
        updateFromJsonObject(jsonObject);

        mSKUDetails = details;
    }

    public Object getSKUDetails()
    {
        return mSKUDetails;
    }

}
