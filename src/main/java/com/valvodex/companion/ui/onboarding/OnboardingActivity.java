/*
 * Runs a three-page introductory pager and, when the user finishes or skips it, stores false
 * through saveShowOnboarding and opens MainActivity. onCreate wires the next arrow and the skip
 * text, then initViewPager fills the adapter with three fragment pages and binds three dot images
 * whose highlight follows the selected page. The next arrow moves forward one page at a time, and
 * on the last page it takes the same exit as skip.
 */
package com.valvodex.companion.ui.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.valvodex.companion.R;
import com.valvodex.companion.ui.main.MainActivity;
import com.valvodex.companion.ui.onboarding.adapter.ViewPagerAdapter;
import com.valvodex.companion.ui.onboarding.items.OnboardingFragment1;
import com.valvodex.companion.ui.onboarding.items.OnboardingFragment2;
import com.valvodex.companion.ui.onboarding.items.OnboardingFragment3;
import com.valvodex.companion.utils.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.List;

public class OnboardingActivity extends AppCompatActivity {
    private ViewPagerAdapter mAdapter;
    private ViewPager2 vp2Onboarding;
    /**
     * Dot images in page order. Dot i is highlighted when page i is selected, so this list needs
     * as many entries as the adapter has pages.
     */
    private List<ImageView> indicators;

    private SharedPreferencesHelper spHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.gray_background));

        spHelper = new SharedPreferencesHelper(this);

        vp2Onboarding = findViewById(R.id.vp2_onboarding);

        ImageView ivOnboardingNext = findViewById(R.id.iv_onboarding_next);
        TextView tvSkip = findViewById(R.id.tv_onboarding_skip);

        // Both the next arrow on the last page and the skip text lead to finishOnboarding.
        ivOnboardingNext.setOnClickListener(v -> onNextClicked());

        tvSkip.setOnClickListener(v -> finishOnboarding());

        initViewPager();
    }

    private void initViewPager() {
        mAdapter = new ViewPagerAdapter(this);

        List<Fragment> fragments = new ArrayList<>();
        fragments.add(new OnboardingFragment1());
        fragments.add(new OnboardingFragment2());
        fragments.add(new OnboardingFragment3());

        mAdapter.setFragments(fragments);

        vp2Onboarding.setAdapter(mAdapter);

        indicators = new ArrayList<>();
        indicators.add(findViewById(R.id.iv_onboarding_dot_1));
        indicators.add(findViewById(R.id.iv_onboarding_dot_2));
        indicators.add(findViewById(R.id.iv_onboarding_dot_3));

        vp2Onboarding.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                for (int i = 0; i < indicators.size(); i++) {
                    // For example, with position 1, dot 1 gets the selected drawable and dots 0
                    // and 2 get the plain one.
                    int icon = (i == position) ? R.drawable.ic_indicator_selected : R.drawable.ic_indicator;
                    indicators.get(i).setImageResource(icon);
                }
            }
        });
    }

    private void onNextClicked() {
        int currentItem = vp2Onboarding.getCurrentItem();
        // With three pages, items 0 and 1 move forward one page, and item 2 equals getItemCount()
        // - 1, so it finishes instead.
        if (currentItem < mAdapter.getItemCount() - 1) {
            vp2Onboarding.setCurrentItem(currentItem + 1);
        } else if (currentItem == mAdapter.getItemCount() - 1) {
            finishOnboarding();
        }
    }

    private void finishOnboarding() {
        // The preference is written before MainActivity starts, and finish() removes this activity
        // so that back does not return to it.
        spHelper.saveShowOnboarding(false);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
