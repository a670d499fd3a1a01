/*
 * A read-only name and value pair, used for headers and parameters.
 */
package com.netease.gamebox.net;

public interface NameValuePair2 
{
    String getName();
    String getValue();
}
