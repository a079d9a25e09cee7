package com.renvovan.rbchat.network.http;

/**
 * A server node's settings, read from the node config in the object store (the decrypted JSON of
 * config/&lt;code&gt;/config). A new instance holds no node.
 */
public class AWSS3Config
{
	/** The address of the node's IM and HTTP servers. */
	public String ip;
}
