/*
 * Backs a list whose rows each show one picture, loaded by Picasso from the string at that
 * position of data. The list's size is the row count, and getItem returns the raw string.
 */
package com.obretro.caminosantiago.LazyAdapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.obretro.caminosantiago.R;
import com.squareup.picasso.Picasso;

import java.util.List;

/** Una fila por juego, con su imagen de menú. */
public class LazyAdapter_Listados extends BaseAdapter {

	private Activity activity;
	private List<String> data;

	public LazyAdapter_Listados(Activity a, List<String> d) {
		activity = a;
		data = d;
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (vi == null)
			vi = LayoutInflater.from(activity).inflate(R.layout.tabla_listados, parent, false);

		ImageView imagen = (ImageView) vi.findViewById(R.id.imagen);
		// The picture is set on every call, recycled rows included, so a reused view never keeps
		// the previous row's picture.
		Picasso.get().load(data.get(position)).into(imagen);
		return vi;
	}
}
