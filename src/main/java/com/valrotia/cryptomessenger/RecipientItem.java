/*
 * Holds one recipient's row data, fixed by the constructor, plus an optional last-activity
 * timestamp set later. getLastActivityTime parses that timestamp, and dateDiff turns the elapsed
 * time, less the device zone offset from getCurrentTimezoneOffset, into a localized "active" or
 * "seen N hours ago" text.
 */
package com.valrotia.cryptomessenger;

import android.content.Context;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class RecipientItem {
	private static final String TAG = "RecipientItem";
	private String recipientId;
	private String uuid;
	private String nickname;
	private String unreadMessagesCount;
	private String color;
	private String lastActivityTime = null;

	RecipientItem(String recipientId,
				  String uuid,
				  String nickname,
				  String unreadMessagesCount,
				  String color) {
		this.recipientId = recipientId;
		this.uuid = uuid;
		this.nickname = nickname;
		this.unreadMessagesCount = unreadMessagesCount;
		this.color = color;
	}

	public String getRecipientId() {
		return recipientId;
	}

	public String getUuid() {
		return uuid;
	}

	public String getNickname() {
		return nickname;
	}

	public String getUnreadMessagesCount() {
		return unreadMessagesCount;
	}

	public String getColor() {
		return color;
	}

	public void setLastActivityTime(String lastActivityTime) {
		this.lastActivityTime = lastActivityTime;
	}

	/**
	 * Returns null when no timestamp was set or it does not match the pattern, with its literal
	 * 'T' and one fractional-second field.
	 */
	public String getLastActivityTime(Context context) {
		if (lastActivityTime != null) {
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S", Locale.ENGLISH);
			try {
				Date date = format.parse(lastActivityTime);
				return dateDiff(context, date);
			} catch (IllegalArgumentException | ParseException e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

	private String dateDiff(Context context, Date date) {
		Date todaysDate = new Date();
		// Long division drops seconds before the double conversion, so 150 min 59 s counts as 150
		// minutes.
		double diff = (todaysDate.getTime() - date.getTime()) / 1000 / 60; // Whole minutes
		// E.g. 150 minutes under a +2 h default zone gives 2.5 - 2 = 0.5 hours.
		diff = diff / 60 - getCurrentTimezoneOffset(date, OffsetType.HOURS); // Calculate the difference in hours and offset for timezone
		DecimalFormat decimalFormat = new DecimalFormat("#0.0");
		String lastSeen = decimalFormat.format(diff).replace(".0", "");
		// One decimal is kept and ".0" dropped, so 0.5 shows "0.5" and 3.0 shows "3"; values
		// rounding to 0 or not above zero read as just active.
		if (lastSeen.equals("0") || diff <= 0) {
			lastSeen = context.getString(R.string.recipient_item_user_was_active);
		} else {
			lastSeen = context.getString(R.string.recipient_item_seen) + " " + lastSeen + " " + context.getString(R.string.recipient_item_hours_ago);
		}
		return lastSeen;
	}

	private double getCurrentTimezoneOffset(Date date, OffsetType offsetType) {
		TimeZone tz = TimeZone.getDefault();
		int milliseconds = tz.getOffset(date.getTime());
		// Seconds and minutes are whole after integer division, while hours may be fractional:
		// +5:30 gives 19800000 ms, 330 minutes, 5.5 hours; SECONDS reaches default and yields 0.
		long seconds = milliseconds / 1000;
		double minutes = seconds / 60;
		double hours = minutes / 60;
		switch (offsetType) {
			case MINUTES:
				return minutes;
			case HOURS:
				return hours;
			default:
				return 0;
		}
	}
}
