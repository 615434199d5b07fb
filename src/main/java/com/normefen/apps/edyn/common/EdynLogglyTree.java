/*
 * Sends Timber log calls at info, warn and error level to Loggly as JSON documents, and drops
 * debug calls. Each level method funnels into one of two log overloads. These build a payload from
 * the public device and user fields, a UTC timestamp, the calling file and line taken from a fixed
 * stack frame, the level, the formatted message and, when given, the stack trace. The public
 * fields are read on every send, so values set after construction appear in later payloads.
 */
package com.normefen.apps.edyn.common;

import android.util.Log;

import com.github.tony19.loggly.ILogglyClient;
import com.github.tony19.loggly.LogglyClient;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.IllegalFormatException;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class EdynLogglyTree extends Timber.HollowTree implements Timber.TaggedTree {
	/**
	 * Stack-trace index used by getClassName and getLineNumber. It points at the intended frame
	 * only for the present call depth, so adding or removing a method between the level methods
	 * and these getters shifts which frame is reported.
	 */
	private static final int STACK_TRACE_LEVELS_UP = 9;
	private static final String TAG = EdynLogglyTree.class.getSimpleName();
	private final LogglyClient loggly;
	private ILogglyClient.Callback handler;
	private SimpleDateFormat dateFormatter;
	private static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	public String deviceName;
	public String deviceModel;
	public String email;
	public String appVersion;
	public String osVersion;
	public String os;
	public String userId;
	public String appName;
	public String language;

	public EdynLogglyTree(final String token) {
		loggly = new LogglyClient(token);
		dateFormatter = new SimpleDateFormat(DATE_TIME_FORMAT);
		// The pattern writes a literal Z, so the formatter must run in UTC for that suffix to
		// hold; a log made at 14:05:09.123 UTC ends in T14:05:09.123Z.
		dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Shared by every send. It only writes the outcome to logcat, so a failed send is not
		// retried.
		handler = new ILogglyClient.Callback() {
			@Override
			public void success() {
				Log.d(TAG, "Send succeed");
			}

			@Override
			public void failure(String e) {
				Log.e(TAG, "Send failed: " + e);
			}
		};
	}

	@Override
	public void d(String message, Object... args) {
		log(Level.DEBUG, message, args);
	}

	@Override
	public void d(Throwable t, String message, Object... args) {
		log(Level.DEBUG, message, t, args);
	}

	@Override
	public void i(String message, Object... args) {
		log(Level.INFO, message, args);
	}

	@Override
	public void i(Throwable t, String message, Object... args) {
		log(Level.INFO, message, t, args);
	}

	@Override
	public void e(String message, Object... args) {
		log(Level.ERROR, message, args);
	}

	@Override
	public void e(Throwable t, String message, Object... args) {
		log(Level.ERROR, message, t, args);
	}

	@Override
	public void w(String message, Object... args) {
		log(Level.WARN, message, args);
	}

	@Override
	public void w(Throwable t, String message, Object... args) {
		log(Level.WARN, message, t, args);
	}

	private String toJson(final Level level, String message,
			final Object... args) {
		// Starts empty so that if buildJson throws, "{}" is still returned and sent.
		JSONObject payload = new JSONObject();
		try {
			payload = buildJson();

			// For example, Level.WARN becomes "warn".
			payload.put("level", level.toString().toLowerCase());
			// The message is a format pattern. A stray % or a mismatched argument throws a format
			// exception here; it is caught below and the message is left out.
			message = String.format(message, args);
			payload.put("msg", message);
		} catch (JSONException | IllegalFormatException e) {
			Log.e(TAG, "Failed to build payload", e);
		}
		return payload.toString();
	}

	/**
	 * Synchronized because the single SimpleDateFormat is not thread-safe and log calls can come
	 * from several threads.
	 */
	private synchronized JSONObject buildJson() throws JSONException {
		JSONObject payload = new JSONObject();
		payload.put("lang", language);
		payload.put("devicename", deviceName);
		payload.put("devicemodel", deviceModel);
		payload.put("appname", appName);
		payload.put("occuredAt", dateFormatter.format(new Date()));
		payload.put("userid", userId);
		payload.put("email", email);
		payload.put("appversion", appVersion);
		payload.put("file", getClassName());
		payload.put("linenumber", getLineNumber());
		payload.put("osversion", osVersion);
		payload.put("os", os);
		return payload;
	}

	private static int getLineNumber() {
		return Thread.currentThread().getStackTrace()[STACK_TRACE_LEVELS_UP]
				.getLineNumber();
	}

	private static String getClassName() {
		return Thread.currentThread().getStackTrace()[STACK_TRACE_LEVELS_UP]
				.getFileName();
	}

	private String formatThrowable(Throwable t) {
		StringWriter errors = new StringWriter();
		t.printStackTrace(new PrintWriter(errors));
		return errors.toString();
	}

	private String toJson(final Level level, String message,
			final Throwable t, final Object... args) {
		JSONObject payload = new JSONObject();
		try {
			payload = buildJson();
			payload.put("level", level.toString().toLowerCase());
			// The stack trace is added before the message is formatted, so a bad format pattern
			// keeps the exception text but loses the message.
			payload.put("exception", formatThrowable(t));
			message = String.format(message, args);
			payload.put("msg", message);
		} catch (JSONException | IllegalFormatException e) {
			Log.e(TAG, "Failed to build payload", e);
		}
		return payload.toString();
	}

	private void log(final Level level, final String msg, final Throwable t,
			final Object... args) {
		// DEBUG has ordinal 0, so only INFO, WARN and ERROR pass, and debug calls are dropped
		// without building a payload.
		if (level.ordinal() > Level.DEBUG.ordinal()) {
			loggly.log(toJson(level, msg, t, args), handler);
		}
	}

	private void log(final Level level, final String msg, final Object... args) {
		if (level.ordinal() > Level.DEBUG.ordinal()) {
			loggly.log(toJson(level, msg, args), handler);
		}
	}

	/**
	 * Declaration order matters because both log methods compare ordinals.
	 */
	private enum Level {
		DEBUG, INFO, WARN, ERROR
	}

	@Override
	public final void tag(String tag) {
		// The tag is set on the client, so it applies to every later send.
		loggly.setTags(tag);
	}
}
