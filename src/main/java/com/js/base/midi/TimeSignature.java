/*
 * Mutable holder of four int fields, each zero until set, with getters and setters that validate
 * nothing.
 */
package com.js.base.midi;

public class TimeSignature {
	private int nn = 0;
	private int dd = 0;
	private int cc = 0;
	private int bb = 0;

	public int getNn() {
		return nn;
	}

	public int getDd() {
		return dd;
	}

	public int getCc() {
		return cc;
	}

	public int getBb() {
		return bb;
	}

	public void setNn(int nn) {
		this.nn = nn;
	}

	public void setDd(int dd) {
		this.dd = dd;
	}

	public void setCc(int cc) {
		this.cc = cc;
	}

	public void setBb(int bb) {
		this.bb = bb;
	}
}
