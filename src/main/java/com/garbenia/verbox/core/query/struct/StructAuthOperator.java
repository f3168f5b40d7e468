/*
 * Plain holder for the three strings jabber, password and channel, which the constructor sets and
 * which stay publicly writable.
 */
package com.garbenia.verbox.core.query.struct;

public class StructAuthOperator
{
    public String jabber;
    public String password;
    public String channel;

    public StructAuthOperator(String jabber, String password, String channel)
    {
        this.jabber = jabber;
        this.password = password;
        this.channel = channel;
    }
}
