package app.cards;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import com.synera.cards.client.models.CartUpdateResponse;
import com.synera.cards.client.models.LineResponse;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.yaowarat.R;
import org.json.JSONException;
import org.json.JSONObject;

public class CardApiClient {

    private static final String[] appKeys = {"card_id", "app", "to", "from"};

    private static final String[] cardListParams = {"card_id", "filter", "offset"};

    private static final String[] feedCommentParams = {"feed_id", "action", "comment", "image"};

    private static final String[] cardCommentParams = {"card_id", "comment", "image"};

    private static final String[] registerKeysNoUser = {"access_token", "service", "model", "device_name", "os_version", "appid"};

    private static final String[] totpParams = {"card_id", "totp", "level"};

    private static final String[] subscribeByTicketKeys = {"serial", "card_id"};

    private static final String[] serialCardParams = {"serial", "card_id"};

    private static final String[] cidActionKeys = {"cid", "action"};

    private static final String[] referralParams = {"card_id", "referrer_code"};

    private static final String[] cardProfileParams = {"card_id", "card_barcode", "profile"};

    private static final String[] promptPayParams = {"promptpay"};

    public static final SparseArray<String> statusMessages = new SparseArray<>();

    private final String accountId;
    private final String deviceUuid;
    private final String baseUrl;
    private final Context context;
    private final String[] searchKeys = {"card_id", "offset", "keyword"};
    private final String[] cardOffsetParams = {"card_id", "offset"};
    private final String[] cardCategoryParams = {"card_id", "offset", "category", "keyword"};
    private final String[] cardFortryParams = {"card_id", "fortry"};
    private final String[] purchaseKeys = {"card_id", "product_id", "amount", "time"};
    private final String[] checkoutKeys = {
            "card_id", "note", "payment_method", "shipping_method", "shipping_address", "omise_token"
    };
    private final String[] orderKeys = {
            "card_id", "note", "payment_method", "shipping_method", "return_uri", "shipping_address", "order_id"
    };

    private final String[] orderKeys2 = {
            "card_id", "note", "payment_method", "shipping_method", "return_uri", "order_id"
    };
    private final String[] checkoutKeys2 = {
            "card_id", "note", "payment_method", "shipping_method", "omise_token"
    };
    private final String[] cardIdKeys3 = {"card_id"};
    private final String[] orderDetailParams = {"card_id", "order_id", "qr"};

    private final String[] cardIdOnlyKeys = {"card_id"};


    private ContentResolver resolver;

    public LineResponse placeLineOrder(String cardId, String notes, String shipmentAddress, String shipmentMethod, String paymentMethod, String orderId) {

        LineResponse result = new LineResponse();
        JSONObject json = null;
        try {

            if (orderId != null && !orderId.isEmpty()) {
                if (shipmentAddress != null && !shipmentAddress.isEmpty())
                    json = queryJson("/v2_shop_placeorder", orderKeys, new String[]{cardId, notes, shipmentMethod, paymentMethod, "", shipmentAddress, orderId});
                else json = queryJson("/v2_shop_placeorder", orderKeys2, new String[]{cardId, notes, shipmentMethod, paymentMethod, "", orderId});
            } else {


                if (shipmentAddress != null && !shipmentAddress.isEmpty()) {
                    json = queryJson("/v2_shop_placeorder", orderKeys, new String[]{cardId, notes, shipmentMethod, paymentMethod, "", shipmentAddress});
                } else {
                    json = queryJson("/v2_shop_placeorder", orderKeys, new String[]{cardId, notes, shipmentMethod, paymentMethod, "market://"});
                }
            }

            result.code = json.getInt("code");
            result.msg = json.getString("msg");

            JSONObject data = json.getJSONObject("data");

            result.payment_app_uri = data.getString("payment_app_uri");
            result.payment_web_uri = data.getString("payment_web_uri");
            result.return_uri = data.getString("return_uri");
            result.complete_uri = data.getString("complete_uri");

            result.code = 200;

        } catch (Exception e) {
            result.code = 500;
            result.msg = e.getLocalizedMessage();
        }
        return result;
    }

