/*
 * Backs a list of bonus rows from two parallel lists: each position takes its caption from textos
 * and its picture source from imagenes. The caption uses a bold font that is loaded once in the
 * constructor. Rows are recycled, so getView rewrites both the text and the image on every call.
 */
package com.obretro.caminosantiago.LazyAdapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obretro.caminosantiago.R;
import com.squareup.picasso.Picasso;

import java.util.List;

/** Una fila por objeto de bonus, con su texto y su imagen. */
public class LazyAdapter_Bonus extends BaseAdapter {

	private Activity activity;
	/**
	 * The row count comes from this list, so imagenes needs at least as many entries or getView
	 * fails at the same index.
	 */
	private List<String> textos;
	private List<String> imagenes;
	private Typeface font;

	public LazyAdapter_Bonus(Activity a, List<String> t, List<String> i) {
		activity = a;
		textos = t;
		imagenes = i;
		font = Typeface.createFromAsset(a.getAssets(), "fonts/bariol_bold.otf");
	}

	public int getCount() {
		return textos.size();
	}

	public Object getItem(int position) {
		return textos.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (vi == null)
			vi = LayoutInflater.from(activity).inflate(R.layout.tabla_bonus, parent, false);

		TextView texto = (TextView) vi.findViewById(R.id.t1);
		texto.setTypeface(font);
		texto.setText(textos.get(position));
		ImageView imagen = (ImageView) vi.findViewById(R.id.imagen);
		Picasso.get().load(imagenes.get(position)).into(imagen);
		return vi;
	}
}
