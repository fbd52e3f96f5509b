package com.garrafen.autoupdater.dto;

/**
 * Something a file needs installed beside it. The updater carries the list but reads nothing
 * from its entries.
 */
public class Dependency
{
}
