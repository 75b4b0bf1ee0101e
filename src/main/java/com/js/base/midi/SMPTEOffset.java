/*
 * Mutable holder of five int fields, each starting at zero, with plain getters and setters that
 * apply no range checks.
 */
package com.js.base.midi;

public final class SMPTEOffset {
	private int hr = 0;
	private int mn = 0;
	private int se = 0;
	private int fr = 0;
	private int ff = 0;

	public int getHr() {
		return hr;
	}

	public int getMn() {
		return mn;
	}

	public int getSe() {
		return se;
	}

	public int getFr() {
		return fr;
	}

	public int getFf() {
		return ff;
	}

	public void setHr(int hr) {
		this.hr = hr;
	}

	public void setMn(int mn) {
		this.mn = mn;
	}

	public void setSe(int se) {
		this.se = se;
	}

	public void setFr(int fr) {
		this.fr = fr;
	}

	public void setFf(int ff) {
		this.ff = ff;
	}
}
