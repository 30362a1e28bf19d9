package com.lorvonix.martin;

/**
 * How tracks reach the player: streamed (the only type the screen uses) or downloaded first.
 */
public enum PlayerType {
	STREAM, DOWNLOAD
}
