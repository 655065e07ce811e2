/*
 * Sends form fields by a blocking HTTP POST and returns the response body as text. getXML builds a
 * one-field list for enviar, which does the work.
 */
package com.obretro.caminosantiago;

import com.google.firebase.crashlytics.buildtools.reloc.org.apache.http.HttpResponse;
import com.google.firebase.crashlytics.buildtools.reloc.org.apache.http.NameValuePair;
import com.google.firebase.crashlytics.buildtools.reloc.org.apache.http.client.HttpClient;
import com.google.firebase.crashlytics.buildtools.reloc.org.apache.http.client.entity.UrlEncodedFormEntity;
import com.google.firebase.crashlytics.buildtools.reloc.org.apache.http.client.methods.HttpPost;
import com.google.firebase.crashlytics.buildtools.reloc.org.apache.http.impl.client.DefaultHttpClient;
import com.google.firebase.crashlytics.buildtools.reloc.org.apache.http.message.BasicNameValuePair;
import com.google.firebase.crashlytics.buildtools.reloc.org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Envía un parámetro por POST y devuelve la respuesta del servidor como texto. */
public class XMLfunctions_1 {

	public static String getXML(String url, String name, String value) throws IOException {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair(name, value));
		return enviar(url, nameValuePairs);
	}

	/** Envía por POST los parámetros dados y devuelve la respuesta del servidor como texto. */
	public static String enviar(String url, List<NameValuePair> nameValuePairs) throws IOException {
		// The request runs synchronously on the calling thread, so enviar must not be called from
		// the UI thread.
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);
		// Fields are form-encoded as UTF-8, so accented values such as ñ arrive intact.
		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));
		HttpResponse response = httpclient.execute(httppost);
		// The status code is not checked: an error page comes back as text like any reply, while
		// connection failures surface as IOException.
		return EntityUtils.toString(response.getEntity(), "utf-8");
	}
}
