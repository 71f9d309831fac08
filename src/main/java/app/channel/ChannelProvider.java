package app.channel;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ChannelProvider {
    /**
     * The first line of the asset file "channel", or null when the app ships none.
     */
    public static String readChannelId(Context context) {
        // A missing asset throws IOException and gives null; an empty file also gives null, from
        // readLine.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("channel")))) {
            return reader.readLine();
        } catch (IOException e) {
            return null;
        }
    }
}
