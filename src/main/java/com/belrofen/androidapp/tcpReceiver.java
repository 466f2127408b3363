/*
 * Receives a message as a one-character command plus its string data.
 */
package com.belrofen.androidapp;

interface tcpReceiver {
	void tcpReceived(char command, String data);
}
