/*
 * Read-only record of one file in a Release: its identity, name parts and path, a hash and length,
 * its own three-part version, the operating systems it supports and its dependencies. Every field
 * is private and exposed only through a getter, with no setters.
 */
package com.garrafen.autoupdater.dto;

import java.util.List;

public class File
{
	private int id;

	private String name;
	private String extension;
	private String path;

	private String hash;
	private int length;

	private int versionMajor;
	private int versionMinor;
	private int versionRelease;

	private List<OperatingSystem> supportedOs;

	private List<Dependency> dependencies;

	public int getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public String getExtension()
	{
		return extension;
	}

	public String getPath()
	{
		return path;
	}

	public String getHash()
	{
		return hash;
	}

	public int getLength()
	{
		return length;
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

	public List<OperatingSystem> getSupportedOs()
	{
		return supportedOs;
	}

	public List<Dependency> getDependencies() { return dependencies; }
}
