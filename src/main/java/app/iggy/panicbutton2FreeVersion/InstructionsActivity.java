package app.iggy.panicbutton2FreeVersion;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.iggy.panicbutton2FreeVersion.Common.Common;
import app.iggy.panicbutton2FreeVersion.Fragment.InstructionPart1Fragment;
import app.iggy.panicbutton2FreeVersion.Fragment.InstructionPart2Fragment;

/**
 * The launcher. On the first opening it shows the instruction pages, the second of which saves the
 * alert message; afterwards, and on every later opening, it goes straight to the main screen.
 */
public class InstructionsActivity extends AppCompatActivity {

    private static final String PAGE = "page";

    private int page = 0;
    private Button btn_next;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences(Common.FIRST_TIME_OPENING_APP, MODE_PRIVATE);
        if (!prefs.getBoolean(Common.FIRST_TIME_OPENING_APP_KEY, true)) {
            openMainScreen();
            return;
        }

        setContentView(R.layout.activity_instructions);
        if (savedInstanceState != null) {
            page = savedInstanceState.getInt(PAGE);
        }
        btn_next = findViewById(R.id.btn_next);
        btn_next.setOnClickListener(v -> passToNextPage());
        showPage();
    }

    /**
     * Moves on one page; past the last one the instructions count as read for good.
     */
    public void passToNextPage() {
        page++;
        if (page < 2) {
            showPage();
        } else {
            getSharedPreferences(Common.FIRST_TIME_OPENING_APP, MODE_PRIVATE).edit()
                    .putBoolean(Common.FIRST_TIME_OPENING_APP_KEY, false).commit();
            openMainScreen();
        }
    }

    private void showPage() {
        Fragment fragment = page == 0 ? InstructionPart1Fragment.getInstance()
                : InstructionPart2Fragment.getInstance();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.instructions_container, fragment)
                .commit();
        // The second page moves on with its own save button.
        btn_next.setVisibility(page == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(PAGE, page);
    }

    private void openMainScreen() {
        startActivity(new Intent(this, MainActivityWithNavDrawer.class));
        finish();
    }
}
