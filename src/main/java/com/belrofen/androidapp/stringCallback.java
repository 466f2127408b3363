/*
 * A callback that receives a single string through call.
 */
package com.belrofen.androidapp;

interface stringCallback {
	void call(String s);
}
