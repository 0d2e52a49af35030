package com.solberia.types;

public class SettingsType {
	private String name;
	private int id;
	private int img;

	public SettingsType(String name, int id, int img) {
		this.name = name;
		this.id = id;
		this.img = img;
	}

	public String getName() {
		return name;
	}

	public int getID() {
		return id;
	}

	public int getImg() {
		return img;
	}
}
