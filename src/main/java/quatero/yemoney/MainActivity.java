package quatero.yemoney;

import androidx.appcompat.app.AppCompatActivity;

/** A screen of the larger program; its manifest label is its title. */
public class MainActivity extends AppCompatActivity {
}
