/*
 * Queries the Play billing service (API version 3) for owned item ids and product details, and
 * turns the raw Bundle replies into Java collections. fetchAllDetails splits ids into batches of
 * 20 and sends each batch through fetchDetails to getSkuDetails. parseDetails and toJsonList turn
 * the DETAILS_LIST strings into JSON objects, and toSkuMap reduces those to productId, price and
 * description keyed by product id. getOwnedItems pages through getPurchases results. Remote and
 * JSON failures are printed and swallowed, so callers get partial or empty results rather than
 * exceptions.
 */
package billing.iab;

import android.os.Bundle;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

class DetailsLoader {

    private IInAppBillingService service;
    private String packageName;

    public DetailsLoader(IInAppBillingService service, String packageName) {
        this.service = service;
        this.packageName = packageName;
    }

    private List<JSONObject> fetchDetails(ArrayList<String> itemIds, String type) {
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", itemIds);
        // Stays an immutable empty list if the remote call fails.
        List<JSONObject> details = Collections.emptyList();

        try {
            Bundle skuDetails = service.getSkuDetails(3, packageName, type, querySkus);
            details = parseDetails(skuDetails);
        } catch (RemoteException e) {
            System.out.println("FAILED to retrieve details from Play Services");
        }

        return details;
    }

    private List<String> getItemList(Bundle b) {
        List<String> items = b.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
        // A successful page without an item list adds nothing instead of a null.
        if (items == null) items = Collections.emptyList();
        return items;
    }

    private List<JSONObject> toJsonList(List<String> items) {
        List<JSONObject> jsons = new LinkedList<>();
        // Entries that are not valid JSON are skipped, and the rest keep their order.
        for (String sku : items)
            try {
                jsons.add(new JSONObject(sku));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        return jsons;
    }

    public ArrayList<String> getOwnedItems(String itemType) {
        ArrayList<String> skus = new ArrayList<>();

        // follows the continuation token across result pages
        String continuationToken = null;
        do {
            try {
                Bundle items = service.getPurchases(3, packageName, itemType, continuationToken);
                // On the first page, a non-zero response leaves the token null, which ends the
                // loop without adding items.
                if (items.getInt("RESPONSE_CODE") == 0) {
                    // Absent on the last page, which makes the token null and stops the loop.
                    continuationToken = items.getString("INAPP_CONTINUATION_TOKEN");
                    skus.addAll(getItemList(items));
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } while (continuationToken != null);

        return skus;
    }

    protected List<JSONObject> parseDetails(Bundle skuDetails) {
        List<JSONObject> details = Collections.emptyList();
        if (skuDetails.getInt("RESPONSE_CODE") == 0) {
            ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
            if (responseList != null) {
                details = toJsonList(responseList);
            }
        }

        return details;
    }

    protected <T> List<List<T>> partition(List<T> list, int partitionSize) {
        List<List<T>> partitions = new LinkedList<>();

        // With 45 ids and a size of 20, this yields views of 20, 20 and 5 items. An empty input
        // yields one empty partition. The pieces are subList views of the input, not copies.
        while (list.size() > partitionSize) {
            partitions.add(list.subList(0, partitionSize));
            list = list.subList(partitionSize, list.size());
        }
        partitions.add(list);
        return partitions;
    }

    public List<JSONObject> fetchAllDetails(List<String> itemIds, String type) {
        List<JSONObject> details = new LinkedList<>();

        // details are requested in batches of 20 ids
        for (List<String> ids : partition(itemIds, 20))
            details.addAll(fetchDetails(new ArrayList<>(ids), type));

        return details;
    }

    protected Map<String, Map<String, String>> toSkuMap(List<JSONObject> content) {
        Map<String, Map<String, String>> products = new HashMap<>();

        for (JSONObject details : content) {
            try {
                // An object missing any of the three fields is skipped entirely. A repeated
                // productId overwrites the earlier entry.
                String sku = details.getString("productId");
                String priceText = details.getString("price");
                String description = details.getString("description");

                HashMap<String, String> data = new HashMap<>();
                data.put("productId", sku);
                data.put("price", priceText);
                data.put("description", description);

                products.put(sku, data);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return products;
    }
}
