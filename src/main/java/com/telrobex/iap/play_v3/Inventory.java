/*
 * Owned purchases that IabHelper adds directly; getAllPurchases hands out a copy, so callers
 * cannot change the held list.
 */
package com.telrobex.iap.play_v3;

import java.util.ArrayList;
import java.util.List;

/**
 * Owned items returned by queryInventoryAsync.
 */
public class Inventory {
    final List<Purchase> purchases = new ArrayList<Purchase>();

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(purchases);
    }
}
