package net.norvotra.android.host;

import android.view.View;
import android.widget.TextView;

import net.norvotra.android.MainActivity;
import net.norvotra.android.R;
import net.norvotra.server.NewsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): runs the news server stand-in and the app in its host, from the launcher
 * intent to the news list, prints what the screen shows and stops. Not one of the tests: run it
 * with mvn test -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        NewsServer server = NewsServer.launch();
        try {
            MainActivity main = Host.launch(null);
            StringBuilder screen = new StringBuilder("\n== " + main.getString(R.string.app_name) + " ==\n");
            screen.append("タブ: ").append(String.join(" | ", Host.tabs(main))).append('\n');
            for (View row : Host.rows(main)) {
                screen.append("・").append(((TextView) row.findViewById(R.id.topText)).getText())
                        .append("（").append(((TextView) row.findViewById(R.id.media)).getText()).append("）\n");
            }
            System.out.println(screen);
        } finally {
            server.stop();
        }
    }
}
