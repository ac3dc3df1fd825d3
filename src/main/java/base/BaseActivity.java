package base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The base of the app's list screens.
 */
public abstract class BaseActivity extends AppCompatActivity {
}
