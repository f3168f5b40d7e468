/*
 * Holds the result of getting a session: an error message, or the session data itself.
 */
package com.garbenia.verbox.main.struct;

public class StructGetAuthData
{
    /**
     * "" when data holds a session.
     */
    public String errMess = "";
    public StructAuthData data = null;

    public StructGetAuthData(String errMess, StructAuthData data)
    {
        this.errMess = errMess;
        this.data = data;
    }
}
