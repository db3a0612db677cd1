/*
 * Lists voice responses, one row per response, each showing its action and the phrases that
 * trigger it. Actions found in the fixed KEYWORDS table show all of their listed phrases in table
 * order. Any other action shows up to KEYWORDS_LIMIT of the response's own keywords, picked at
 * random.
 */
package com.pelrorio.adman.voice.demo;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelrorio.adman.voice.VoiceResponse;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResponsesAdapter extends ArrayAdapter<VoiceResponse> {
    private static final Map<String, String[]> KEYWORDS = new HashMap<String, String[]>() {
        {
            put("skip", new String[]{
                    "Skip",
            });
            put("more", new String[]{
                    "Tell me more",
                    "I'am interested",
                    "Yes",
            });
            put("negative", new String[]{
                    "Not interested",
                    "No",
                    "I don't",
            });
            put("open", new String[]{
                    "Open link",
                    "Download",
                    "Open it",
            });
        }
    };
    private static final int KEYWORDS_LIMIT = 3;

    public ResponsesAdapter(Context context, List<VoiceResponse> objects) {
        super(context, 0, objects);
    }

    private static String formatKeywords(String[] keywords) {
        // Arrays.asList is backed by the given array, so the shuffle reorders the response's
        // keywords array itself. subList then takes the first min(size, 3), for example 3 of 5
        // keywords or both of 2, joined one per line.
        List<String> result = Arrays.asList(keywords);
        Collections.shuffle(result);
        return TextUtils.join("\n", result.subList(0, Math.min(result.size(), KEYWORDS_LIMIT)));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VoiceResponse response = getItem(position);

        // Rows are recycled: a passed-in view is reused and only its two text fields are
        // rewritten.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_response, parent, false);
        }

        TextView actionView = convertView.findViewById(R.id.action);
        TextView keywordsView = convertView.findViewById(R.id.keywords);

        actionView.setText(response.action);

        // Table phrases are joined unshuffled and without the limit, so "more" and "open" always
        // show their three phrases in the listed order.
        if (KEYWORDS.containsKey(response.action)) {
            keywordsView.setText(TextUtils.join("\n", KEYWORDS.get(response.action)));
        } else {
            keywordsView.setText(formatKeywords(response.keywords));
        }

        return convertView;
    }
}