    public Bundle login(String username, String password) {

        Bundle result = new Bundle();

        final String[] loginKeys = {"user", "pass", "mode", "uuid", "model", "device_name", "os_version", "custom_id"};

        final String hashedPassword = md5(password);

        final String[] loginVals = {username, hashedPassword, "slogin", deviceUuid, DeviceInfo.getDeviceName(), DeviceInfo.getBluetoothName(), DeviceInfo.getOsVersion(), accountId};

        String resultString = executeRequest(baseUrl + "/v2_login",
                buildRequestBody("login", loginKeys, loginVals));
        if (resultString == null) {
            result.putString("token", (context.getString(R.string.MSG_NETWORK_ERROR)));
            result.putBoolean("status", false);
        } else {
            JSONObject resultObject;
            try {
                Log.d("mymy output", "response received");

                resultObject = new JSONObject(resultString);
                String msg = resultObject.getString("msg");
                Log.d("mymy output2", msg);
                if (!msg.contentEquals("OK")) {
                    Log.d("mymy  not equal OK", "no ok");
                    result.putString("msg", msg);
                    result.putBoolean("status", false);
                    return result;
                }
                Log.d("mymy  equal OK", " ok");
                Log.d("mymy Login", "token received");

                final String token = resultObject.getString("token");

                AppUtils.setToken(context, token);

                final String uid = resultObject.getString("uid");
                result.putString("token", token);
                result.putString("uid", uid);
                result.putString("user", resultObject.getString("user"));
                result.putBoolean("status", true);

                Log.d("mymy  equal OK", " ok before");
                saveLastChanged(0);

                // store the consent flag when the server sends one
                if (resultObject.has("consent")) {
                    AppUtils.setConsentComplete(context, resultObject.getString("consent").equalsIgnoreCase("Y"));
                }

                AppUtils.setNewSync(context, true);

            } catch (JSONException e) {
                Log.d("mymy json exception error", e.getMessage());
                e.printStackTrace();
                result.putBoolean("status", false);
                try {
                    resultObject = new JSONObject(resultString);
                    String msg = resultObject.getString("msg");
                    result.putString("msg", msg);
                } catch (JSONException ex) {
                    result.putString("msg", ex.getMessage());
                }
            }
        }
        return result;
    }

    public void optOut(String cardId) {
        updateSubscription(cardId, "N");
    }

