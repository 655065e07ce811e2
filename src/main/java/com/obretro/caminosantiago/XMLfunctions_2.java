/*
 * Two-field form of XMLfunctions_1.getXML. It puts name1=value1 and then name2=value2, in that
 * order, and sends them through XMLfunctions_1.enviar, so encoding, threading and errors behave
 * the same way.
 */
package com.obretro.caminosantiago;

import com.google.firebase.crashlytics.buildtools.reloc.org.apache.http.NameValuePair;
import com.google.firebase.crashlytics.buildtools.reloc.org.apache.http.message.BasicNameValuePair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Envía dos parámetros por POST y devuelve la respuesta del servidor como texto. */
public class XMLfunctions_2 {

	public static String getXML(String url, String name1, String value1, String name2, String value2) throws IOException {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair(name1, value1));
		nameValuePairs.add(new BasicNameValuePair(name2, value2));
		return XMLfunctions_1.enviar(url, nameValuePairs);
	}
}
