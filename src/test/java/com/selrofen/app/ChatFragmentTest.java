/*
 * Drives the Chat tab of a signed-in MainActivity under Robolectric and reads the texts of the
 * RecyclerView's bubbles after Glance.await has run the main looper. Each test first puts an API
 * key into the shared ApiClient profile, or leaves it out, and then opens the tab through the
 * bottom navigation. openChat must come before send, because send counts rows on the page whose
 * history load openChat waited for. Stored history is checked two ways: on screen, by leaving the
 * tab and opening it again, and through ApiClient.messages().
 */
package com.selrofen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChatFragmentTest {

    /**
     * Built for each test by Glance.main, which also registers a new account, so every test starts
     * with an empty history.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Drops any session the client cached in an earlier test before the new account signs in.
        Glance.server();
        activity = Glance.main().get();
    }

    @Test
    public void sentMessageGetsStreamedReplyKeptInHistoryUntilCleared() throws Exception {
        // The key is saved before the page opens, because the page reads it in the background;
        // until it has loaded, send's taps only show the need-key hint.
        ApiClient.get().saveProfile(new JSONObject().put("api_key", "sk-chat-1"));
        View page = openChat();
        EditText input = page.findViewById(R.id.chat_input);
        send(page, "早上好呀");
        assertEquals("早上好呀", bubbles(page).get(0));
        // The input is emptied once the message is taken, while the reply is still on its way.
        assertEquals("", input.getText().toString());
        String reply = "收到：「早上好呀」。这句话有 4 个字，倒过来是「呀好上早」。";
        // While streaming the bubble holds the status alone or the reply so far, never both.
        Glance.await("streamed reply", () -> {
            List<String> now = bubbles(page);
            String shown = now.size() > 1 ? now.get(1) : "";
            // Every poll checks the partial state, and a wrong text fails at once with that text
            // as the message. With only the user's bubble, shown is "" and reply.startsWith("")
            // holds; the second bubble may show the thinking status or any prefix of the final
            // reply, but never the two together.
            assertTrue(shown, shown.equals("正在思考…") || reply.startsWith(shown));
            return now.equals(Arrays.asList("早上好呀", reply));
        });
        // Send must be enabled again once the stream has ended.
        assertTrue(page.findViewById(R.id.chat_send).isEnabled());

        // A fresh page proves both messages were stored, not just held by the old views.
        View reloaded = reopenChat();
        Glance.await("history", () -> bubbles(reloaded).equals(Arrays.asList("早上好呀", reply)));
        assertEquals(View.GONE, reloaded.findViewById(R.id.chat_empty).getVisibility());

        reloaded.findViewById(R.id.chat_clear).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Glance.await("cleared", () -> bubbles(reloaded).isEmpty()
                && reloaded.findViewById(R.id.chat_empty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, reloaded.findViewById(R.id.chat_clear).getVisibility());
        // Clearing also empties what ApiClient reports, not only the screen.
        assertEquals(0, ApiClient.get().messages().getJSONArray("messages").length());
    }

    @Test
    public void sendWithoutKeyKeepsTextAndOffersSettings() throws Exception {
        View page = openChat();
        EditText input = page.findViewById(R.id.chat_input);
        input.setText("你好");
        page.findViewById(R.id.chat_send).performClick();
        // A fixed idle, because nothing is expected beyond the hint; await would have no end state
        // to wait for.
        Glance.idle(100);
        assertEquals(activity.getString(R.string.chat_need_key), Glance.snackbar(activity));
        assertEquals("你好", input.getText().toString());
        assertTrue(bubbles(page).isEmpty());

        // The snackbar's action switches to Settings, and the bottom navigation's selection
        // follows it.
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Glance.idle(100);
        assertTrue(Glance.page(activity) instanceof SettingsFragment);
        assertEquals(R.id.tab_settings, ((BottomNavigationView) activity.findViewById(R.id.bottom_nav)).getSelectedItemId());
    }

    @Test
    public void keyChangedElsewhereGetsTheServiceErrorInTheBubble() throws Exception {
        ApiClient.get().saveProfile(new JSONObject().put("api_key", "sk-old"));
        View page = openChat();
        send(page, "1+2");
        Glance.await("first reply", () -> bubbles(page).size() == 2 && bubbles(page).get(1).equals("1 + 2 = 3"));
        // The key changes after the first exchange, so the second request goes out with a key that
        // differs from the first.
        ApiClient.get().saveProfile(new JSONObject().put("api_key", "sk-new"));

        send(page, "3*4");
        // Two bubbles per exchange; the fourth holds the service's invalid-key text in place of a
        // reply.
        Glance.await("error reply", () -> bubbles(page).size() == 4
                && bubbles(page).get(3).equals("API Key 无效，请在设置里检查。"));
        assertTrue(page.findViewById(R.id.chat_send).isEnabled());
        // Only the first exchange's two messages are stored; the failed one adds none.
        assertEquals(2, ApiClient.get().messages().getJSONArray("messages").length());
    }

    /** Types and taps send; the key loads in the background, until then a tap only shows the hint. */
    private static void send(View page, String text) {
        RecyclerView list = page.findViewById(R.id.chat_list);
        // The count is taken before typing. While the adapter has not grown, each poll taps again,
        // because a tap made before the key has loaded is lost. Once a bubble is added no further
        // tap is made, so the text goes out once.
        int before = list.getAdapter().getItemCount();
        ((EditText) page.findViewById(R.id.chat_input)).setText(text);
        Glance.await("user bubble", () -> {
            if (list.getAdapter().getItemCount() == before) page.findViewById(R.id.chat_send).performClick();
            return bubbles(page).size() > before;
        });
    }

    private View openChat() {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.tab_chat);
        Glance.idle(100);
        View page = Glance.page(activity).requireView();
        // The history load is done when the empty view is visible or at least one bubble is
        // present.
        Glance.await("history loaded", () -> page.findViewById(R.id.chat_empty).getVisibility() == View.VISIBLE
                || !bubbles(page).isEmpty());
        return page;
    }

    /** Back to Device and to Chat again: a new page that loads the history afresh. */
    private View reopenChat() {
        activity.onBackPressed();
        // Lets the Back transaction finish before the Chat tab is selected again.
        Glance.idle(100);
        return openChat();
    }

    /** The texts of the bubbles on screen, top to bottom. */
    private static List<String> bubbles(View page) {
        RecyclerView list = page.findViewById(R.id.chat_list);
        List<String> out = new ArrayList<>();
        // Reads only the attached child views, so rows scrolled off screen are left out; send
        // counts with getItemCount instead.
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(Glance.text(list.getChildAt(i), R.id.bubble_text));
        }
        return out;
    }
}
