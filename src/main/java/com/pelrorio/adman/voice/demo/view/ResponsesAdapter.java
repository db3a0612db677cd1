/*
 * List adapter rendering each VoiceResponse as example phrases for its action, taken from a fixed
 * table. The phrases are joined with " / ", so action "skip" shows "Skip / Next"; any action
 * missing from the table shows "?". Rows reuse convertView and the shared item layout, whose
 * action text is set but kept hidden.
 */
package com.pelrorio.adman.voice.demo.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelrorio.adman.voice.VoiceResponse;
import com.pelrorio.adman.voice.demo.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResponsesAdapter extends ArrayAdapter<VoiceResponse> {
	private static final String DELIMITER = " / ";
	/**
	 * Keys must match VoiceResponse.action exactly; lookup is case-sensitive.
	 */
	private static final Map<String, String[]> KEYWORDS = new HashMap<String, String[]>() {{
		put("skip", new String[] {"Skip", "Next"});
		put("more", new String[] {"Yes", "OK", "Sure", "I’m interested"});
		put("negative", new String[] {"No", "I am not", "I don’t"});
		put("open", new String[] {"Get that app", "Install it"});
	}};

	public ResponsesAdapter(Context context, List<VoiceResponse> list) {
		super(context, 0, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		VoiceResponse response = getItem(position);

		if (convertView == null) {
			// Inflated only when no recycled row is supplied, so every field below must be set on
			// each call to clear old content.
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_response, parent, false);
		}

		TextView actionView = convertView.findViewById(R.id.action);
		// The row displays only the keywords; the action label is filled but never visible.
		actionView.setVisibility(View.GONE);

		TextView keywordsView = convertView.findViewById(R.id.keywords);

		actionView.setText(response.action);

		if (KEYWORDS.containsKey(response.action)) {
			keywordsView.setText(TextUtils.join(DELIMITER, KEYWORDS.get(response.action)));
		} else {
			keywordsView.setText("?");
		}

		return convertView;
	}

}
