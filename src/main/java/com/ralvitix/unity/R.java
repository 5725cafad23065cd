package com.ralvitix.unity;

public final class R {
	private R() {}
}
