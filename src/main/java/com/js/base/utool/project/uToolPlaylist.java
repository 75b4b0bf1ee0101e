/*
 * Declares a public class with no fields or methods.
 */
package com.js.base.utool.project;

public class uToolPlaylist
{
}
