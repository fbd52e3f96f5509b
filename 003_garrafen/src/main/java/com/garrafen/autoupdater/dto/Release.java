/*
 * Read-only record of one release: its date, three-part version, notes, the Files it ships, and an
 * urgency with a comment, all exposed through getters only.
 */
package com.garrafen.autoupdater.dto;

import java.util.Date;
import java.util.List;

public class Release
{
	private int id;

	private Date date;

	private int versionMajor;
	private int versionMinor;
	private int versionRelease;

	private String notes;

	private List<File> files;

    /**
     * Urgency is plain text here, not an enum, so any value passes through as given.
     */
    private String urgency;
	private String urgencyComment;

	public int getId()
	{
		return id;
	}

	public Date getDate()
	{
		return date;
	}

	public int getVersionMajor()
	{
		return versionMajor;
	}

	public int getVersionMinor()
	{
		return versionMinor;
	}

	public int getVersionRelease()
	{
		return versionRelease;
	}

	public String getNotes()
	{
		return notes;
	}

	public List<File> getFiles()
	{
		return files;
	}

    public String getUrgency() { return urgency; }

	public String getUrgencyComment() { return urgencyComment; }
}
