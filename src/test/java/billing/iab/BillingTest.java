package billing.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import billing.core.BillingRegistry;
import billing.errors.ModuleNotFoundException;

import com.android.vending.billing.BillingServiceStandIn;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    @Test
    public void ownedItemsComePageByPageAndDetailsTwentyIdsAtATime() throws Exception {
        List<String> ids = new ArrayList<>();
        JSONObject[] products = new JSONObject[45];
        for (int i = 0; i < products.length; i++) {
            ids.add("product_" + i);
            products[i] = new JSONObject().put("productId", ids.get(i)).put("price", i + " EUR").put("description", "d");
        }
        BillingServiceStandIn store = new BillingServiceStandIn(products);
        store.own(ids.toArray(new String[0]));
        DetailsLoader loader = new DetailsLoader(store, "com.studio.b8word.ebooker");

        assertEquals(ids, loader.getOwnedItems("subs"));
        assertEquals("44 EUR", loader.toSkuMap(loader.fetchAllDetails(ids, "subs")).get("product_44").get("price"));
        assertEquals(45, loader.fetchAllDetails(ids, "subs").size());
    }

    @Test
    public void aMissingModuleIsReported() {
        try {
            BillingRegistry.forName("nothing registered").getModule(InAppBilling.class);
            fail();
        } catch (ModuleNotFoundException ex) {
            assertTrue(ex.getMessage().contains(InAppBilling.class.getName()));
        }
    }
}
