/*
 * Binds TeleSenaItem entries to list rows, showing each entry's title and image in the
 * tele_sena_item_view layout and applying FontHelper fonts to the row.
 */
package com.dorrevo.bikerace.telesena;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevo.bikerace.activities.FontHelper;
import com.xinggang.motofree.R;

import java.util.List;

public class TeleSenaAdapter extends ArrayAdapter<TeleSenaItem> {

	public TeleSenaAdapter(Context context, List<TeleSenaItem> objects) {
		// Resource id 0 is passed because getView inflates its own layout rather than relying on
		// the adapter's default one.
		super(context, 0, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final TeleSenaItem item = getItem(position);

		// A recycled row is reused as is, and the code below still sets its title, image and fonts
		// on every call.
		if (convertView == null) {
			final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent, so the layout params on the root of that layout are not
			// resolved against the list.
			convertView = inflater.inflate(R.layout.tele_sena_item_view, null);
		}

		final TextView tvTitle = (TextView) convertView.findViewById(R.id.TeleSena_ItemView_Name);
		final ImageView ivImage = (ImageView) convertView.findViewById(R.id.TeleSena_ItemView_Image);

		tvTitle.setText(item.getTitle());
		ivImage.setImageResource(item.getImageResource());

		FontHelper.applyFontsPadded(getContext(), convertView);

		return convertView;
	}
}
