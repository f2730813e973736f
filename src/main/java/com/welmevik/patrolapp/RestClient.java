/*
 * Posts URL-encoded form fields to one URL and keeps the whole response body as text. Callers add
 * fields with AddParam, call Execute once, then read getResponse. The response stays "" until
 * Execute has read a body, and it keeps its old value if Execute throws.
 */
package com.welmevik.patrolapp;

import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class RestClient {

	/**
	 * Its only constant, POST, is also the HTTP verb, because Execute passes name() to
	 * setRequestMethod.
	 */
	public enum RequestMethod {
		POST
	}

	private final String url;
	private final StringBuilder params = new StringBuilder();
	private String response = "";

	public RestClient(String url) {
		this.url = url;
	}

	public void AddParam(String name, String value) {
		if (params.length() > 0) {
			params.append('&');
		}
		// Both the name and the value are escaped, so an '&' or '=' inside a value cannot split a
		// field. For example, "S9 & 1" is sent as "S9%20%26%201".
		params.append(Uri.encode(name)).append('=').append(Uri.encode(value));
	}

	public void Execute(RequestMethod method) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url)
				.openConnection();
		connection.setRequestMethod(method.name());
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(params.toString().getBytes("UTF-8"));
		}
		try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
			// The "\A" delimiter matches only at the start of the input, so next() returns the
			// whole stream; an empty body leaves "".
			response = in.useDelimiter("\\A").hasNext() ? in.next() : "";
		}
	}

	public String getResponse() {
		return response;
	}
}
