/*
 * Three-level fastjson target: UrlProductPrice wraps ProductPrice, which holds the code and a list
 * of Price entries, each pairing an int product id with a double price. Every nested class is
 * static, so each one can be created on its own.
 */
package com.up366.judicial.logic.flipbook;

import java.util.List;

/**
 * The getproductprice response parsed by fastjson. Its "result" holds the code (0 means success)
 * and the "priceList" of product ids with their prices.
 */
public class UrlProductPrice {

    private ProductPrice result;

    public ProductPrice getResult() {
        return result;
    }

    public void setResult(ProductPrice result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "UrlProductPrice [result=" + result + "]";
    }

    public static class ProductPrice {
        /**
         * An int that reads as 0 when the key is absent, which is also the success value.
         */
        private int code;
        private List<Price> priceList;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public List<Price> getPriceList() {
            return priceList;
        }

        public void setPriceList(List<Price> priceList) {
            this.priceList = priceList;
        }

        @Override
        public String toString() {
            return "ProductPrice [code=" + code + ", priceList=" + priceList + "]";
        }

        /**
         * One entry per product, so a product's price is found by scanning the list for its
         * productId; for example, productId 3 in [(1, 9.9), (3, 19.9)] gives 19.9.
         */
        public static class Price {
            private int productId;
            private double price;

            public int getProductId() {
                return productId;
            }

            public void setProductId(int productId) {
                this.productId = productId;
            }

            public double getPrice() {
                return price;
            }

            public void setPrice(double price) {
                this.price = price;
            }

            @Override
            public String toString() {
                return "Price [productId=" + productId + ", price=" + price + "]";
            }
        }
    }

}
