package com.LanvaTro.dirchihaja;

/** One entry of a playlist: what the player lists and plays. */
public class AudioItem {
	public final String title;
	public final String description;
	/** Where the track is served. */
	public final String url;
	public final String type;

	public AudioItem(String title, String description, String url, String type) {
		this.title = title;
		this.description = description;
		this.url = url;
		this.type = type;
	}
}
