/*
 * Passes a fragment chosen by one screen to observers of showFragment; postValue lets any thread
 * ask, and the value reaches observers on the main thread.
 */
package com.valvodex.companion.viewmodel;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class MainViewModel extends ViewModel {
    public MutableLiveData<Fragment> showFragment = new MutableLiveData<>();


    public void askShowFragment(Fragment fragment) {
        showFragment.postValue(fragment);
    }
}
