/*
 * Holds a settings action string shared between screens, accepted only while the application's NFC
 * flag is set, plus a public clear value.
 */
package com.valvodex.companion.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.valvodex.companion.MyApplication;

public class SharedViewModel extends ViewModel {
    private final MutableLiveData<String> settingsAction = new MutableLiveData<>();
    public final MutableLiveData<String> clear = new MutableLiveData<>();

    /**
     * Outside an NFC connection the action is dropped; setValue must be called on the main thread.
     */
    public void setSettingsAction(String action) {

        if (MyApplication.isNfc){
            settingsAction.setValue(action);
        }else {
            return;
        }

    }

    public LiveData<String> getSettingsAction() {
        return settingsAction;
    }


}
