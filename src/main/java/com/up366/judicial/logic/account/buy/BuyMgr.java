/*
 * Creates a purchase order and pays for it through two POST services, turning every outcome into a
 * result object for the caller's callback. Both public overloads of addProductToOrder feed one
 * private method that sends spId, productId and batchId, while payProduct sends batchId and
 * coupons. Each call first checks that its service address is configured, answering at once with a
 * failure code if not, and then uses the no-retry post. Request errors are converted into a result
 * carrying an error code, so callers handle one type for success and failure.
 */
package com.up366.judicial.logic.account.buy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.up366.common.http.HttpMgr;
import com.up366.common.http.request.RequestCommon;
import com.up366.common.log.Logger;
import com.up366.common.utils.StringUtils;
import com.up366.judicial.common.config.Constants;
import com.up366.judicial.common.http.HttpMgrUtils;
import com.up366.judicial.db.model.mine.Product;
import com.up366.judicial.logic.service.BaseMgr;
import com.up366.judicial.logic.service.MgrFactory;

import java.util.Map;

public class BuyMgr extends BaseMgr implements IBuyMgr {

    public BuyMgr(MgrFactory context) {
        super(context);
    }

    @Override
    public void addProductToOrder(Product product, OrderResult result) {
        // Ordering by product sends batchId as an empty string.
        addProductToOrder(product,"",result);
    }

    @Override
    public void addProductToOrder(String batchId, OrderResult result) {
        // Ordering by batch sends the spid and productId of a freshly constructed Product.
        addProductToOrder(new Product(),batchId,result);
    }

    /**
     * product must be non-null, since its spid and productId are read when the post parameters are
     * built.
     */
    private void addProductToOrder(final Product product, final String batchId, final OrderResult result) {
        String service = HttpMgrUtils.getServiceAddress("getMobileCreateOrderUrl");
        if(StringUtils.isEmptyOrNull(service)){
            Logger.debug("service url getMobileCreateOrderUrl is null");
            if(result != null){
                // CreateOrder is a non-static inner class, so it needs an outer instance;
                // FAIL_GET_SERVICENAME tells the caller no request went out.
                UrlMobileCreateOrder urlMobileCreateOrder = new UrlMobileCreateOrder();
                UrlMobileCreateOrder.CreateOrder backResult = urlMobileCreateOrder.new CreateOrder();
                backResult.setCode(Constants.FAIL_GET_SERVICENAME);
                result.onResult(backResult);
            }return;
        }

        HttpMgr.postStringNoRetry("getMobileCreateOrderUrl", new RequestCommon<UrlMobileCreateOrder>() {
            @Override
            public void initPostParams(Map<String, String> postParams) {
                postParams.put("spId", product.getSpid());
                postParams.put("productId", String.valueOf(product.getProductId()));
                postParams.put("batchId", batchId);
            }

            @Override
            public void onResponse(UrlMobileCreateOrder createOrderUrl) {
                if (result != null) result.onResult(createOrderUrl.getResult());
            }

            @Override
            public void onErrorResponse(JSONObject error) {
                if(result != null){
                    UrlMobileCreateOrder urlMobileCreateOrder = new UrlMobileCreateOrder();
                    UrlMobileCreateOrder.CreateOrder backResult = urlMobileCreateOrder.new CreateOrder();
                    // Network failures map to FAIL_ONERRORINTHREAD; any other error keeps the
                    // server's own code and info.
                    if (error.getIntValue("code") == HttpMgr.FAIL_NETWORK) {
                        backResult.setCode(Constants.FAIL_ONERRORINTHREAD);
                    } else {
                        backResult.setCode(error.getIntValue("code"));
                        backResult.setInfo(error.getString("info"));
                    }
                    result.onResult(backResult);
                }

            }

            @Override
            public UrlMobileCreateOrder hanleResponse(String response) {
                Logger.debug("addProductToOrder  :" + response);
                // The parsed object reaches onResponse, which passes on only its result part.
                return JSON.parseObject(response, UrlMobileCreateOrder.class);
            }
        });
    }

    @Override
    public void payProduct(String batchId, String coupons, final PayResult payResult) {
        String service = HttpMgrUtils.getServiceAddress("getMobilePayOrderUrl");
        if(StringUtils.isEmptyOrNull(service)){
            if(payResult != null){
                UrlMobilePayOrder urlMobilePayOrder = new UrlMobilePayOrder();
                UrlMobilePayOrder.PayOrder backResult = urlMobilePayOrder.new PayOrder();
                // -100 marks a missing pay address; no request is sent in that case.
                backResult.setCode(-100);
                payResult.onResult(backResult);
            }
        }
        else {
            HttpMgr.postStringNoRetry("getMobilePayOrderUrl", new RequestCommon<UrlMobilePayOrder>() {
                @Override
                public void initPostParams(Map<String, String> postParams) {
                    postParams.put("batchId", batchId);
                    postParams.put("coupons", coupons);
                }

                @Override
                public void onResponse(UrlMobilePayOrder response) {
                    if (payResult != null) payResult.onResult(response.getResult());
                }

                @Override
                public void onErrorResponse(JSONObject error) {
                    if (payResult != null) {
                        UrlMobilePayOrder urlMobilePayOrder = new UrlMobilePayOrder();
                        UrlMobilePayOrder.PayOrder backResult = urlMobilePayOrder.new PayOrder();
                        // Unlike order creation, every pay error, network or server, yields
                        // FAIL_ONERRORINTHREAD and carries no info.
                        backResult.setCode(Constants.FAIL_ONERRORINTHREAD);
                        payResult.onResult(backResult);
                    }

                }

                @Override
                public UrlMobilePayOrder hanleResponse(String response) {
                    return JSON.parseObject(response, UrlMobilePayOrder.class);
                }
            });
        }
    }
}
