/*
 * Fragment whose whole view is the fragment_onboarding2 layout; it has no state or logic of its
 * own.
 */
package com.valvodex.companion.ui.onboarding.items;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.valvodex.companion.R;

public class OnboardingFragment2 extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_onboarding2, container, false);
    }
}
