package com.dorverix.safevault.model;

/**
 * One failed-login alert: its row id, the selfie's file path, the time and the PIN that was tried.
 */
public class AlertRecord {

	private String id;
	private String imagePath;
	private String time;
	private String pin;

	public AlertRecord(String id, String imagePath, String time, String pin) {
		this.id = id;
		this.imagePath = imagePath;
		this.time = time;
		this.pin = pin;
	}

	public String getId() {
		return id;
	}

	public String getImagePath() {
		return imagePath;
	}

	public String getTime() {
		return time;
	}

	public String getPin() {
		return pin;
	}
}
