/*
 * Shows one chat conversation. When the view is created it fetches the stored messages and,
 * separately, the API key and model id through the activity's ApiClient, using Ui.run background
 * tasks. Sending a message appends a user bubble and an empty assistant bubble, and records the
 * assistant bubble's position in pendingIndex. The reply then streams into that bubble through
 * StreamListener callbacks until onDone or onError calls finishStream. The streaming flag and
 * pendingIndex link onSendClicked to those callbacks, and refreshEmpty toggles the empty label and
 * clear button from the adapter's item count.
 */
package com.selrofen.app;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chat tab: message list on top, input bar on the bottom, clear button in the header.
 *
 * Messages are loaded from the server; a sent message's reply streams into an assistant bubble
 * as it arrives.
 */
public class ChatFragment extends Fragment {

    private RecyclerView listView;
    private ChatAdapter adapter;
    private TextView empty;
    private TextInputEditText input;
    private FloatingActionButton send;
    private Button clear;

    /**
     * Empty until loadContext succeeds. While it is empty, onSendClicked sends nothing and shows a
     * snackbar whose action opens settings.
     */
    private String apiKey = "";
    private String model = "";

    /**
     * True from the moment a message is queued until finishStream runs. While it is set, send taps
     * and IME send actions are ignored, so only one reply streams at a time.
     */
    private boolean streaming;
    /**
     * Adapter position of the assistant bubble receiving the current stream, or -1 when there is
     * none. The adapter's index checks turn updates aimed at -1 into no-ops.
     */
    private int pendingIndex = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        return inflater.inflate(R.layout.fragment_chat, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle saved) {
        listView = view.findViewById(R.id.chat_list);
        empty = view.findViewById(R.id.chat_empty);
        input = view.findViewById(R.id.chat_input);
        send = view.findViewById(R.id.chat_send);
        clear = view.findViewById(R.id.chat_clear);

        adapter = new ChatAdapter();
        LinearLayoutManager lm = new LinearLayoutManager(requireContext());
        // Stacking from the end keeps a short conversation pinned to the bottom, next to the input
        // bar.
        lm.setStackFromEnd(true);
        listView.setLayoutManager(lm);
        listView.setAdapter(adapter);

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSendClicked();
            }
        });
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME send action is consumed; returning false for any other action lets
                // the default handling run.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    onSendClicked();
                    return true;
                }
                return false;
            }
        });
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmClear();
            }
        });

        // The two loads run independently, so the message list may appear before the key and model
        // have arrived.
        loadMessages();
        loadContext();
    }

    private MainActivity main() {
        return (MainActivity) requireActivity();
    }

    private void loadContext() {
        final ApiClient api = main().api();
        // Fetches the key and the profile's config.model_id together off the main thread. A
        // profile without a config object yields an empty model string.
        Ui.run(new Ui.Task<String[]>() {
            @Override
            public String[] run() throws Exception {
                String key = api.apiKey();
                JSONObject state = api.profile();
                JSONObject cfg = state.optJSONObject("config");
                return new String[] { key, cfg != null ? cfg.optString("model_id", "") : "" };
            }
        }, new Ui.Done<String[]>() {
            @Override
            public void onResult(String[] v, Exception e) {
                // Failures are dropped without a message, which leaves apiKey empty so a later
                // send shows the need-key prompt.
                if (v == null || e != null) {
                    return;
                }
                apiKey = v[0] != null ? v[0] : "";
                model = v[1] != null ? v[1] : "";
            }
        });
    }

    private void loadMessages() {
        final ApiClient api = main().api();
        Ui.run(new Ui.Task<List<Msg>>() {
            @Override
            public List<Msg> run() throws Exception {
                JSONObject data = api.messages();
                List<Msg> out = new ArrayList<>();
                JSONArray arr = data.optJSONArray("messages");
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject m = arr.optJSONObject(i);
                        if (m == null) {
                            continue;
                        }
                        // Entries lacking a role default to assistant and entries lacking content
                        // to an empty string. Array slots that are not objects are skipped.
                        out.add(new Msg(m.optString("role", "assistant"), m.optString("content", "")));
                    }
                }
                return out;
            }
        }, new Ui.Done<List<Msg>>() {
            @Override
            public void onResult(List<Msg> v, Exception e) {
                // The fragment may have been detached by the time the background task finishes,
                // and its views would no longer be shown.
                if (!isAdded()) {
                    return;
                }
                if (e != null) {
                    // On failure the empty label doubles as the error display.
                    empty.setVisibility(View.VISIBLE);
                    empty.setText(ApiClient.describe(e));
                    return;
                }
                adapter.setItems(v != null ? v : new ArrayList<Msg>());
                refreshEmpty();
                scrollToEnd();
            }
        });
    }

    // ---- sending ----

    private void onSendClicked() {
        if (streaming) {
            return;
        }
        // Trimming means whitespace-only input counts as empty, so nothing is sent.
        String text = input.getText() == null ? "" : input.getText().toString().trim();
        if (text.isEmpty()) {
            return;
        }
        if (TextUtils.isEmpty(apiKey)) {
            Ui.error(main().snackAnchor(), getString(R.string.chat_need_key), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    main().openSettings();
                }
            });
            return;
        }

        input.setText("");
        Ui.hideKeyboard(input);

        adapter.append(new Msg("user", text));
        // The empty assistant bubble directly follows the user message, so its index is itemCount
        // - 1. For example, with 4 existing messages the user message lands at 4 and pendingIndex
        // becomes 5.
        adapter.append(new Msg("assistant", ""));
        pendingIndex = adapter.getItemCount() - 1;
        refreshEmpty();
        scrollToEnd();

        streaming = true;
        send.setEnabled(false);

        JSONObject payload;
        try {
            payload = new JSONObject();
            payload.put("api_key", apiKey);
            payload.put("model", model);
            // Only the newly typed message goes into messages; earlier history is not added to the
            // payload.
            JSONArray messages = new JSONArray();
            JSONObject m = new JSONObject();
            m.put("role", "user");
            m.put("content", text);
            messages.put(m);
            payload.put("messages", messages);
        } catch (Exception e) {
            // Restores the send controls so another attempt can be made.
            streaming = false;
            send.setEnabled(true);
            return;
        }

        main().api().streamChat(payload, new ApiClient.StreamListener() {
            @Override
            public void onDelta(String text) {
                // Each chunk is concatenated onto the pending bubble's text. The first non-empty
                // chunk hides any status placeholder, because binding shows the placeholder only
                // while the text is empty.
                adapter.appendTo(pendingIndex, text);
                scrollToEnd();
            }

            @Override
            public void onStatus(String message) {
                // Only shown while the reply bubble is still empty.
                adapter.setPlaceholder(pendingIndex, message);
            }

            @Override
            public void onDone(JSONObject result) {
                String reply = result.optString("reply", "");
                // A non-empty final reply overwrites the streamed text, so the bubble ends with
                // the complete answer. An empty reply keeps what was streamed.
                if (!reply.isEmpty()) {
                    adapter.replace(pendingIndex, reply);
                }
                finishStream();
            }

            @Override
            public void onError(String message) {
                // The error message replaces any partial text already streamed into the bubble.
                adapter.replace(pendingIndex, message);
                finishStream();
            }
        });
    }

    private void finishStream() {
        streaming = false;
        // The views may be gone if the fragment was detached during the stream; the flags are
        // reset either way.
        if (isAdded()) {
            send.setEnabled(true);
        }
        pendingIndex = -1;
    }

    // ---- clear ----

    private void confirmClear() {
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.chat_clear_title)
                .setMessage(R.string.chat_clear_body)
                .setNegativeButton(R.string.action_cancel, null)
                .setPositiveButton(R.string.chat_clear, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int w) {
                        doClear();
                    }
                })
                .show();
    }

    private void doClear() {
        // The server-side clear runs first, and the local list is emptied only after it succeeds.
        // A failed request therefore leaves the visible history intact and shows a snackbar.
        final ApiClient api = main().api();
        Ui.run(new Ui.Task<Void>() {
            @Override
            public Void run() throws Exception {
                api.clearMessages();
                return null;
            }
        }, new Ui.Done<Void>() {
            @Override
            public void onResult(Void v, Exception e) {
                if (!isAdded()) {
                    return;
                }
                if (e != null) {
                    Ui.error(main().snackAnchor(), ApiClient.describe(e), null);
                    return;
                }
                adapter.setItems(new ArrayList<Msg>());
                refreshEmpty();
            }
        });
    }

    private void refreshEmpty() {
        boolean has = adapter.getItemCount() > 0;
        empty.setVisibility(has ? View.GONE : View.VISIBLE);
        // The clear button is offered only when there are messages to clear.
        clear.setVisibility(has ? View.VISIBLE : View.GONE);
    }

    private void scrollToEnd() {
        // With no items the target position would be -1, which is not a valid position.
        if (adapter.getItemCount() == 0) {
            return;
        }
        // Posting defers the scroll until the pending adapter change has been processed, so the
        // new last item exists when scrolling starts.
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.smoothScrollToPosition(adapter.getItemCount() - 1);
            }
        });
    }

    // ---- one message ----

    private static final class Msg {
        final String role;
        /**
         * Mutable because streamed chunks and the final reply are written into it after creation.
         */
        String text;
        /** Shown only while text is empty, so the first delta takes its place. */
        String placeholder = "";

        Msg(String role, String text) {
            this.role = role;
            this.text = text;
        }

        boolean isUser() {
            return "user".equals(role);
        }
    }

    private final class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.Holder> {

        /**
         * Owned by the adapter; setItems copies entries into it rather than keeping the caller's
         * list.
         */
        private final List<Msg> items = new ArrayList<>();

        void setItems(List<Msg> next) {
            items.clear();
            items.addAll(next);
            notifyDataSetChanged();
        }

        void append(Msg m) {
            items.add(m);
            notifyItemInserted(items.size() - 1);
        }

        void appendTo(int index, String more) {
            // A null chunk is ignored, as is any out-of-range index, including -1.
            if (index < 0 || index >= items.size() || more == null) {
                return;
            }
            items.get(index).text = items.get(index).text + more;
            notifyItemChanged(index);
        }

        void replace(int index, String text) {
            if (index < 0 || index >= items.size()) {
                return;
            }
            items.get(index).text = text;
            notifyItemChanged(index);
        }

        void setPlaceholder(int index, String text) {
            // Status updates are ignored once the bubble has text, which matches the binding rule
            // in onBindViewHolder.
            if (index < 0 || index >= items.size() || !items.get(index).text.isEmpty()) {
                return;
            }
            items.get(index).placeholder = text;
            notifyItemChanged(index);
        }

        @Override
        public int getItemViewType(int position) {
            // View type 1 is used only for the user role; every other role, including unknown
            // ones, gets the assistant layout.
            return items.get(position).isUser() ? 1 : 0;
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            int layout = viewType == 1 ? R.layout.item_chat_user : R.layout.item_chat_assistant;
            View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
            return new Holder(v);
        }

        @Override
        public void onBindViewHolder(Holder h, int position) {
            Msg m = items.get(position);
            h.text.setText(m.text.isEmpty() ? m.placeholder : m.text);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        final class Holder extends RecyclerView.ViewHolder {
            final TextView text;

            Holder(View v) {
                super(v);
                text = v.findViewById(R.id.bubble_text);
                // Bubbles are capped at 80% of the screen width; on a 1080-pixel-wide display that
                // is 864 pixels.
                text.setMaxWidth(Math.round(v.getResources().getDisplayMetrics().widthPixels * 0.8f));
            }
        }
    }
}