    public Bundle loginThirdParty(String token) {
        Bundle result = new Bundle();
        try {
            JSONObject resultObject = queryJson("/v2_login_third_party", registerKeysNoUser,
                    new String[]{token, "oneid", DeviceInfo.getDeviceName(), DeviceInfo.getBluetoothName(), DeviceInfo.getOsVersion(), "YOUR_APP_ID"});
            if (resultObject != null) {
                String msg = resultObject.getString("msg");
                if (msg != null && msg.contentEquals("OK")) {

                    result.putString("token", resultObject.getString("token"));
                    result.putString("uid", resultObject.getString("uid"));
                    result.putString("user", resultObject.getString("user"));
                    result.putBoolean("status", true);
                    saveLastChanged(0);
                    AppUtils.setNewSync(context, true);
                } else {
                    result.putString("token", (context.getResources().getString(R.string.MSG_NETWORK_ERROR)));
                    result.putBoolean("status", false);
                }
            } else {
                result.putString("token", (context.getResources().getString(R.string.MSG_NETWORK_ERROR)));
                result.putBoolean("status", false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result.putBoolean("status", false);
        }

        return result;
    }

    public CartUpdateResponse placeOrder(String cardId, String notes, String shipmentAddress, String paymentMethod, String shipmentMethod, String omiseToken) {

        CartUpdateResponse result = new CartUpdateResponse();
        try {
            JSONObject json;
            if (omiseToken != null && !omiseToken.isEmpty()) {
                if (shipmentAddress != null && !shipmentAddress.isEmpty()) {
                    json = queryJson("/v2_shop_placeorder", checkoutKeys, new String[]{cardId, notes, paymentMethod, shipmentMethod, shipmentAddress, omiseToken});
                } else {
                    json = queryJson("/v2_shop_placeorder", checkoutKeys2, new String[]{cardId, notes, paymentMethod, shipmentMethod, omiseToken});
                }
            } else if (shipmentAddress != null && !shipmentAddress.isEmpty()) {
                json = queryJson("/v2_shop_placeorder", checkoutKeys, new String[]{cardId, notes, paymentMethod, shipmentMethod, shipmentAddress});
            } else {
                json = queryJson("/v2_shop_placeorder", checkoutKeys, new String[]{cardId, notes, paymentMethod, shipmentMethod});
            }

            int code = json.getInt("code");
            result.code = code;
            result.msg = json.getString("msg");

            if (code == 200) {
                JSONObject data = json.getJSONObject("data");
                if (data.has("status")) {
                    result.status_cart = data.getString("status");
                    result.status_name = data.getString("status_name");
                    result.status_remark = data.getString("status_remark");
                    result.total_price = (float) data.getDouble("total_price");
                    result.currency = data.getString("currency");
                    result.noted = data.getString("noted");
                    result.id = data.getString("id");
                    result.card_id = data.getString("card_id");
                    result.status = true;
                    result.updated = data.getLong("updated");
                    result.paymentMethods = parsePaymentMethods(data);
                    result.customerDetail = parseCustomerDetail(data);
                    result.payment_method = findPaymentMethod(data.getString("payment_method"), result.paymentMethods);
                    result.shipmentMethods = parseShipmentMethods(data);
                    result.shipment_address = data.getString("shipping_address");
                    result.shipment_fee = data.getDouble("shipping_fee");
                    result.shipment_name = data.getString("shipping_name");
                    result.shipment_method = findShipmentMethod(data.getString("shipping_method"), result.shipmentMethods);
                    result.orders = parseOrders(data);
                } else {
                    result.status = true;
                    result.paymentMethods = null;
                    result.customerDetail = null;
                }
            } else if (code == 288) {
                // the order needs an extra authorization step in the browser
                JSONObject data = json.getJSONObject("data");
                if (data.has("authorize_uri")) {
                    result.authorize_uri = data.getString("authorize_uri");
                    result.return_uri = data.getString("return_uri");
                }
                result.status = false;
            } else {
                result.status = false;
            }
        } catch (JSONException e) {
            result.status = false;
            e.printStackTrace();
        } catch (Exception e) {
            result.code = 123;
            result.status = false;
            e.printStackTrace();
        }
        return result;
    }

    public Bundle likeFeed(String feedId) {

        Bundle b = updateFeed(feedId, "like");

        if (b.getBoolean("status")) {
            ContentValues values = new ContentValues();
            values.put("liked", 1);
            values.put("mliked", 0);
            context.getContentResolver().update(CardProvider.p,
                    values, "feed_id like ? ", new String[]{feedId});
        }
        return b;
    }

    public Bundle updateFeed(String feedId, String action) {
        Bundle result = new Bundle();
        try {

            JSONObject json = queryJson("/v2_update_feed", feedCommentParams, new String[]{feedId, action});

            if (json != null) {
                String msg = json.getString("result");
                if (msg.contentEquals("Success")) {
                    result.putBoolean("status", true);
                }
            }
        } catch (JSONException e) {
            result.putBoolean("status", false);
            e.printStackTrace();
        }
        return result;
    }

    public void optIn(String cardId) {
        updateSubscription(cardId, "Y");
    }

    public String addCardComment(String cardId, String desc, String image) {
        JSONObject resultObj;
        String msg = "";
        try {
            if (image != null) {
                resultObj = queryJson("/v2_add_card_comment", cardCommentParams, new String[]{cardId, desc, image});
            } else {
                resultObj = queryJson("/v2_add_card_comment", cardCommentParams, new String[]{cardId, desc});
            }

            if (resultObj == null)
                return context.getResources().getString(R.string.MSG_NETWORK_ERROR);
            msg = resultObj.getString("msg");

            if (msg.contentEquals("Success")) {
                final ContentValues values = new ContentValues();

                values.put("card_description", desc);
                resolver.update(CardProvider.m, values, "card_id LIKE ?", new String[]{cardId});
                AppUtils.broadcastAction(context, AppUtils.getStringById(context, R.string.action_update_card));
                msg = "Success";
            }
        } catch (JSONException e) {
            msg = context.getResources().getString(R.string.MSG_NETWORK_ERROR);
        }

        return msg;
    }

    public Bundle subscribePrivateCard(String cardId, String level, String totp) {

        Bundle result = new Bundle();

        try {
            JSONObject rootObj = queryJson("/v2_subscribe_private_card", totpParams, new String[]{cardId, totp, level});

            if (rootObj == null) {
                result.putBoolean("status", false);
                result.putString("msg", context.getResources().getString(R.string.MSG_NETWORK_ERROR));
            } else {
                if (rootObj.has("code")) {
                    final int code = rootObj.getInt("code");
                    result.putInt("code", code);
                    if (code == 200) {
                        result.putBoolean("status", true);
                        result.putString("msg", rootObj.getString("msg"));
                    } else if (code == 260) {

                        result.putBoolean("status", false);
                        final String card_id = rootObj.getJSONObject("data").getString("card_id").replace("OL", "");
                        result.putString("card_id", card_id);
                        result.putString("level", level);
                        result.putString("otp", totp);
                        result.putString("msg", rootObj.getString("msg"));
                    } else {
                        result.putBoolean("status", false);
                        result.putString("msg", rootObj.getString("msg"));
                    }

                } else {
                    result.putString("msg", context.getResources().getString(R.string.MSG_NETWORK_ERROR));
                    result.putBoolean("status", false);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result.putString("msg", context.getString(R.string.MSG_NETWORK_ERROR));
            result.putBoolean("status", false);
        } catch (Exception e) {
            result.putString("msg", context.getString(R.string.MSG_NETWORK_ERROR));
            result.putBoolean("status", false);
        }

        return result;
    }

    public boolean logout() {
        Log.d("mmaccount", "remove3");
        JSONObject json;
        try {
            json = queryJson("/v2_logout", null, null);
            Log.d("mmaccount", "remove4" + json);
            if (json != null) {
                if (json.getString("result").contentEquals("Success") && json.getString("msg").contentEquals("Success"))
                    return true;
            }
        } catch (JSONException e) {
            Log.d("mmaccount", "remove5");
            e.printStackTrace();
        }

        return false;
    }

    public Bundle subscribeByTicket(String serial, String cardId) {
        Bundle result = new Bundle();

        try {

            JSONObject rootObj = null;
            if (cardId == null) {
                rootObj = queryJson("/v2_subscribe_by_ticket", subscribeByTicketKeys, new String[]{serial});
            } else {
                rootObj = queryJson("/v2_subscribe_by_ticket", subscribeByTicketKeys, new String[]{serial, cardId});
            }

            if (rootObj == null) {
                result.putBoolean("status", false);
                result.putString("msg", context.getResources().getString(R.string.MSG_NETWORK_ERROR));
            } else {
                if (rootObj.has("code")) {
                    final int code = rootObj.getInt("code");
                    result.putInt("code", code);
                    if (code == 200) {
                        result.putBoolean("status", true);
                        result.putString("msg", rootObj.getString("msg"));
                    } else if (code == 260) {

                        result.putBoolean("status", false);
                        final String card_id = rootObj.getJSONObject("data").getString("card_id").replace("OL", "");
                        result.putString("card_id", card_id);
                        result.putString("serial", serial);
                        result.putString("msg", rootObj.getString("msg"));
                    } else {
                        result.putBoolean("status", false);
                        result.putString("msg", rootObj.getString("msg"));
                    }

                } else {
                    result.putString("msg", context.getResources().getString(R.string.MSG_NETWORK_ERROR));
                    result.putBoolean("status", false);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result.putString("msg", context.getString(R.string.MSG_NETWORK_ERROR));
            result.putBoolean("status", false);
        } catch (Exception e) {
            result.putString("msg", context.getString(R.string.MSG_NETWORK_ERROR));
            result.putBoolean("status", false);
        }

        return result;
    }

    public Bundle addPointTicket(String serial, String cardId) {
        Bundle result = new Bundle();
        try {

            JSONObject json = null;
            if (cardId != null)
                json = queryJson("/v2_add_point_ticket", serialCardParams, new String[]{serial, cardId});
            else json = queryJson("/v2_add_point_ticket", serialCardParams, new String[]{serial});

            if (json == null) {
                result.putBoolean("status", false);
                result.putString("msg", context.getResources().getString(R.string.MSG_NETWORK_ERROR));
            } else {
                int code = json.getInt("code");

                if (code == 200) {
                    result.putBoolean("status", true);
                    result.putString("card_id", json.getJSONObject("data").getString("card_id"));
                    result.putString("new", json.getJSONObject("data").getString("new"));
                    result.putString("now", json.getJSONObject("data").getString("now"));
                    result.putString("msg", json.getString("msg"));
                } else {
                    result.putString("msg", json.getString("msg"));
                    result.putBoolean("status", false);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result.putString("msg", context.getString(R.string.MSG_NETWORK_ERROR));
            result.putBoolean("status", false);
        } catch (Exception e) {
            result.putString("msg", context.getString(R.string.MSG_NETWORK_ERROR));
            result.putBoolean("status", false);
        }

        return result;
    }

    public Bundle bindPlasticCard(String cardId, String cardBarcode, boolean profile) {
        Bundle resultBundle = new Bundle();
        try {

            JSONObject json = null;
            if (profile) {
                json = queryJson("/v2_bind_plastic_card", cardProfileParams, new String[]{cardId, cardBarcode, "Y"});
            } else {
                json = queryJson("/v2_bind_plastic_card", cardProfileParams, new String[]{cardId, cardBarcode, "N"});
            }
            if (json == null) {
                resultBundle.putBoolean("status", false);
                resultBundle.putString("msg", context.getResources().getString(R.string.MSG_NETWORK_ERROR));
            } else {
                int code = json.getInt("code");

                if (code == 200) {
                    resultBundle.putBoolean("status", true);
                    resultBundle.putString("msg", cardBarcode);
                    resultBundle.putInt("code", json.getInt("code"));
                } else {
                    resultBundle.putBoolean("status", false);
                    resultBundle.putInt("code", json.getInt("code"));
                    resultBundle.putString("msg", json.getString("msg"));
                }
            }


        } catch (JSONException e) {
            resultBundle.putBoolean("status", false);
            resultBundle.putString("msg", context.getString(R.string.MSG_NETWORK_ERROR));
        }
        return resultBundle;
    }

    public Bundle bindReferrerCode(String cardId, String referrerCode) {
        Bundle resultBundle = new Bundle();
        try {

            JSONObject json = queryJson("/v2_bind_referrer_code", referralParams, new String[]{cardId, referrerCode});

            if (json == null) {
                resultBundle.putBoolean("status", false);
                resultBundle.putString("msg", context.getResources().getString(R.string.MSG_NETWORK_ERROR));
            } else {
                int code = json.getInt("code");

                if (code == 200) {
                    resultBundle.putBoolean("status", true);
                    resultBundle.putString("msg", referrerCode);
                } else {
                    resultBundle.putBoolean("status", false);
                    resultBundle.putString("msg", json.getString("msg"));
                }
            }


        } catch (JSONException e) {
            resultBundle.putBoolean("status", false);
            resultBundle.putString("msg", context.getString(R.string.MSG_NETWORK_ERROR));
        }
        return resultBundle;
    }
}
