package com.calrazo.posi;

import com.dstc.security.provider.DSTC;

import java.security.Security;

class KeyUtils
{
    public static void addSecurityProvider()
    {
        Security.addProvider(new DSTC());
    }
}
