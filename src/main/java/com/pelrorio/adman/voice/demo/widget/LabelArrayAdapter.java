/*
 * An ArrayAdapter whose collapsed and drop-down rows both pass through setLabel, so the caller's
 * ItemLabel replaces the item's toString text in either place.
 */
package com.pelrorio.adman.voice.demo.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Spinner adapter that shows each item by the label the caller gives for it.
 */
public class LabelArrayAdapter<T> extends ArrayAdapter<T> {

	public interface ItemLabel<T> {
		String getLabel(T item);
	}

	private final ItemLabel<T> label;

	public LabelArrayAdapter(Context context, T[] items, ItemLabel<T> label) {
		super(context, android.R.layout.simple_spinner_item, items);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.label = label;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return setLabel(position, super.getView(position, convertView, parent));
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return setLabel(position, super.getDropDownView(position, convertView, parent));
	}

	/**
	 * The cast holds for the platform simple_spinner layouts set in the constructor, whose root is
	 * a TextView; a resource with another root would throw ClassCastException.
	 */
	private View setLabel(int position, View view) {
		((TextView) view).setText(label.getLabel(getItem(position)));
		return view;
	}
}
