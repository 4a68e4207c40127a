/*
 * Lists the order field-name keys, each constant's value identical to its own name. They cover the
 * customer, city and assigned personnel, the Shamsi and plain dates for ordering and doing the
 * job, prices and discounts, and payment type and status.
 */
package com.eldevia.app.classes.db;

public class Order {
    /**
     * Plain "id", unlike Customer.id, whose value is "customer_id"; an order refers to its
     * customer through the customer_id key below.
     */
    public static String id = "id";
    public static String customer_id = "customer_id";
    public static String customer_name = "customer_name";
    public static String city_name = "city_name";
    public static String city_id = "city_id";
    public static String order_shamsi = "order_shamsi";
    public static String order_date = "order_date";
    public static String customer_address = "customer_address";
    public static String customer_mobile = "customer_mobile";
    public static String discount_price = "discount_price";
    public static String price_to_pay = "price_to_pay";
    public static String personel_id = "personel_id";
    public static String personel_name = "personel_name";
    public static String personel_sex = "personel_sex";
    public static String order_type = "order_type";
    public static String job_status = "job_status";
    public static String order_desc = "order_desc";
    public static String ayab_zahab = "ayab_zahab";
    public static String order_payed = "order_payed";
    public static String order_price = "order_price";
    public static String do_shamsi = "do_shamsi";
    public static String do_hour = "do_hour";
    public static String do_date = "do_date";
    public static String discount_code = "discount_code";
    public static String online_discount_price = "online_discount_price";
    public static String pay_type = "pay_type";
    public static String pay_status = "pay_status";

}
