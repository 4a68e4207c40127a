/*
 * Holds the customer field-name keys. The values for name, family and mobile end with a tab
 * character, so a lookup matches only when it uses these constants and not retyped names.
 */
package com.eldevia.app.classes.db;

public class Customer {
    public static String id = "customer_id";
    public static String name = "name\t";
    public static String family = "family\t";
    public static String is_active = "is_active";
    public static String mobile = "mobile\t";
    public static String sex = "sex";
    public static String city_id = "city_id";
    public static String fullname = "fullname";
    public static String city_name = "city_name";
    public static String money = "money";
}
