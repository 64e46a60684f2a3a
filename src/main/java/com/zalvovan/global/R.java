package com.zalvovan.global;

public final class R
{
	private R() { }
}
