package com.garbenia.verbox;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The sign-in screen.
 */
public class Auth extends AppCompatActivity
{
    public static String msg_error = "";
}
