/*
 * Gathers shared constants for the ordering flow: display labels for the order types, fixed key
 * strings, preference names, and the id and name of each supported city. It also holds helpers
 * that check connectivity with a ping and build the price and travel-fee messages.
 */
package com.eldevia.app.classes;

import java.util.Locale;

public class Helper {
    public static String orderTypeHouseCleaning = "نظافت منزل";
    public static String orderTypeSpraying = "سمپاشی";
    public static String orderTypeStairCleaning = "نظافت راه پله";
    public static String orderTypeSofaCleaning = "شستشوی مبل و قالی و موکت";
    public static String orderTypeVaccum = "اجاره جاروبرقی";
    /**
     * Holds the same text as orderTypeSpraying, so comparing a label against either constant gives
     * the same result.
     */
    public static String orderTypeSampashi = "سمپاشی";
    public static String orderTypeCarwash = "کارواش نانو";
    public static String smsPassword = "YOUR_SMS_PASSWORD";
    public static String smsUsername = "YOUR_SMS_USERNAME";
    /**
     * Fixed key strings: changing any value changes the key under which data is saved or looked up
     * with it, so the writer and reader must use the same constant.
     */
    public static String customerMobile = "user-mobile";
    public static String orderType = "order_type";
    public static String orderHours = "HouseCleaning Order Hours";
    public static String sampashiMeter = "Meter of Spraying";
    public static String sampashiType = "Sampashi Type";
    public static String numUnits = "Number of units in floor";
    public static String numFloors = "Number of floors";
    public static String numParkings = "Number of parkings";
    public static String hasCeil = "has Ceil for washing";
    public static String hasWall = "Has wall for washing";
    public static String numCarpetMeters = "Carpet Meters";
    public static String numBlood = "Has Blood";
    public static String numSofa5 = "Has Sofa5";
    public static String numSofa7 = "Has Sofa7";
    public static String numSofa9 = "Has Sofa9";
    public static String numPad1 = "Has Pad1";
    public static String numPad2 = "Has Pad2";
    public static String numVaccumDays = "rent days of vacccum";


    public static String prefName = "com.kiyanpak.com.app.be6a34a32f1c";
    public static String prefHouseCleaning = "com.kiyanpak.com.app.7334f8192ac7";
    public static String prefStairCleaning = "com.kiyanpak.com.app.21310a9282a7";
    public static String prefVaccuum = "com.kiyanpak.com.app.2297847ebd2a";
    public static String prefSampashi = "com.kiyanpak.com.app.1258aeacc153";

    public static String selectedPersonelId = "SelectedPersonelID";
    public static String selectedPersonelName = "SelectedPersonelName";
    public static String totalPrice = "total price";
    public static String showOrders = "ShowPrevOrders" ;
    public static String ayabzahab = "ayabzahab_4457456";
    public static String createdOrderId = "createdorderid" ;



    public static String orderAddressId = "address_id";
    public static String orderAddressValue = "address_value";
    public static String orderDateInMili = "order_dateinmili";
    public static String orderShamsiDate = "order_shamsi_date";
    public static String orderSex = "order_sex";
    public static String orderHour = "order_hour";
    public static String orderHouseCleaningHours = "house_cleaning_hours";

    /**
     * Each city id pairs with the name constant of the same city below.
     */
    public static int karajId = 202;
    public static int isfahanId = 303;
    public static int tehranId = 101;
    public static int shirazId = 404;
    public static String tehranName = "تهران";
    public static String karajName = "کرج";
    public static String isfahanName = "اصفهان";
    public static String shirazName = "شیراز";

    /**
     * Runs the system ping with one packet (-c 1) against the backend host and treats exit status
     * 0 as connected. A non-zero status, an interrupted wait or a failure to start the process all
     * yield false. It blocks the calling thread until ping exits.
     */
    public static boolean internetIsConnected() {
        try {
            String command = "ping -c 1 app.backend.example";
            Process process = Runtime.getRuntime().exec (command);
            try {
                return process.waitFor() == 0;
            } finally {
                // Runs whether waitFor returned or threw, so the ping process is released on both
                // paths.
                process.destroy();
            }
        } catch (Exception e) {
            return false;
        }
    }

    public static void hideKeyboard() {
    }


    /**
     * Negative prices are clamped to zero. Locale.US with %,d groups thousands with commas; e.g.
     * 1500000 becomes "1,500,000" on a new line after the label, followed by the currency word.
     * The text then goes through PersianHelper.toPersianNumber.
     */
    public static String GetPriceText(int aPrice) {
        if (aPrice < 0) {
            aPrice = 0;
        }
        String itemList = String.format(Locale.US, "%s \r\n %,d %s", "هزینه سفارش شما : ", aPrice, "تومان");
        return PersianHelper.toPersianNumber(itemList);
    }

    /**
     * Returns an empty string when price is zero or negative. Otherwise the grouped amount (e.g.
     * 50000 as "50,000") is set inside the fixed fee sentence and passed through
     * PersianHelper.toPersianNumber.
     */
    public static String getAyabZahabText(int price) {
        String text = "";
        if (price > 0) {
            text = String.format(Locale.US, "%s %,d %s", "به دلیل اتمام خدمت بعد از ساعت 8 شب مبلغ", price, "تومان بابت هزینه ایاب و ذهاب به مبلغ سفارش اضافه می گردد.");
            text = PersianHelper.toPersianNumber(text);
        }
        return text;
    }

}
