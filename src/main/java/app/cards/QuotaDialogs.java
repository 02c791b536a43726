package app.cards;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import com.synera.cards.client.models.CustomerDetail;
import com.synera.cards.client.models.Order;
import com.synera.cards.client.models.PaymentMethod;
import com.synera.cards.client.models.Response;
import com.synera.cards.client.models.ShipmentMethod;
import com.synera.cards.client.providers.CardProvider;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import oa.b0_2;
import oa.d0_2;
import oa.g0_2;
import oa.h0_2;
import ta.e_2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuotaDialogs {
    private static final String[] appKeys = {"card_id", "app", "to", "from"};
    private static final String[] cardListParams = {"card_id", "filter", "offset"};
    private static final String[] couponParams = {"card_id", "coupon_id"};
    private static final String[] noParams = new String[0];
    private static final String[] cidActionKeys = {"cid", "action"};
    public static final SparseArray<String> statusMessages = new SparseArray<>();

    private final String[] searchKeys = {"card_id", "offset", "keyword"};
    private final String[] cardOffsetParams = {"card_id", "offset"};
    private final String[] purchaseKeys = {"card_id", "product_id", "amount", "time"};
    private final String[] orderKeys2 = {"card_id", "note", "payment_method", "shipping_method", "return_uri", "order_id"};
    private final String[] orderDetailParams = {"card_id", "order_id", "qr"};

    private final String accountId;
    private final String baseUrl;

    private final Context context;
    private ContentResolver resolver;

    /**
     * All seven customer fields are required. One missing key throws and no partial detail is
     * returned.
     */
    private CustomerDetail parseCustomerDetail(JSONObject response) throws JSONException {
        CustomerDetail customerDetail = new CustomerDetail();
        JSONObject customer = response.getJSONObject("customer");
        customerDetail.address = customer.getString("address");
        customerDetail.lname = customer.getString("lname");
        customerDetail.fname = customer.getString("fname");
        customerDetail.mail = customer.getString("mail");
        customerDetail.tel = customer.getString("tel");
        customerDetail.social = customer.getString("social");
        customerDetail.uid = customer.getString("uid");
        return customerDetail;
    }

    /**
     * Inserts one card row and returns its id. Any missing required field throws JSONException
     * before the insert.
     */
    private String saveCard(JSONObject data) throws JSONException {
        ContentValues values = new ContentValues();
        String cardId = data.getString("card_id");
        values.put("card_id", cardId);
        String catId = data.getString("cat_id");
        String category = data.getString("category");
        String status = data.getString("status");
        // A JSON null read through getString comes back as the text "null", so both forms are
        // treated as a missing category. The card is then filed under "others" with cat_id 8 and
        // status U, overriding the server's status.
        if (catId == null || catId.contentEquals("null")) {
            category = "others";
            catId = "8";
            status = "U";
        }
        values.put("status", status);
        values.put("category", category);
        values.put("cat_id", catId);
        values.put("pin", data.getString("pin"));
        values.put("card_description", data.getString("description"));
        values.put("created", data.getInt("created"));
        values.put("expire_date", data.getInt("expire_date"));
        // unique_id is optional. A missing or non-integer value is skipped and the column is left
        // out of the insert.
        try {
            values.put("unique_id", data.getInt("unique_id"));
        } catch (Exception ignored) {
        }
        data.getInt("changed");
        String imageUrl = (data.getString("images")) + "/crop";
        String secondImageUrl = (data.getString("images")) + "/full";
        Log.d("mymy card online", imageUrl);
        // The menu is optional and is stored as its JSON text.
        if (data.has("menu")) {
            JSONArray menu = data.getJSONArray("menu");
            menu.toString();
            values.put("menu_config", menu.toString());
        }
        JSONArray apps = data.getJSONArray("app");
        int len = apps.length();
        int couponFlag = 0;
        // Each has_* flag is put only when its app name is listed. Unlisted flags are left out of
        // the values.
        for (int index = 0; index < len; ++index) {
            String app = apps.getString(index);
            Log.d("mymy apps", app);
            if (app.contentEquals("comment")) {
                values.put("has_comment", 1);
            } else if (app.contentEquals("helpdesk")) {
                values.put("has_helpdesk", 1);
            } else if (app.contentEquals("shop")) {
                values.put("has_shop", 1);
            } else if (app.contentEquals("shop_buy")) {
                values.put("has_shop_buy", 1);
            } else if (app.contentEquals("coupon")) {
                values.put("has_coupon", 1);
            } else if (app.contentEquals("self_redeem_points")) {
                values.put("has_self_redeem", 1);
            } else if (app.contentEquals("enable_referrer")) {
                values.put("has_referer", 1);
            } else if (app.contentEquals("enable_plastic")) {
                values.put("has_plastic", 1);
            } else if (app.contentEquals("point")) {
                values.put("has_point", 1);
            } else if (app.contentEquals("credits")) {
                values.put("has_credits", 1);
            } else if (app.contentEquals("offlinepoint")) {
                values.put("has_offlinepoint", 1);
            } else if (app.contentEquals("commentpost")) {
                values.put("has_commentpost", 1);
            }

            // use_coupon_by_merchant adds 3 to whatever flag earlier entries set, so the result
            // depends on order. With_qr then by_merchant gives 5, and no_qr then by_merchant gives
            // 4. A no_qr or with_qr entry that comes later overwrites the sum with 1 or 2.
            if (app.contentEquals("use_coupon_no_qr")) {
                couponFlag = 1;
            } else if (app.contentEquals("use_coupon_with_qr")) {
                couponFlag = 2;
            } else if (app.contentEquals("use_coupon_by_merchant")) {
                couponFlag += 3;
            }

            // The last use_point_* entry wins. With none present, type_point is not put.
            if (app.contentEquals("use_point_no_qr")) {
                values.put("type_point", 0);
            } else if (app.contentEquals("use_point_with_qr")) {
                values.put("type_point", 1);
            } else if (app.contentEquals("use_point_by_merchant")) {
                values.put("type_point", 2);
            }
        }

        values.put("type_coupon", couponFlag);
        // Only "Y" counts as on; any other value stores 0. mnoti and mhide are reset to 0 on every
        // save.
        int noti = data.getString("noti").contentEquals("Y") ? 1 : 0;
        int cardType = CardDatabase.UNSET;
        values.put("card_type", 0);
        values.put("noti", noti);
        values.put("mnoti", 0);
        int hide = data.getString("hide").contentEquals("Y") ? 1 : 0;
        values.put("hide", hide);
        values.put("mhide", 0);

        if (imageUrl != null && imageUrl.length() > 1) {
            values.put("thumb_id", imageUrl);
        } else if (secondImageUrl != null && secondImageUrl.length() > 1) {
            values.put("thumb_id", secondImageUrl);
        }

        values.put("name", data.getString("name"));
        resolver.insert(CardProvider.CARDS_URI, values);
        return cardId;
    }

    /**
     * Each order is marked buyable. A missing field in any item aborts the whole list.
     */
    private List<Order> parseOrders(JSONObject root) throws JSONException {
        ArrayList<Order> list = new ArrayList<>();
        JSONArray detail = root.getJSONArray("detail");
        int len = detail.length();
        for (int index = 0; index < len; ++index) {
            JSONObject item = detail.getJSONObject(index);
            Order order = new Order();
            order.numorder = item.getInt("amount");
            order.credit_product_id = item.getString("credit_product_id");
            order.product_name = item.getString("product_name");
            order.product_price = (float) item.getDouble("product_price");
            // A non-numeric price_before_discount falls back to 0.
            String strPrice = item.getString("price_before_discount");
            float price = 0;
            if (strPrice != null) {
                try {
                    price = Float.valueOf(strPrice);
                } catch (Exception ignored) {
                }
            }

            order.product_price_beforediscount = price;
            order.canbuy = true;
            order.description = item.getString("description");
            order.image = item.getString("image");
            // Currency comes from the root, so every order in the list shares it.
            order.currency = root.getString("currency");
            list.add(order);
        }

        return list;
    }

    private List<PaymentMethod> getPaymentMethods(JSONObject root) throws JSONException {
        ArrayList<PaymentMethod> list = new ArrayList<>();
        JSONArray array = root.getJSONArray("available_payment_method");
        int endIndex = array.length();

        for (int index = 0; index < endIndex; ++index) {
            JSONObject method = array.getJSONObject(index);
            PaymentMethod item = new PaymentMethod();
            item.id = method.getInt("id");
            item.name = method.getString("name");
            item.type = method.getString("type");
            item.remark = method.getString("remark");
            JSONArray values = method.getJSONArray("value");
            ArrayList<String> strValues = new ArrayList<>();
            for (int ii = 0; ii < values.length(); ii++) {
                strValues.add(values.getString(ii));
            }

            item.values = strValues;
            item.credit_name = method.getString("credit_name");
            item.credit_unit = method.getString("credit_unit");
            item.min = method.getInt("min");
            item.max = method.getInt("max");
            item.weight = method.getInt("weight");
            // A method counts as active when "current" is "1" or "status" is "A"; either key may
            // be absent.
            item.isActive = (method.has("current") && method.getString("current").contentEquals("1")) || (method.has("status") && method.getString("status").contentEquals("A"));
            list.add(item);
        }

        if (list.size() > 0) {
            // Ascending by weight. Collections.sort is stable, so methods with equal weight keep
            // the server's order.
            Collections.sort(list, new Comparator() {
                @Override
                public int compare(Object itemA, Object itemB) {
                    PaymentMethod paymentMethodA = (PaymentMethod) itemA;
                    PaymentMethod paymentMethodB = (PaymentMethod) itemB;
                    return (paymentMethodA.weight - paymentMethodB.weight);
                }
            });
        }

        return list;
    }

    private Response<ArrayList<Order>> parseProductResponse(String cardId, String accountId, boolean canBuyDefault, JSONObject root) throws JSONException {
        Response<ArrayList<Order>> response = new Response<>();
        // Any code other than 200 marks the response as failed and takes the message from "msg";
        // data is then left unset.
        if (root.getInt("code") == 200) {
            response.status = true;
            response.msg = "ok";
            // "total" is optional, and size keeps its default when it is absent.
            if (root.has("total")) {
                response.size = root.getInt("total");
            }

            if (root.has("data")) {
                JSONArray array = root.getJSONArray("data");
                ArrayList<Order> list = new ArrayList<>(array.length());
                for (int index = 0; index < array.length(); ++index) {
                    JSONObject object = array.getJSONObject(index);

                    boolean isTry;
                    if (object.has("try")) {
                        isTry = object.getString("try").contentEquals("Y");
                    } else {
                        isTry = false;
                    }

                    // A per-item can_buy overrides the caller's default: "Y" gives true and any
                    // other value gives false.
                    boolean canBuy = canBuyDefault;
                    if (object.has("can_buy")) {
                        canBuy = object.getString("can_buy").contentEquals("Y");
                    }

                    String imageTry = "";
                    String imageGuide = "";
                    String imageLogo = "";
                    // image_try, image_guide and image_logo are only required when try is "Y".
                    // Otherwise they stay empty strings.
                    if (isTry) {
                        imageTry = object.getString("image_try");
                        imageGuide = object.getString("image_guide");
                        imageLogo = object.getString("image_logo");
                    }

                    ArrayList<String> imageList = null;
                    // imageList stays null unless "images" holds at least one entry.
                    if (object.has("images")) {
                        JSONArray img_array = object.getJSONArray("images");
                        if (img_array != null && img_array.length() > 0) {
                            int size = img_array.length();
                            imageList = new ArrayList<>(size);
                            for (int x = 0; x < size; x++) {
                                imageList.add(x, img_array.getString(x));
                            }
                        }
                    }

                    String detail = "";
                    if (object.has("detail")) {
                        detail = object.getString("detail");
                    }

                    String strPrice = object.getString("price_before_discount");
                    float price = 0;
                    if (strPrice != null) {
                        try {
                            price = Float.valueOf(strPrice);
                        } catch (Exception ignored) {
                        }
                    }

                    // product_price goes through Float.valueOf with no catch, so a non-numeric
                    // value throws NumberFormatException out of this method. A bad
                    // price_before_discount only falls back to 0.
                    Order item = new Order(
                            object.getString("credit_product_id"),
                            accountId,
                            object.getString("product_name"),
                            object.getString("description"),
                            object.getString("cdid"),
                            object.getString("credit_name"),
                            object.getString("credit_unit"),
                            object.getString("image"),
                            imageTry,
                            Float.valueOf(object.getString("product_price")),
                            price,
                            isTry,
                            imageGuide,
                            imageLogo,
                            canBuy, imageList, detail, cardId);
                    item.currency = object.getString("currency");
                    // index always equals the list size here, so this appends.
                    list.add(index, item);
                }

                response.data = list;
            } else {
                response.data = null;
            }
        } else {
            response.status = false;
            response.msg = root.getString("msg");
        }
        return response;
    }

    private List<ShipmentMethod> getShipmentMethods(JSONObject root) throws JSONException {
        ArrayList<ShipmentMethod> list = new ArrayList<>();
        JSONArray methods = root.getJSONArray("available_shipping_method");
        String addr = "";
        // shipping_address is optional and copied into every method; it is empty when absent.
        if (root.has("shipping_address")) {
            addr = root.getString("shipping_address");
        }

        int len = methods.length();
        for (int index = 0; index < len; ++index) {
            JSONObject method = methods.getJSONObject(index);
            ShipmentMethod item = new ShipmentMethod();
            item.id = method.getInt("id");
            item.name = method.getString("name");
            item.remark = method.getString("remark");
            // value1 to value3 are optional and keep the model's default when missing.
            if (method.has("value1")) {
                item.value1 = method.getString("value1");
            }
            if (method.has("value2")) {
                item.value2 = method.getString("value2");
            }
            if (method.has("value3")) {
                item.value3 = method.getString("value3");
            }
            item.weight = method.getInt("weight");
            item.isActive = (method.has("current") && method.getString("current").contentEquals("1")) || (method.has("status") && method.getString("status").contentEquals("A"));
            item.fee = method.getDouble("fee");
            item.address = addr;
            list.add(item);
        }

        if (list.size() > 0) {
            Collections.sort(list, new Comparator<Object>() {
                @Override
                public int compare(Object itemA, Object itemB) {
                    ShipmentMethod a = (ShipmentMethod) itemA;
                    ShipmentMethod b = (ShipmentMethod) itemB;
                    return (a.weight - b.weight);
                }
            });
        }

        return list;
    }

    private String executeRequest(String url, g0_2 body) {
        Log.d("mymy url", url);
        b0_2.a_2 builder = new b0_2.a_2();
        // Three timeouts are each set to 15 minutes, so a stalled call can block its thread that
        // long.
        builder.b(15, TimeUnit.MINUTES);
        builder.C(15, TimeUnit.MINUTES);
        builder.B(15, TimeUnit.MINUTES);

        if (!url.contains("v2_login_get_cards") && !url.contains("/v2_login_third_party")) {
            url.contains("v2_login");
        }

        try {
            d0_2 request = null;
            b0_2 httpClient = new b0_2(builder);

            if (body == null) {
                d0_2.a_2 req = new d0_2.a_2();
                req.h(url);
                // The header has the form "Android;<accountId>;<versionName>". Requests with a
                // body append ";<token>", and a missing token leaves a trailing empty field, e.g.
                // "Android;42;1.0;".
                req.c("User-Agent", "Android" + ';' + this.accountId + ';' + AppUtils.getAppVersionName(context));
                request = req.b();
            } else {
                String token = AppUtils.getToken(context);
                if (token == null) {
                    token = "";
                }
                d0_2.a_2 req = new d0_2.a_2();
                req.h(url);
                req.c("User-Agent", "Android" + ';' + this.accountId + ';' + AppUtils.getAppVersionName(context) + ';' + token);
                // Only requests with a body are sent as POST. A null body builds the request
                // without setting a method.
                req.e("POST", body);
                request = req.b();
            }

            // Returns the body text only when the response check passes. Timeouts, I/O errors,
            // IllegalStateException and a failed check all return null.
            try {
                h0_2 response = ((e_2) httpClient.b(request)).q();
                if (response.k()) {
                    return response.a().f();
                }
            } catch (SocketTimeoutException ste) {
                return null;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    private String selectPaymentId(String paymentId, List<PaymentMethod> methods) {
        if (paymentId == null || paymentId.isEmpty() || paymentId.contentEquals("null")) {
            for (PaymentMethod item : methods) {
                if (item.isActive) {
                    return String.valueOf(item.id);
                }
            }

            // The list must not be empty. With no active method the first entry is used, which
            // after sorting is the lowest weight, and get(0) throws on an empty list.
            return String.valueOf(methods.get(0).id);
        } else {
            return paymentId;
        }
    }

    private String selectShipmentId(String shipmentId, List<ShipmentMethod> methods) {
        if (shipmentId == null || shipmentId.isEmpty() || shipmentId.contentEquals("null")) {
            for (ShipmentMethod item : methods) {
                if (item.isActive) {
                    return String.valueOf(item.id);
                }
            }

            // Same rule as for payment: the list must be non-empty, and the lowest-weight entry is
            // chosen when none is active.
            return String.valueOf(methods.get(0).id);
        } else {
            return shipmentId;
        }
    }

    private void deletePendingComments(String feedId) {
        // LIKE is used for feed_id, so a feedId containing % or _ also matches other feeds. Only
        // rows already flagged mdelete=1 are sent for deletion, one request per row.
        Cursor cursor = resolver.query(CardProvider.POST_COMMENT_URI, new String[]{"_id"}, " feed_id like ? and mdelete=1", new String[]{feedId}, null);
        while (cursor != null && cursor.moveToNext()) {
            String cid = cursor.getString(cursor.getColumnIndex("_id"));
            Bundle bundle = new Bundle();

            try {
                JSONObject root = queryJson("/v2_update_post_comment", cidActionKeys, new String[] {cid, "delete"});
                if (root != null && root.getString("result").contentEquals("Success")) {
                    bundle.putBoolean("status", true);
                }
            } catch (JSONException e) {
                bundle.putBoolean("status", false);
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null rather than throwing when any required field is missing. Callers have to skip
     * null results.
     */
    private ContentValues parseCoupon(JSONObject data, String cardId) {
        try {
            ContentValues values = new ContentValues();
            values.put("card_id", cardId);
            String sourceId = data.getString("source_id");
            // created is read as an int and widened, so it is also the fallback for received.
            long createdTime = data.getInt("created");
            values.put("feed_id", sourceId);
            values.put("detail", data.getString("detail"));
            values.put("created", Long.valueOf(createdTime));
            values.put("expired", data.getInt("expired"));
            data.getString("status");
            values.put("status", data.getString("status"));
            values.put("type", "coupon");
            values.put("image_url", data.getString("image"));
            values.put("source_id", data.getString("source_id"));
            values.put("begin_date", Long.valueOf(data.getLong("begin_date")));
            values.put("limit_no", Long.valueOf(data.getLong("limit_no")));
            values.put("limited", Boolean.valueOf(data.getString("limited").contentEquals("Y")));
            // A null usable_day stores 255 (all eight low bits set) in place of a computed day
            // mask.
            if (data.isNull("usable_day")) {
                values.put("useflag", 255);
            } else {
                values.put("useflag", weekDaysMask(data.getJSONArray("usable_day")));
            }

            // Only coupons that carry live_begin must also carry duration, duration_type,
            // pass_code, use_date and received; a missing one makes the whole coupon null. Without
            // live_begin, live_begin is stored as -1 and received falls back to the creation time.
            if (data.has("live_begin")) {
                values.put("duration", data.getLong("duration"));
                values.put("duration_type", data.getString("duration_type"));
                values.put("pass_code", data.getString("pass_code"));
                values.put("use_date", data.getString("use_date"));
                values.put("live_begin", data.getLong("live_begin"));
                values.put("received", data.getLong("received"));
            } else {
                values.put("duration", "0");
                values.put("duration_type", "S");
                values.put("pass_code", "");
                values.put("use_date", "0");
                values.put("live_begin", -1);
                values.put("received", Long.valueOf(createdTime));
            }

            values.put("total", data.getLong("total_count"));
            // The column name "avaiable" is used as spelled here.
            values.put("avaiable", data.getLong("available_count"));
            values.put("updated", data.getLong("updated"));
            return values;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Only 1 and 2 have names; every other id maps to "default".
     */
    private String taskTypeName(int id) {
        androidx.appcompat.widget.b_2.e(";", id, "mymy checktask apps getappstring");
        switch (id) {
            case 1:
                return "comment";
            case 2:
                return "coupon";
            default:
                return "default";
        }
    }
}
