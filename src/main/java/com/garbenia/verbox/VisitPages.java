package com.garbenia.verbox;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The pages a visitor has visited.
 */
public class VisitPages extends AppCompatActivity
{
}
