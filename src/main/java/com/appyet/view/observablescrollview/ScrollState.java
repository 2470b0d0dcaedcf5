package com.appyet.view.observablescrollview;

public enum ScrollState {
	/**
	 * The list scrolled toward its end: the finger moved up.
	 */
	UP,
	/**
	 * The list scrolled toward its start: the finger moved down.
	 */
	DOWN,
	STOP
}
