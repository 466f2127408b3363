/*
 * A callback with no arguments and no result, invoked through call.
 */
package com.belrofen.androidapp;

interface simpleDelegate {
	void call();
}
