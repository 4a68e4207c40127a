/*
 * Hosts three fragments (new order, orders and profile) in one container and switches between them
 * from the bottom navigation, with every switch going through setFragment as a replace. A fresh
 * start shows new order, and the Helper.showOrders intent extra selects the orders tab through the
 * same listener. When the activity is recreated, the fragment state restored by the fragment
 * manager is left as it is.
 */
package com.eldevia.app.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.eldevia.app.R;
import com.eldevia.app.classes.Helper;
import com.eldevia.app.fragments.NewOrderFragment;
import com.eldevia.app.fragments.OrdersFragment;
import com.eldevia.app.fragments.ProfileFragment;

import java.lang.reflect.Field;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    private BottomNavigationView bottomNavigation;
    FrameLayout  frameLayout;
    /**
     * Each instance is created once per onCreate and reused on every tab switch.
     */
    OrdersFragment ordersFragment;
    NewOrderFragment newOrderFragment;
    private Fragment fragment ;
    ProfileFragment profileFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        frameLayout = findViewById(R.id.main_container);
        bottomNavigation = findViewById(R.id.navigation);

        ordersFragment=new OrdersFragment();
        newOrderFragment=new NewOrderFragment();
        profileFragment=new ProfileFragment();

        // new order is shown by default; a recreated screen keeps the tab it had
        if (savedInstanceState == null)
            setFragment(newOrderFragment);

        // Returning true marks the tapped item as selected.
        bottomNavigation.setOnNavigationItemSelectedListener(item -> {
            switch (item.getItemId()) {
                case R.id.navigation_new:
                    setFragment(newOrderFragment);
                    break;
                case R.id.navigation_orders:
                    setFragment(ordersFragment);
                    break;
                case R.id.navigation_profile:
                    setFragment(profileFragment);
                    break;
            }
            return true;
        });

        boolean show = getIntent().getBooleanExtra(Helper.showOrders, false);
        if (show && savedInstanceState == null) {
            // setSelectedItemId fires the listener above, so the orders fragment replaces the
            // new-order fragment committed just before.
            bottomNavigation.setSelectedItemId(R.id.navigation_orders);
        }

    }

    /**
     * replace removes whatever the container currently holds. The transaction is committed
     * asynchronously and is not added to the back stack, so pressing back leaves the activity
     * instead of returning to a previous tab.
     */
    private void setFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.main_container, fragment);
        fragmentTransaction.commit();
    }

    @SuppressLint("RestrictedApi")
    private void disableShiftMode(BottomNavigationView view) {
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) view.getChildAt(0);
        try {
            Field shiftingMode = menuView.getClass().getDeclaredField("mShiftingMode");
            shiftingMode.setAccessible(true);
            shiftingMode.setBoolean(menuView, false);
            // Only the accessibility flag is restored; the false value already written stays.
            shiftingMode.setAccessible(false);
            for (int i = 0; i < menuView.getChildCount(); i++) {
                BottomNavigationItemView item = (BottomNavigationItemView) menuView.getChildAt(i);
                //noinspection RestrictedApi
                item.setShifting(false);
                // set once again checked value, so view will be updated
                //noinspection RestrictedApi
                item.setChecked(item.getItemData().isChecked());
            }
        } catch (NoSuchFieldException e) {
            Log.e("BNVHelper", "Unable to get shift mode field", e);
        } catch (IllegalAccessException e) {
            Log.e("BNVHelper", "Unable to change value of shift mode", e);
        }
    }
}
