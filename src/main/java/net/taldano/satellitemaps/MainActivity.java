/*
 * Hosts both tabs in one container: both fragments are added once in onCreate and the Mine
 * fragment starts hidden. From then on the tab bar only shows one fragment and hides the other, so
 * neither is rebuilt on a switch. The home WebView keeps its loaded page across switches.
 */
package net.taldano.satellitemaps;

import android.os.Bundle;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * Launcher: the Home tab (HomeFragment) and the "Mine" tab (SetFragment), switched by the tab bar.
 */
public class MainActivity extends AppCompatActivity {

    private final Fragment homeFragment = new HomeFragment();
    private final Fragment setFragment = new SetFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Using add, not replace, keeps both fragment views alive, so switching back to Home does
        // not reload the map.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, homeFragment)
                .add(R.id.container, setFragment)
                .hide(setFragment)
                .commit();

        RadioGroup tabBar = findViewById(R.id.tabBar);
        tabBar.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than tabHome shows the Mine fragment.
                boolean home = checkedId == R.id.tabHome;
                getSupportFragmentManager().beginTransaction()
                        .show(home ? homeFragment : setFragment)
                        .hide(home ? setFragment : homeFragment)
                        .commit();
            }
        });
    }
}
