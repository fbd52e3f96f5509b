/*
 * Read-only description of a platform that a File supports, exposed only through getters.
 */
package com.garrafen.autoupdater.dto;

import java.util.List;

public class OperatingSystem
{
	private int id;

	private String platform;
	private String name;
	private String arch;
	/**
	 * A single arch and a list of archs are kept side by side, and neither is derived from the
	 * other.
	 */
	private List<String> archs;
	private double version;
	private String type;

	public int getId()
	{
		return id;
	}

	public String getPlatform()
	{
		return platform;
	}

	public String getName()
	{
		return name;
	}

	public String getArch()
	{
		return arch;
	}

	public List<String> getArchs()
	{
		return archs;
	}

	public double getVersion()
	{
		return version;
	}

	public String getType()
	{
		return type;
	}
}
