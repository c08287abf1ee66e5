/*
 * Shows the app's preference screen, built from the preference XML, on a white background. When
 * the screen stops, it asks the hosting MainActivity to apply the settings, so changes take effect
 * as the user leaves it.
 */
package app.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.PreferenceFragmentCompat;

import com.blogspot.fentaro.familytree.MainActivity;
import com.blogspot.fentaro.familytree.R;

public class SettingsFragment extends PreferenceFragmentCompat {
    public SettingsFragment() {
    }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        this.setPreferencesFromResource(R.xml.preference, rootKey);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // change background color to white
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The view from super is used as is, with only its background color changed.
        view.setBackgroundColor(Color.WHITE);
        return view;
    }

    @Override
    public final void onStop() {
        // applySettings runs before super.onStop, and only when the host is MainActivity.
        if (this.getActivity() instanceof MainActivity) {
            ((MainActivity) this.getActivity()).applySettings();
        }
        super.onStop();
    }
}
