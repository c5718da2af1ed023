/*
 * Checks that ItemData takes the name, price, currency, price text and details object from a SKU
 * JSON, and that updateFromJsonObject throws JSONException when a key is missing.
 */
package com.hg.framework.manager.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class ItemDataTest
{
    private static final String SKU = "{\"title\":\"Coins\",\"price_amount_micros\":990000,\"price_currency_code\":\"EUR\",\"price\":\"0,99 €\"}";

    @Test
    public void readsTheSkuDetails() throws JSONException
    {
        ItemData item = new ItemData("coins", true);
        Object details = new Object();
        item.updateFromJsonObjectWithSKU(new JSONObject(SKU), details);
        assertEquals("Coins", item.getItemName());
        // price_amount_micros counts millionths, so 990000 gives 0.99; the delta absorbs
        // floating-point error.
        assertEquals(0.99, item.getItemPrice(), 1e-9);
        assertEquals("EUR", item.getItemCurrency());
        assertEquals("0,99 €", item.getItemPriceString());
        // The details object is kept as the same instance that was passed in.
        assertSame(details, item.getSKUDetails());
    }

    @Test
    public void aMissingKeyThrows() throws JSONException
    {
        JSONObject json = new JSONObject(SKU);
        // Only "price" is removed, so the expected JSONException must come from that key.
        json.remove("price");
        try
        {
            new ItemData("coins", true).updateFromJsonObject(json);
            fail();
        }
        catch (JSONException expected)
        {
        }
    }
}
