package com.eldevia.app.activities.orders;

/**
 * A stair cleaning order shows the same details, worker, cancel and rating as a house cleaning one.
 */
public class ViewStairCleaningOrderActivity extends ViewHouseCleaningOrderActivity {
}
