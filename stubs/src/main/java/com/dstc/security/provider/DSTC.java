/*
 * Stand-in for the old DSTC security provider, which no package registry serves.
 * A plain java.security.Provider named DSTC with no services of its own: the JDK's
 * providers do all the crypto. It exists so that KeyUtils.addSecurityProvider runs.
 */
package com.dstc.security.provider;

import java.security.Provider;

public class DSTC extends Provider
{
	public DSTC()
	{
		super("DSTC", "1.0", "Stand-in for the DSTC provider; the JDK's providers do the work");
	}
}
