/*
 * Collects the backend request URLs as string constants. Most are built by appending an action
 * name to ROOT_URL, whose query string ends in "apicall=", so each constant is a complete request
 * URL for one server action. A few are standalone bases that callers extend with their own
 * parameters.
 */
package com.eldevia.app.classes;

public class Api {
    /**
     * Kept private so only the composed constants are exposed; the action name always comes last
     * in the query string, so any further parameter must be appended with a leading "&".
     */
    private static final String ROOT_URL           = "https://app.backend.example/v1/Api.php?apicall=";
    /**
     * Not built from ROOT_URL; it ends with a slash, so appending a path segment yields a full URL
     * under the profiles directory.
     */
    public static final String URL_PROFILE_BASE           = "https://app.backend.example/profiles/";
    public static final String URL_GET_CITIES             = ROOT_URL + "getcities";
    /**
     * Points at an external SMS gateway rather than the backend; the trailing "&" lets the caller
     * append the remaining query parameters directly.
     */
    public static final String URL_RAYGANSMS_SEND_GET     = "http://raygansms.com/SendMessageWithCode.ashx?Username=YOUR_SMS_USERNAME&Password=YOUR_SMS_PASSWORD&";
    public static final String URL_SEND_Verify            = ROOT_URL + "sendverify" ;
    public static final String URL_SEND_TEXT              = ROOT_URL + "sendtext" ;
    public static final String URL_CREATE_ORDER           = ROOT_URL + "createorder" ;
    public static final String URL_GET_ORDER              = ROOT_URL + "getorder" ;
    public static final String URL_GET_CUSTOMER_ORDERS    = ROOT_URL + "getcustomerorders" ;
    public static final String URL_GET_CITY_ORDERS        = ROOT_URL + "getcityorders" ;
    public static final String URL_GET_PRICES             = ROOT_URL + "getprices" ;
    public static final String URL_SET_ORDER_RATE         = ROOT_URL + "setorderrate" ;
    public static final String URL_CREATE_CUSTOMER        = ROOT_URL + "createcustomer" ;
    public static final String URL_CUSTOMER_ADDRS         = ROOT_URL + "getcustomeraddr" ;
    public static final String URL_CANCEL_ORDER           = ROOT_URL + "cancelorder" ;
    public static final String URL_INSERT_ADDRS           = ROOT_URL + "insertaddr" ;
    public static final String URL_IS_MOBILE_EXISTS       = ROOT_URL + "checkmobileexists" ;
    public static final String URL_GET_CUSTOMER_BY_ID     = ROOT_URL + "getcustomerbyid" ;
    public static final String URL_GET_CUSTOMER_BY_MOBILE = ROOT_URL + "getcustomerbymobile" ;
    public static final String URL_GET_CUSTOMERS          = ROOT_URL + "getcustomers" ;
    public static final String URL_GET_ACTIVE_CUSTOMERS   = ROOT_URL + "getactivecustomers" ;
    public static final String URL_INSERT_ORDERPAYINFO    = ROOT_URL + "insertorderpayinfo" ;
    public static final String URL_UPDATE_ORDERPAYINFO    = ROOT_URL + "updateorderpayinfo" ;
    public static final String URL_GET_DISCOUNT           = ROOT_URL + "getdiscount" ;


    public static final String URL_READ_EMPLOYEES = ROOT_URL + "getemployees";
    public static final String URL_MATCHING_PERSONELS  = ROOT_URL + "getmatchpersonels";
    public static final String URL_CREATE_EMPLOYEE = ROOT_URL + "createemployee";
    public static final String URL_UPDATE_EMPLOYEE = ROOT_URL + "updateemployee";
    /**
     * Ends with "&id=", so the caller must append the employee id; e.g. appending 12 gives
     * ROOT_URL + "deleteemployee&id=12".
     */
    public static final String URL_DELETE_EMPLOYEE = ROOT_URL + "deleteemployee&id=";

}
